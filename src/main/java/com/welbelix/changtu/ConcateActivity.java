/*
 * Builds a vertical collage from a list of image files. The images are loaded off the main thread
 * into ConcateImageItem objects and shown one per row in a RecyclerView. They are then drawn again
 * at a fixed 1000-pixel width into one bitmap, which is saved to the gallery. The list imageItems
 * is the one model shared by the adapter, the sort, frame and edit controls and the save step, and
 * each change to it is followed by notifyDataSetChanged. Edits to one row act on selectedItem, and
 * those that open another screen store the row in currentItem so onActivityResult can apply the
 * result later; frame presets set padding on the adapter in screen pixels, which save scales to
 * the output width.
 */
package com.welbelix.changtu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.BitmapUtil;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.DragSortRecycler;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.PinchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.PicassoAdapter;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter is an inner class, so it reads imageItems, selectedItem and isSorting directly and
 * its click handler writes selectedItem back. The progress dialog field is shared by the load,
 * smart-arrange and save tasks.
 */
public class ConcateActivity extends AppCompatActivity {

    /**
     * Set by startContent, which also puts them in the intent: onCreate reads them from the
     * intent, which outlives a process that the system killed, so the activity must be opened
     * through startContent.
     */
    private static ArrayList<String> image_urls;
    /**
     * When true, items are built with false as ConcateImageItem's second argument, and once loaded
     * they are reordered by smartConcate before the progress dialog closes; onCreate overwrites
     * this value from the intent.
     */
    private static boolean isSmart = false;


    /**
     * Paths copied from the intent in onCreate; only the initial load task reads them.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private RecyclerView recyclerView;
    private ConcateViewAdapter concateAdapter;
    /**
     * Index into imageItems of the tapped row, or -1 for none. The edit buttons act on it and the
     * adapter draws a border on that row. It resets to -1 on delete, when sorting starts and when
     * the selected row is tapped again.
     */
    private int selectedItem = -1;

    private ArrayList<ConcateImageItem> imageItems = new ArrayList<>();
    /**
     * Copy of imageItems taken when sorting starts, so the close button can put back the order
     * from before any drags.
     */
    private ArrayList<ConcateImageItem> imageItemsBeforeSort = new ArrayList<>();

    ViewGroup tabContainer;
    ViewGroup frameContainer;
    ViewGroup sortContainer;
    ViewGroup editPopup;


    boolean isSorting = false;

    int pickMode = 1;

    /**
     * Set to null after each dismiss, so the next task that needs a dialog builds a fresh one with
     * its own label.
     */
    KProgressHUD progressHud = null;
    /**
     * Row being cropped, rotated, mosaicked or replaced. The crop and mosaic results read it in
     * onActivityResult, so it must be set before those screens open.
     */
    ConcateImageItem currentItem;

    /**
     * Index 0 to 4 of the current frame preset, matching the tags on the frame buttons.
     */
    private int frame = 0;
    /**
     * Preset in effect when the frame panel opened, restored if the panel is closed without
     * saving.
     */
    private int frameBefore = 0;

    public static void startContent(Activity from, ArrayList<String> urls, boolean smart) {
        isSmart = smart;
        // The ArrayList constructor copies the list, so later changes to the caller's list do not
        // reach this screen.
        image_urls = new ArrayList<>(urls);
        Intent intent = new Intent(from, ConcateActivity.class);
        intent.putStringArrayListExtra("image_urls", image_urls).putExtra("smart", smart);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_concate);

        // The static flag is reset from the intent, falling back to false when the extra is
        // absent. The list extra read next must be present; startContent always puts it.
        isSmart = getIntent().getBooleanExtra("smart", false);
        imageUrls.addAll(getIntent().getStringArrayListExtra("image_urls"));

        tabContainer = findViewById(R.id.bottom_toolbar);
        editPopup = findViewById(R.id.edit_popup);

        // Each edit button below ignores taps while no row is selected.
        editPopup.findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem != -1) {
                    startCrop(selectedItem);
                }
            }
        });

        editPopup.findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem != -1) {
                    startRotate(selectedItem);
                }
            }
        });

        editPopup.findViewById(R.id.btn_masaike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem != -1) {
                    startMasaike(selectedItem);
                }
            }
        });

        editPopup.findViewById(R.id.btn_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem != -1) {
                    startReplace(selectedItem);
                }
            }
        });

        editPopup.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedItem != -1) {
                    // The popup is hidden first, since its anchor row is about to go away and
                    // deleteItem clears the selection.
                    showPopup(false, null);
                    deleteItem(selectedItem);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });


        // list

        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager linearVertical = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearVertical);
        concateAdapter = new ConcateViewAdapter(this);
        recyclerView.setAdapter(concateAdapter);

        recyclerView.setItemAnimator(null);

        // The drag handle id given here is the view that the adapter shows only while isSorting is
        // true.
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        dragSortRecycler.setViewHandleId(R.id.drag_handle);
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(final int from, final int to) {
                // Removing at from and inserting at to gives the row its final index. Moving from
                // 1 to 3 in [A,B,C,D] removes B to get [A,C,D], then inserts at 3 for [A,C,D,B];
                // moving from 3 to 1 gives [A,D,B,C]. Equal indexes change nothing.
                if (from < to ) // 向下移动
                {
                    ConcateImageItem item = imageItems.get(from);
                    imageItems.remove(from);
                    imageItems.add(to, item);
                }
                else if (from > to){
                    ConcateImageItem item = imageItems.get(from);
                    imageItems.remove(from);
                    imageItems.add(to, item);
                }

                // selectedItem is not moved with the dragged row, so afterwards it still holds the
                // same index.
                concateAdapter.notifyDataSetChanged();
            }
        });

        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);
        recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());

        // frame
        frameContainer = findViewById(R.id.frame_container);
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remember the preset so frame_close can undo any preset tapped while the panel is
                // open.
                frameBefore = frame;
                frameContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                // The list's bottom margin grows by 77 dp while the frame panel is visible;
                // closing or saving the panel sets it back to 0.
                params.bottomMargin = DisplayUtil.dip2px(ConcateActivity.this, 77.0f);
                recyclerView.setLayoutParams(params);
            }
        });

        findViewById(R.id.frame_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The frame's button sets it and marks itself selected again.
                frameContainer.findViewWithTag(frameBefore).performClick();
                frameContainer.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.bottomMargin = 0;
                recyclerView.setLayoutParams(params);
            }
        });

        findViewById(R.id.frame_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving keeps whichever preset was last tapped and only hides the panel.
                frameContainer.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.bottomMargin = 0;
                recyclerView.setLayoutParams(params);
            }
        });

        // The three arrays are parallel: index i holds the button, its normal image and its
        // selected image for preset i.
        final int[] frameIDs = {R.id.btn_frame0, R.id.btn_frame1, R.id.btn_frame2, R.id.btn_frame3, R.id.btn_frame4};
        final int[] bgBmps = {R.mipmap.frame_0, R.mipmap.frame_1, R.mipmap.frame_2, R.mipmap.frame_3, R.mipmap.frame_4};
        final int[] bgSelBmps = {R.mipmap.frame_0_sel, R.mipmap.frame_1_sel, R.mipmap.frame_2_sel, R.mipmap.frame_3_sel, R.mipmap.frame_4_sel};

        for (int i = 0; i < 5; i++)
        {
            // The tag is the preset index, read back by the click handler and found by
            // findViewWithTag in frame_close. It is stored as an Integer, so the lookup there
            // passes an int as well.
            findViewById(frameIDs[i]).setTag(i);
            findViewById(frameIDs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int tag = Integer.parseInt(v.getTag().toString());
                    setFrame(tag);

                    // Every button is redrawn, so just the tapped one shows its selected image.
                    for (int i = 0; i < 5; i++)
                    {
                        ImageButton btn = frameContainer.findViewById(frameIDs[i]);
                        btn.setImageResource(i == tag ? bgSelBmps[i] : bgBmps[i]);
                    }
                }
            });
        }

        // sorting
        sortContainer = findViewById(R.id.sort_container);
        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sort mode swaps the tab bar for the sort bar and takes a snapshot of the current
                // order.
                tabContainer.setVisibility(View.INVISIBLE);
                sortContainer.setVisibility(View.VISIBLE);

                imageItemsBeforeSort.clear();
                imageItemsBeforeSort.addAll(imageItems);

                isSorting = true;
                // Selection is cleared so no row is highlighted while rows are dragged.
                selectedItem = -1;
                concateAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.sort_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tabContainer.setVisibility(View.VISIBLE);
                sortContainer.setVisibility(View.INVISIBLE);


                // Cancelling puts back the snapshot, dropping every drag made since sort mode
                // started.
                imageItems.clear();
                imageItems.addAll(imageItemsBeforeSort);

                isSorting = false;
                concateAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.sort_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabContainer.setVisibility(View.VISIBLE);
                sortContainer.setVisibility(View.INVISIBLE);

                // Saving keeps the dragged order; only the mode flag and the bars change.
                isSorting = false;
                concateAdapter.notifyDataSetChanged();
            }
        });


        // add images
        findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickMode = 1;

                // Picks up to 9 images, without the camera. Request code 5 is handled in
                // onActivityResult, where the picks are appended to the list.
                FishBun.with(ConcateActivity.this).setImageAdapter(new PicassoAdapter())
                        .setActionBarColor(Color.parseColor("#1ca67f"), Color.parseColor("#1ca67f"), false)
                        .setMaxCount(9)
                        .setCamera(false)
                        .setAllViewTitle("所有照片")
                        .setRequestCode(5)
                        .setActionBarTitleColor(Color.parseColor("#ffffff"))
                        .startAlbum();

            }
        });


        // progressHud starts as null in a new activity, so this builds the loading dialog.
        if (progressHud == null)
        {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("读取中...")
                    .setCancellable(false)
                    .setAnimationSpeed(2);
        }

        progressHud.show();

        // load

        new AsyncTask<Void, Void, Boolean>() {
            // Items are built into this list in the background and added in one step on the main
            // thread, with the adapter's notice. Any whose origSize.x is not above 0.1 is skipped.
            ArrayList<ConcateImageItem> items = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... voids) {

                // Builds each item from its path on a worker thread, in the order of the intent's
                // list.
                for (int i = 0; i < imageUrls.size(); i++)
                {
                    ConcateImageItem item = new ConcateImageItem(imageUrls.get(i), !isSmart);

                    if (item.origSize.x > 0.1) {
                        items.add(item);
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                imageItems.addAll(items);
                concateAdapter.notifyDataSetChanged();

                // In smart mode the dialog stays open, and smartConcate dismisses it when its
                // reordering ends.
                if (isSmart)
                {
                    smartConcate();
                }
                else
                {
                    progressHud.dismiss();
                    progressHud = null;
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the image loader's memory cache and the bitmap of each row when the screen goes
        // away.
        ImageLoader.getInstance().clearMemoryCache();

        for (int i = 0; i < imageItems.size(); i++)
        {
            ConcateImageItem item = imageItems.get(i);
            item.recycleImage();
        }
    }

    // smart concate
    public void smartConcate() {

        // SmartConcateManager.startConcate works on imageItems on a worker thread; the adapter is
        // told only afterwards, in onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                SmartConcateManager.startConcate(imageItems);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                concateAdapter.notifyDataSetChanged();

                progressHud.dismiss();
                progressHud = null;
            }
        }.execute();
    }

    public void save() {

        // A picture of no rows has no height, and a bitmap cannot be made of it.
        if (imageItems.isEmpty())
        {
            Toast.makeText(this, "请先添加图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds the saving dialog unless one still exists.
        if (progressHud == null)
        {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("制作中...")
                    .setCancellable(false)
                    .setAnimationSpeed(2);
        }

        progressHud.show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                Bitmap result = null;
                int height = 0;
                // Output width is fixed at 1000 pixels, and each row is scaled to fill it less the
                // side borders.
                final int width = 1000;

                // The adapter's paddings are in screen pixels of a row image_display_width wide,
                // so they are scaled to the 1000-pixel output. For example, a side padding of 9
                // with a display width of 780 gives (int)(9 * 1000 / 780f) = 11, and a vertical
                // padding of 4 gives 5.
                int paddingHorizontal = (int)(concateAdapter.paddingHorizontal * width / concateAdapter.image_display_width);
                int paddingVertical = (int)(concateAdapter.paddingVertical * width / concateAdapter.image_display_width);

                // The first pass sums the height. The second pass must use the same per-row sizes,
                // or rows would overlap or leave a gap at the end.
                for (int i = 0; i < imageItems.size(); i++)
                {
                    ConcateImageItem item = imageItems.get(i);


                    int top = paddingVertical;
                    int bottom = paddingVertical;

                    // As in onBindViewHolder, with no side border the first row's top padding and
                    // the last row's bottom padding are dropped, so the collage has no outer edge
                    // at top and bottom; with a side border every row keeps both.
                    if (i == 0 && paddingHorizontal == 0)
                    {
                        top = 0; // 顶部无边框
                    }

                    if (i == imageItems.size() - 1 && paddingHorizontal == 0) // 底部无边框
                    {
                        bottom = 0;
                    }

                    height += top ;
                    height += bottom;

                    // Row height keeps the crop's aspect ratio in integer math, multiplying before
                    // dividing: a 400 by 300 subRect with side padding 11 gives (1000 - 22) * 300
                    // / 400 = 733.
                    height += (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width();
                }

                // save() stops before this with no items, as a zero height makes createBitmap throw.
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(result);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                // Filling white first makes the borders and the gaps between rows white.
                canvas.drawRect(new RectF(0, 0, width, height), paint);

                int startY = 0;
                for (int i = 0; i < imageItems.size(); i++)
                {
                    ConcateImageItem item = imageItems.get(i);

                    int top = paddingVertical;
                    int bottom = paddingVertical;

                    if (i == 0 && paddingHorizontal == 0)
                    {
                        top = 0; // 顶部无边框
                    }

                    if (i == imageItems.size() - 1 && paddingHorizontal == 0) // 底部无边框
                    {
                        bottom = 0;
                    }

                    int itemHeight = top + (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width() + bottom ;

                    // The destination spans the width less the side padding and has the image
                    // height from the first pass. Drawing the item's subRect into it scales just
                    // the cropped part.
                    RectF dstRect = new RectF(paddingHorizontal, startY + top, width - paddingHorizontal, startY + top +  (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width());
                    canvas.drawBitmap(item.getBitmap(), item.subRect, dstRect, null);

                    // Advancing by top, image and bottom puts the next row right under this row's
                    // bottom padding, so neighbouring rows are two vertical paddings apart.
                    startY += itemHeight;
                }

                // Saving also runs on the worker thread, so onPostExecute runs only after the file
                // is written.
                FileHelper.saveImageToGallery(ConcateActivity.this, result);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                progressHud.dismiss();
                progressHud = null;

                Toast.makeText(ConcateActivity.this, "保存成功", Toast.LENGTH_SHORT).show();

                // When DataManager reports ads as on, showAD is posted with a delay argument of
                // 500 after the success toast.
                if (DataManager.sharedManager().showAd()) {
                    UIApplication.getApp().postInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showAD();
                        }
                    }, 500);
                }
            }
        }.execute();
    }

    /**
     * Builds the same collage bitmap as the background step of save, with the same padding rules
     * and sizes, and returns it instead of saving it.
     */
    private Bitmap resultImage() {
        Bitmap result = null;
        int height = 0;
        final int width = 1000;

        int paddingHorizontal = (int)(concateAdapter.paddingHorizontal * width / concateAdapter.image_display_width);
        int paddingVertical = (int)(concateAdapter.paddingVertical * width / concateAdapter.image_display_width);

        for (int i = 0; i < imageItems.size(); i++)
        {
            ConcateImageItem item = imageItems.get(i);


            int top = paddingVertical;
            int bottom = paddingVertical;

            if (i == 0 && paddingHorizontal == 0) // 顶部无边框
            {
                top = 0;
            }

            if (i == imageItems.size() - 1 && paddingHorizontal == 0) // 底部无边框
            {
                bottom = 0;
            }

            height += top ;
            height += bottom;

            height += (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width();
        }

        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(new RectF(0, 0, width, height), paint);

        int startY = 0;
        for (int i = 0; i < imageItems.size(); i++)
        {
            ConcateImageItem item = imageItems.get(i);

            int top = paddingVertical;
            int bottom = paddingVertical;

            if (i == 0 && paddingHorizontal == 0) // 顶部无边框
            {
                top = 0;
            }

            if (i == imageItems.size() - 1 && paddingHorizontal == 0) // 底部无边框
            {
                bottom = 0;
            }

            int itemHeight = top + (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width() + bottom ;

            RectF dstRect = new RectF(paddingHorizontal, startY + top, width - paddingHorizontal, startY + top +  (width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width());
            canvas.drawBitmap(item.getBitmap(), item.subRect, dstRect, null);


            startY += itemHeight;
        }

        return result;
    }


    InterstitialAD iad;

    /**
     * Created lazily once per activity with the ids from UIApplication, then reused.
     */
    private InterstitialAD getIAD() {
        if (iad == null) {
            iad = new InterstitialAD(this, UIApplication.GDT_APP_ID, UIApplication.GDT_CHAPING_ID);
        }
        return iad;
    }


    /**
     * Loads an interstitial ad and shows it as soon as it is received; when no ad comes back
     * nothing happens. Each call sets a new listener on the same instance.
     */
    private void showAD() {
        getIAD().setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onNoAD (AdError adError){
            }
            @Override
            public void onADReceive () {
                // iad was set by the getIAD call above before loadAD could lead to this callback.
                iad.show();
            }
        });
        iad.loadAD();
    }

    /**
     * Each row shows the whole item bitmap through a matrix that maps subRect into the row less
     * its padding, so a crop needs no new bitmap. Row height follows the aspect ratio of subRect.
     */
    public class ConcateViewAdapter extends RecyclerView.Adapter<ConcateViewAdapter.ConcateViewHolder> {


        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        /**
         * Row width in screen pixels. It is used for layout, and save and resultImage use it as
         * the base when scaling the paddings to the output.
         */
        private float image_display_width;

        /**
         * Side and vertical padding in screen pixels, set by setFrame.
         */
        public int paddingHorizontal = 0;
        public int paddingVertical = 0;

        public ConcateViewAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);

            // Screen width less 100 dp; on a 1080-pixel screen where 100 dp is 300 pixels, rows
            // are 780 pixels wide.
            image_display_width = DisplayUtil.screenSize(ConcateActivity.this).widthPixels - DisplayUtil.dip2px(ConcateActivity.this, 100.0f);

        }


        @Override
        public ConcateViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v  = LayoutInflater.from(ConcateActivity.this).inflate(R.layout.item_concate, viewGroup, false);
            return new ConcateViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ConcateViewHolder viewHolder, final int position) {

            ConcateImageItem item = imageItems.get(position);

            if (viewHolder.imageView != null) {
                viewHolder.imageView.setImageBitmap(item.getBitmap());
            }

            // The same edge rule as the save step: with no side border, the first row loses its
            // top padding and the last row its bottom padding.
            int top = paddingVertical;
            int bottom = paddingVertical;

            if (position == 0 && paddingHorizontal == 0) // 顶部无边框
            {
                top = 0;
            }

            if (position == getItemCount() - 1 && paddingHorizontal == 0) // 底部无边框
            {
                bottom = 0;
            }

            ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
            // Float math, then a cast: a 400 by 300 subRect in a 780-wide row with side padding 9
            // and vertical 4 gives (780 - 18) * 300 / 400 = 571.5, cast to 571, plus 8 = 579.
            params.height = (int)((image_display_width - 2 * paddingHorizontal) * item.subRect.height()/item.subRect.width()) + top + bottom;
            viewHolder.imageView.setLayoutParams(params);

            // The border is given the same LayoutParams object, so it takes the row's height.
            viewHolder.selectedBorder.setLayoutParams(params);


            // matrix setting
            Matrix matrix =new Matrix();
            // src is the crop in bitmap pixels and dst is the area inside the padding; the matrix
            // maps one onto the other, so the uncropped parts fall outside the drawn area.
            RectF src = new RectF(item.subRect.left, item.subRect.top, item.subRect.right, item.subRect.bottom);
            RectF dst = new RectF(paddingHorizontal, top, image_display_width - paddingHorizontal, params.height - bottom);

            PinchImageView.MathUtils.calculateRectTranslateMatrix(src, dst, matrix);
            viewHolder.imageView.setImageMatrix(matrix);

            if (position == selectedItem)
            {
                viewHolder.selectedBorder.setVisibility(View.VISIBLE);

            }
            else
            {
                viewHolder.selectedBorder.setVisibility(View.INVISIBLE);
            }

            // position is captured when the row is bound. Each list change here is followed by
            // notifyDataSetChanged, so rows are rebound before the index goes stale.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping a new row selects it and opens the edit popup beside it; tapping the
                    // selected row again clears the selection and hides the popup.
                    if (selectedItem != position)
                    {
                        selectedItem = position;
                    }
                    else
                    {
                        selectedItem = -1;
                    }

                    showPopup(selectedItem != -1, (selectedItem == -1 ? null: v));

                    notifyDataSetChanged();
                }
            });

            // The drag handle is visible only in sort mode and takes no space otherwise.
            if (isSorting)
            {
                viewHolder.sortHandle.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.sortHandle.setVisibility(View.GONE);
            }


            viewHolder.container.requestLayout();
        }

        @Override
        public int getItemCount() {
            return imageItems.size();
        }

        class ConcateViewHolder extends RecyclerView.ViewHolder{

            ImageView imageView;
            View selectedBorder;
            ImageView sortHandle;
            RelativeLayout container;



            ConcateViewHolder(View view) {
                super(view);

                // The root of the item layout must be a RelativeLayout, as the cast requires.
                container = (RelativeLayout) view;
                imageView = view.findViewById(R.id.imageView);
                selectedBorder = view.findViewById(R.id.selected_border);
                sortHandle = view.findViewById(R.id.drag_handle);
            }
        }
    }

    // menu click handling

    private void setFrame(int f) {
        // Presets 1 and 2 give a side border of 3 and 6 dp with vertical padding half of that.
        // Each gap between rows, two paddings, therefore matches the side border. Presets 3 and 4
        // have no side border, only gaps, and any value outside 0 to 4 keeps the previous
        // paddings. If 6 dp is 18 pixels, preset 2 gives 18 at the sides and 9 on each row edge.
        frame  = f;

        if (frame == 0) {
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = 0;
        }
        else if (frame == 1)
        {
            concateAdapter.paddingHorizontal = DisplayUtil.dip2px(this, 3.0f);
            concateAdapter.paddingVertical = concateAdapter.paddingHorizontal / 2;
        }
        else if (frame == 2)
        {
            concateAdapter.paddingHorizontal = DisplayUtil.dip2px(this, 6.0f);
            concateAdapter.paddingVertical = concateAdapter.paddingHorizontal / 2;
        }
        else if (frame == 3)
        {
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = DisplayUtil.dip2px(this, 3.0f)/2;
        }
        else if (frame == 4)
        {
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = DisplayUtil.dip2px(this, 6.0f)/2;
        }

        concateAdapter.notifyDataSetChanged();
    }

    private void startCrop(int pos) {

        currentItem = imageItems.get(pos);
        // The crop output goes to a fixed path under the app's files directory, and any file left
        // there from an earlier edit is deleted first.
        String strPath = UIApplication.getApp().getFilesDir() + "crop.jpg";
        File file = new File(strPath);
        if (file.exists())
        {
            FileHelper.deleteFile(file);
        }

        UCrop.Options options = new UCrop.Options();
        // Free-form crop with the bottom controls hidden; the result arrives in onActivityResult
        // under UCrop.REQUEST_CROP.
        options.setFreeStyleCropEnabled(true);
        options.setHideBottomControls(true);
        UCrop.of(Uri.fromFile(new File(currentItem.filePath)), Uri.fromFile(new File(strPath)))
                .withOptions(options)
                .start(ConcateActivity.this);
    }

    private void startRotate(int pos) {

        currentItem = imageItems.get(pos);
        // The item rotates itself, and the adapter redraws the row from it.
        currentItem.rotate();
        concateAdapter.notifyDataSetChanged();
    }

    private void startMasaike(int pos) {

        currentItem = imageItems.get(pos);

        String strPath = UIApplication.getApp().getFilesDir() + "crop.jpg";
        File file = new File(strPath);
        if (file.exists())
        {
            FileHelper.deleteFile(file);
        }

        // ProcessActivity receives the source file and the output path; its result comes back
        // under ProcessActivity.REQUEST_CODE and is applied to currentItem.
        ProcessActivity.startProcess(this, currentItem.filePath, strPath);
    }

    private void startReplace(int pos) {

        currentItem = imageItems.get(pos);

        // Request code 6 routes the pick to the replace case of onActivityResult, which uses only
        // the first picked image and writes it at selectedItem.
        FishBun.with(this).setImageAdapter(new PicassoAdapter())
                .setActionBarColor(Color.parseColor("#1ca67f"), Color.parseColor("#1ca67f"), false)
                .setMaxCount(9)
                .setCamera(false)
                .setAllViewTitle("所有照片")
                .setRequestCode(6)
                .setActionBarTitleColor(Color.parseColor("#ffffff"))
                .startAlbum();
    }

    private void deleteItem(int pos) {

        // An index past the end is ignored, and the selection is left as it is.
        if (pos < imageItems.size())
        {
            imageItems.remove(pos);
            selectedItem = -1;

            concateAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 5:
            {
                if (resultCode == RESULT_OK)
                {
                    // The picker returns Uris under intent_path; each is turned into a file path
                    // for ConcateImageItem.
                    ArrayList<Uri> pathList = data.getParcelableArrayListExtra("intent_path");
                    final ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < pathList.size(); i ++) {

                        paths.add(FileHelper.getRealFilePath(this, pathList.get(i)));
                    }

                    // Items load on a worker thread with the same width filter as the first load
                    // and are appended at the end of the list.
                    new AsyncTask<Void, Void, Boolean>() {
                        ArrayList<ConcateImageItem> items = new ArrayList<>();

                        @Override
                        protected Boolean doInBackground(Void... voids) {

                            for (int i = 0; i < paths.size(); i ++)
                            {
                                ConcateImageItem item = new ConcateImageItem(paths.get(i), !isSmart);

                                if (item.origSize.x > 0.1)
                                {
                                    items.add(item);
                                }
                            }

                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {

                            imageItems.addAll(items);
                            concateAdapter.notifyDataSetChanged();
                        }
                    }.execute();
                }

                break;
            }
            case 6:
            {
                if (resultCode == RESULT_OK)
                {
                    ArrayList<Uri> pathList = data.getParcelableArrayListExtra("intent_path");
                    final ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < pathList.size(); i ++) {

                        paths.add(FileHelper.getRealFilePath(this, pathList.get(i)));
                    }

                    // The replacement is built on the main thread, unlike added images. The row is
                    // replaced only if the selection still points inside the list; otherwise the
                    // pick is dropped.
                    if (pathList.size() > 0)
                    {
                        ConcateImageItem item = new ConcateImageItem(paths.get(0), !isSmart);

                        if (selectedItem != -1 && imageItems.size() > selectedItem)
                        {
                            imageItems.set(selectedItem, item);
                            concateAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // cropper

            case UCrop.REQUEST_CROP:
            {
                if (resultCode == RESULT_OK) {
                    // The crop screen returns the crop as an offset and a size in the file's
                    // pixels, each defaulting to 0 when absent.
                    int ImageHeight = data.getIntExtra("com.welbelix.cropimage.ImageHeight", 0);
                    int ImageWidth = data.getIntExtra("com.welbelix.cropimage.ImageWidth", 0);
                    int OffsetX = data.getIntExtra("com.welbelix.cropimage.OffsetX", 0);
                    int OffsetY = data.getIntExtra("com.welbelix.cropimage.OffsetY", 0);

                    // image rect:
                    Point bmpSize = BitmapUtil.getImageSize(currentItem.filePath);
                    // The crop is scaled from file pixels to the loaded bitmap's pixels. With a
                    // 4000-pixel-wide file and a 1000-pixel bitmap, rate is 0.25, so OffsetX 800
                    // and ImageWidth 2000 give left 200 and right 700.
                    double rate  = (double) currentItem.getBitmap().getWidth() / bmpSize.x;

                    // Only subRect changes; the bitmap and the file stay as they were, and both
                    // the row and the saved output draw just this area.
                    currentItem.subRect = new Rect((int)(OffsetX * rate), (int)(OffsetY * rate), (int)((OffsetX + ImageWidth) * rate), (int)((OffsetY + ImageHeight) * rate));

                    concateAdapter.notifyDataSetChanged();
                }
                break;
            }
            // mosaic

            case ProcessActivity.REQUEST_CODE:
            {
                if (resultCode == RESULT_OK) {

                    // The mosaic result is read from ProcessActivity's static _savepath into the
                    // item held in currentItem.
                    currentItem.copyImageAfterMasaic(ProcessActivity._savepath);

                    concateAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Positions the edit popup by its top margin, using the screen coordinates of the row and the
     * list and a 60 dp band at each end of the list.
     */
    private void showPopup(boolean show, View atView)
    {
        editPopup.setVisibility(show ? View.VISIBLE: View.INVISIBLE);

        if (show && atView != null)
        {
            int[] viewLoc = new int[2];
            int[] recyViewLoc = new int[2];

            atView.getLocationOnScreen(viewLoc);
            recyclerView.getLocationOnScreen(recyViewLoc);

            int topEdge = recyViewLoc[1] + DisplayUtil.dip2px(this, 60.0f);
            int bottomEdge = recyViewLoc[1] + recyclerView.getHeight() - DisplayUtil.dip2px(this, 60.0f);

            // A row whose top lies more than 60 dp below the list's top gets the popup 60 dp above
            // it. With the list top at 200 and 60 dp as 180 pixels, a row at 500 puts the popup at
            // 320.
            if (viewLoc[1] > topEdge)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editPopup.getLayoutParams();
                params.topMargin = viewLoc[1] - DisplayUtil.dip2px(this, 60.0f);
                editPopup.setLayoutParams(params);
            }
            else {

                // Otherwise the popup goes just below the row if the row ends above the bottom
                // band, or else 30 dp above half the list's height.
                if (bottomEdge > viewLoc[1] + atView.getHeight())
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editPopup.getLayoutParams();
                    params.topMargin = viewLoc[1] + atView.getHeight();
                    editPopup.setLayoutParams(params);
                }
                else
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editPopup.getLayoutParams();
                    params.topMargin = recyclerView.getHeight()/2 - DisplayUtil.dip2px(this, 30.0f);
                    editPopup.setLayoutParams(params);
                }
            }
        }
    }

}
