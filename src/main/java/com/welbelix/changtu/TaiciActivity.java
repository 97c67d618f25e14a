/*
 * Lets the user stack several images vertically, trim each one to a horizontal band, and save the
 * stack as a single picture in the gallery. startContent() passes the image paths in an intent.
 * onCreate() wires the frame, sort, add and edit controls, then loads each path into a
 * ConcateImageItem on a background task and hands the items to imageItems on the main thread. The
 * shared imageItems list, with each item's subRect, drives both the on-screen rows built by
 * ConcateViewAdapter and the bitmap composed by save(), which repeats the adapter's padding rules
 * scaled to a 1080-pixel width. Crop, mosaic and replace open other screens and finish in
 * onActivityResult(), which acts on currentItem or selectedItem, so those fields must still hold
 * the right item when the other screen returns.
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

import com.jaygoo.widget.RangeSeekBar;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.BitmapUtil;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.DragSortRecycler;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.PinchImageView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.PicassoAdapter;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class TaiciActivity extends AppCompatActivity {

    /**
     * Filled by startContent() just before launch and put in the intent, from which onCreate()
     * copies it, so startContent() is the expected entry point.
     */
    private static ArrayList<String> image_urls;
    /**
     * Paths copied from the intent; only the loading task in onCreate() reads them.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private RecyclerView recyclerView;
    private ConcateViewAdapter concateAdapter;
    /**
     * Index into imageItems of the tapped row, or -1 for none. The edit popup's buttons act only
     * on this index, and it is reset whenever indices could shift (delete, start of sorting).
     */
    private int selectedItem = -1;
    /**
     * Top-to-bottom order of the rows, shared by the adapter and by save(), so the saved picture
     * matches the order on screen.
     */
    private ArrayList<ConcateImageItem> imageItems = new ArrayList<>();
    /**
     * Snapshot taken when sorting starts, so that sort_close can put the old order back; sort_save
     * leaves it unused.
     */
    private ArrayList<ConcateImageItem> imageItemsBeforeSort = new ArrayList<ConcateImageItem>();
    ViewGroup tabContainer;
    ViewGroup frameContainer;
    ViewGroup sortContainer;
    ViewGroup editPopup;
    RangeSeekBar rangeSlider;
    /**
     * While true, every row shows its drag handle.
     */
    boolean isSorting = false;
    int pickMode = 1;
    /**
     * Created lazily. The loader in onCreate() sets it back to null after dismissing it, so save()
     * then builds one with its own label; save() keeps its own, so later saves reuse it.
     */
    KProgressHUD progressHud = null;
    /**
     * The item an edit began on; crop and mosaic results are written into it when the other screen
     * returns.
     */
    ConcateImageItem currentItem;
    InterstitialAD iad;

    /**
     * Frame style 0 to 4 chosen in the frame panel; frameBefore holds the style from when the
     * panel opened, so closing the panel can restore it.
     */
    private int frame = 0;
    private int frameBefore = 0;

    /**
     * Hands the list over in the intent, which outlives a process that the system killed. The
     * copy keeps the caller from changing it before onCreate() reads it.
     */
    public static void startContent(Activity from, ArrayList<String> images){
        image_urls = new ArrayList<String>(images);
        Intent intent = new Intent(from, TaiciActivity.class);
        intent.putStringArrayListExtra("image_urls", image_urls);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taici);

        // The extra must be present: getStringArrayListExtra() returns null when it is missing,
        // and addAll(null) throws.
        imageUrls.addAll(getIntent().getStringArrayListExtra("image_urls"));

        tabContainer = findViewById(R.id.bottom_toolbar);

        rangeSlider = findViewById(R.id.seekbar1);
        // Starts at 80 to 100 percent to match the loader, which keeps the bottom 20% of every row
        // after the first.
        rangeSlider.setValue(80, 100);
        rangeSlider.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // Applied only when the thumb is released, so rows are not rebuilt during the
                // drag. The range is in percent of each image's original height: with origSize.y
                // 2000 and a range of [80, 100], a row gets top 1600 and bottom 2000. The first
                // row always starts at 0, so only its bottom edge follows the slider. Every row is
                // reset to full width, which replaces any earlier crop.
                float[] range = rangeSlider.getCurrentRange();
                for (int i=0; i<imageItems.size(); i++){
                    ConcateImageItem item = imageItems.get(i);
                    if (i>0) {
                        item.subRect = new Rect(0, (int)(range[0] * item.origSize.y / 100), item.origSize.x, (int)(range[1] * item.origSize.y / 100));
                    } else {
                        item.subRect = new Rect(0, 0, item.origSize.x, (int)(range[1] * item.origSize.y / 100));
                    }
                }
                concateAdapter.notifyDataSetChanged();
            }
        });

        editPopup = findViewById(R.id.edit_popup);
        // Each popup button does nothing unless a row is selected.
        editPopup.findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != -1){
                    startCrop(selectedItem);
                }
            }
        });
        editPopup.findViewById(R.id.btn_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != -1){
                    startRotate(selectedItem);
                }
            }
        });
        editPopup.findViewById(R.id.btn_masaike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != -1){
                    startMasaike(selectedItem);
                }
            }
        });
        editPopup.findViewById(R.id.btn_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItem != -1){
                    startReplace(selectedItem);
                }
            }
        });
        editPopup.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden before the row goes away, because deleting clears
                // selectedItem.
                if (selectedItem != -1) {
                    showPopup(false, null);
                    deleteItem(selectedItem);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager linearVertical = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearVertical);

        concateAdapter = new ConcateViewAdapter(this);
        recyclerView.setAdapter(concateAdapter);
        // With no item animator, the frequent notifyDataSetChanged() calls redraw rows at once,
        // without animation.
        recyclerView.setItemAnimator(null);

        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // Drags start only from the view with this id, which the holder makes visible only while
        // sorting.
        dragSortRecycler.setViewHandleId(R.id.drag_handle);
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                // Removing and then inserting at the target index moves one item and shifts the
                // rest: for [A, B, C], moving 0 to 2 gives [B, C, A], and moving 2 to 0 gives [C,
                // A, B]. When from equals to, only the redraw runs.
                if(from < to){
                    ConcateImageItem item = imageItems.get(from);
                    imageItems.remove(from);
                    imageItems.add(to, item);
                } else if(from > to){
                    ConcateImageItem item = imageItems.get(from);
                    imageItems.remove(from);
                    imageItems.add(to, item);
                }
                concateAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);
        recyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());


        frameContainer = findViewById(R.id.frame_container);

        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the frame panel remembers the current style and raises the list's bottom
                // edge by 77dp while the panel is shown.
                frameBefore = frame;
                frameContainer.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
                params.bottomMargin = DisplayUtil.dip2px(TaiciActivity.this, 77);
                recyclerView.setLayoutParams(params);
            }
        });
        findViewById(R.id.frame_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The frame's button sets it and marks itself selected again.
                frameContainer.findViewWithTag(frameBefore).performClick();
                frameContainer.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
                params.bottomMargin = 0;
                recyclerView.setLayoutParams(params);
            }
        });
        findViewById(R.id.frame_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving keeps the style that was picked and only hides the panel and resets the
                // list margin.
                frameContainer.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
                params.bottomMargin = 0;
                recyclerView.setLayoutParams(params);
            }
        });

        // Three parallel arrays indexed by frame number; each button's tag is its index, and that
        // index is passed to setFrame().
        final int[] frameIDs = {R.id.btn_frame0, R.id.btn_frame1, R.id.btn_frame2, R.id.btn_frame3, R.id.btn_frame4};
        final int[] bgBmps = {R.mipmap.frame_0, R.mipmap.frame_1, R.mipmap.frame_2, R.mipmap.frame_3, R.mipmap.frame_4};
        final int[] bgSelBmps = {R.mipmap.frame_0_sel, R.mipmap.frame_1_sel, R.mipmap.frame_2_sel, R.mipmap.frame_3_sel, R.mipmap.frame_4_sel};
        for (int i=0; i<frameIDs.length; i++){
            View btn = findViewById(frameIDs[i]);
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is an Integer, so going through toString() and parseInt() returns
                    // the same index.
                    int tag = Integer.parseInt(view.getTag().toString());
                    setFrame(tag);

                    for (int i=0; i<frameIDs.length; i++){
                        ImageButton btn = frameContainer.findViewById(frameIDs[i]);
                        // Only the pressed button shows its selected image; all others go back to
                        // the normal image.
                        btn.setImageResource(i==tag ? bgSelBmps[i] : bgBmps[i]);
                    }
                }
            });
        }

        sortContainer = findViewById(R.id.sort_container);

        findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sorting hides the bottom toolbar, saves the current order, clears the selection
                // and redraws so the handles appear.
                tabContainer.setVisibility(View.INVISIBLE);
                sortContainer.setVisibility(View.VISIBLE);
                imageItemsBeforeSort.clear();
                imageItemsBeforeSort.addAll(imageItems);
                isSorting = true;
                selectedItem = -1;
                concateAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.sort_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling restores the order saved when sorting began, throwing away any drags
                // made since.
                tabContainer.setVisibility(View.VISIBLE);
                sortContainer.setVisibility(View.INVISIBLE);
                imageItems.clear();
                imageItems.addAll(imageItemsBeforeSort);
                isSorting = false;
                concateAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.sort_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming keeps the dragged order; only the handles and the toolbar change.
                tabContainer.setVisibility(View.VISIBLE);
                sortContainer.setVisibility(View.INVISIBLE);
                isSorting = false;
                concateAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 5 is handled in onActivityResult(), which appends the picked images
                // below the current rows.
                pickMode = 1;
                //选图片
                FishBun.with(TaiciActivity.this)
                        .setImageAdapter(new PicassoAdapter())
                        .setActionBarColor(Color.parseColor("#1ca67f"), Color.parseColor("#1ca67f"), false)
                        .setMaxCount(9)
                        .setCamera(false)
                        .setAllViewTitle("所有照片")
                        .setRequestCode(5)
                        .setActionBarTitleColor(Color.parseColor("#ffffff"))
                        .startAlbum();
            }
        });

        if (progressHud == null) {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("读取中...")
                    .setCancellable(false)
                    .setAnimationSpeed(2);
        }
        // The dialog cannot be cancelled, so the screen stays blocked until the loader finishes.
        progressHud.show();


        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // Read in the background, added on the main thread with the notice.
            ArrayList<ConcateImageItem> items = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                for (int i=0; i<imageUrls.size(); i++) {
                    ConcateImageItem item = new ConcateImageItem(imageUrls.get(i), true);
                    // origSize.x is an int, so this keeps only items whose width is at least 1.
                    if (item.origSize.x > 0.1) {
                        items.add(item);
                    }
                    // Every image after the first keeps its bottom 20%: a subRect bottom of 1000
                    // gives a top of 800. The first image is kept whole.
                    if (i> 0) {
                        item.subRect = new Rect(0, (int)(item.subRect.bottom * 0.8), item.subRect.right, item.subRect.bottom);
                    }
                }

                return true;
            }

            protected void onPostExecute(Boolean success) {
                imageItems.addAll(items);
                concateAdapter.notifyDataSetChanged();
                progressHud.dismiss();
                // Cleared so that save() builds a new dialog with its own label.
                progressHud = null;
            }
        };
        task.execute();
    }


    public void save() {

        // A picture of no rows has no height, and a bitmap cannot be made of it.
        if (imageItems.isEmpty()) {
            Toast.makeText(this, "请先添加图片", Toast.LENGTH_SHORT).show();
            return;
        }

        if (progressHud == null) {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("制作中...")
                    .setCancellable(false)
                    .setAnimationSpeed(2);
        }
        progressHud.show();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                // The output is always 1080 pixels wide. The paddings are in screen pixels, so
                // they are scaled by 1080 over the on-screen row width: a padding of 9 with a row
                // width of 980 becomes 9.9, which truncates to 9.
                int width = 1080;
                int totalHeight = 0;
                int paddingHorizontal = (int)(concateAdapter.paddingHorizontal * width/concateAdapter.image_display_width);
                int paddingVertical = (int)(concateAdapter.paddingVertical * width/concateAdapter.image_display_width);
                for (int i=0; i<imageItems.size(); i++){
                    // Each row's height follows its band's aspect ratio at the inner width: a
                    // 1000x200 band with no side padding becomes 1080 * 200 / 1000 = 216. Without
                    // side padding, the outer edges of the first and last rows get no vertical
                    // padding, as in the adapter.
                    int height = (width - paddingHorizontal*2) * imageItems.get(i).subRect.height() / imageItems.get(i).subRect.width();
                    int topPadding = paddingVertical;
                    int bottomPadding = paddingVertical;
                    if (i==0 && paddingHorizontal==0) topPadding = 0;
                    if (i==imageItems.size()-1 && paddingHorizontal==0) bottomPadding = 0;
                    height += topPadding + bottomPadding;
                    totalHeight += height;
                }

                // The height must be summed before the bitmap exists; the second loop repeats the
                // same formula so that the rows fill the bitmap exactly, and both loops must be
                // changed together.
                Bitmap result = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(result);
                Paint paint = new Paint();
                paint.setColor(Color.TRANSPARENT);
                canvas.drawRect(new RectF(0,0,width,totalHeight), paint);

                int startY = 0;
                for (int i=0; i<imageItems.size(); i++){
                    int height = (width - paddingHorizontal*2) * imageItems.get(i).subRect.height() / imageItems.get(i).subRect.width();
                    int topPadding = paddingVertical;
                    int bottomPadding = paddingVertical;
                    if (i==0 && paddingHorizontal==0) topPadding = 0;
                    if (i==imageItems.size()-1 && paddingHorizontal==0) bottomPadding = 0;
                    height += topPadding + bottomPadding;
                    // Only the subRect band of each bitmap is drawn, scaled into the row's
                    // rectangle between its paddings.
                    canvas.drawBitmap(imageItems.get(i).getBitmap(), imageItems.get(i).subRect, new RectF(paddingHorizontal, startY+topPadding, width-paddingHorizontal, startY+height-bottomPadding), null);

                    startY += height;
                }

                // Writing the file happens on the worker thread.
                FileHelper.saveImageToGallery(TaiciActivity.this, result);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressHud.dismiss();
                Toast.makeText(TaiciActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                //show ad
                if (!DataManager.sharedManager().showAd()){
                    return;
                }
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showAD();
                    }
                }, 500);

            }
        };
        task.execute();
    }

    private InterstitialAD getIAD() {
        // Created once and reused by later calls.
        if (iad == null) {
            iad = new InterstitialAD(this, UIApplication.GDT_APP_ID, UIApplication.GDT_CHAPING_ID);
        }
        return iad;
    }

    private void showAD() {

        // A new listener is set on each call before loading. The ad is shown as soon as it
        // arrives, and a no-ad result is ignored. The listener reads the field iad, which getIAD()
        // has already set.
        getIAD().setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onADReceive() {
                iad.show();
            }

            @Override
            public void onNoAD(AdError adError) {
            }
        });
        iad.loadAD();
    }



    /**
     * Padding is in screen pixels. Frames 1 and 2 put 3dp or 6dp at the sides and half of that
     * above and below each row, so two touching rows leave a gap equal to the side padding. Frames
     * 3 and 4 have no side padding, so the outer edges lose their padding and only the gaps
     * between rows remain, at 3dp or 6dp. Frame 0 has no padding at all. Any other value leaves
     * the paddings unchanged.
     */
    private void setFrame(int f){
        frame = f;
        if (frame==0){
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = 0;
        } else if (frame==1){
            concateAdapter.paddingHorizontal = DisplayUtil.dip2px(this, 3);
            concateAdapter.paddingVertical = concateAdapter.paddingHorizontal/2;
        } else if (frame==2){
            concateAdapter.paddingHorizontal = DisplayUtil.dip2px(this, 6);
            concateAdapter.paddingVertical = concateAdapter.paddingHorizontal/2;
        } else if (frame==3){
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = DisplayUtil.dip2px(this, 3)/2;
        } else if (frame==4){
            concateAdapter.paddingHorizontal = 0;
            concateAdapter.paddingVertical = DisplayUtil.dip2px(this, 6)/2;
        }

        concateAdapter.notifyDataSetChanged();
    }

    //剪切
    private void startCrop(int pos){
        // currentItem must be set here, because the crop result is applied to it when the crop
        // screen returns.
        currentItem = imageItems.get(pos);

        String strPath = UIApplication.getApp().getFilesDir() + "crop.jpg";
        // A file left over from an earlier edit is removed first, since the crop and mosaic
        // screens both write to this path.
        if (new File(strPath).exists()){
            FileHelper.deleteFile(new File(strPath));
        }


        UCrop.Options options = new UCrop.Options();
        // Free-form cropping with the bottom controls hidden; the result comes back under
        // UCrop.REQUEST_CROP.
        options.setFreeStyleCropEnabled(true);
        options.setHideBottomControls(true);

        UCrop.of(Uri.fromFile(new File(currentItem.filePath)),
                Uri.fromFile(new File(strPath)))
                .withOptions(options)
                .start(TaiciActivity.this);
    }

    //旋转
    private void startRotate(int pos){
        currentItem = imageItems.get(pos);

        // The rotation is applied at once, with no other screen and no result to wait for.
        currentItem.rotate();
        concateAdapter.notifyDataSetChanged();
    }

    //马赛克
    private void startMasaike(int pos){
        currentItem = imageItems.get(pos);

        String strPath = UIApplication.getApp().getFilesDir() + "crop.jpg";
        if (new File(strPath).exists()){
            FileHelper.deleteFile(new File(strPath));
        }
        // The mosaic result comes back under ProcessActivity.REQUEST_CODE and is copied into
        // currentItem.
        ProcessActivity.startProcess(TaiciActivity.this, currentItem.filePath, strPath);
    }

    //替换
    private void startReplace(int pos){
        currentItem = imageItems.get(pos);

        // Request code 6 replaces the selected row; the picker allows up to 9 images, but only the
        // first one picked is used.
        FishBun.with(this)
                .setImageAdapter(new PicassoAdapter())
                .setActionBarColor(Color.parseColor("#1ca67f"), Color.parseColor("#1ca67f"), false)
                .setMaxCount(9)
                .setCamera(false)
                .setAllViewTitle("所有照片")
                .setRequestCode(6)
                .setActionBarTitleColor(Color.parseColor("#ffffff"))
                .startAlbum();
    }

    private void deleteItem(int pos){
        // An index past the end is ignored. After a removal the selection is cleared, because the
        // indices of later rows shift.
        if (pos < imageItems.size()){
            imageItems.remove(pos);
            selectedItem = -1;
            concateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    // The picker returns content URIs under "intent_path"; each one is turned into
                    // a file path before loading.
                    ArrayList<Uri> pathList = data.getParcelableArrayListExtra("intent_path");
                    final ArrayList<String> paths = new ArrayList<String>();
                    for (int i=0; i<pathList.size(); i++){
                        paths.add(FileHelper.getRealFilePath(TaiciActivity.this, pathList.get(i)));
                    }

                    // Works like the loader in onCreate(), except that each new image keeps only
                    // its bottom 20%, since it is appended below the existing rows. No progress
                    // dialog is shown.
                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        // Read in the background, added on the main thread with the notice.
                        ArrayList<ConcateImageItem> items = new ArrayList<>();

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            for (int i=0; i<paths.size(); i++){
                                ConcateImageItem item = new ConcateImageItem(paths.get(i), true);
                                // The item is trimmed before its width is checked; an item with
                                // zero width is dropped anyway.
                                item.subRect = new Rect(0, (int)(item.subRect.bottom * 0.8), item.subRect.right, item.subRect.bottom);
                                if (item.origSize.x>0.1)
                                    items.add(item);
                            }
                            return true;
                        }

                        protected void onPostExecute(Boolean success) {
                            imageItems.addAll(items);
                            concateAdapter.notifyDataSetChanged();
                        }
                    };
                    task.execute();
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> pathList = data.getParcelableArrayListExtra("intent_path");
                    ArrayList<String> paths = new ArrayList<String>();
                    for (int i=0; i<pathList.size(); i++){
                        paths.add(FileHelper.getRealFilePath(TaiciActivity.this, pathList.get(i)));
                    }
                    if (paths.size() > 0){
                        // The new image gets the same bottom-20% band as an added row. If the
                        // selection was cleared or the list has become shorter, the result is
                        // dropped.
                        ConcateImageItem item = new ConcateImageItem(paths.get(0), true);
                        item.subRect = new Rect(0, (int)(item.subRect.bottom * 0.8), item.subRect.right, item.subRect.bottom);

                        if (selectedItem != -1 && imageItems.size() > selectedItem) {
                            imageItems.set(selectedItem, item);
                            concateAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // crop result
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    // The crop values are read as pixels of the image file and scaled to the
                    // decoded bitmap's width. With a 4000-pixel file and a 1000-pixel bitmap the
                    // scale is 0.25, so offset (400, 800) with size 2000x400 becomes the subRect
                    // (100, 200, 600, 300).
                    int height = data.getIntExtra("com.welbelix.cropimage.ImageHeight", 0);
                    int width = data.getIntExtra("com.welbelix.cropimage.ImageWidth", 0);
                    int offsetX = data.getIntExtra("com.welbelix.cropimage.OffsetX", 0);
                    int offsetY = data.getIntExtra("com.welbelix.cropimage.OffsetY", 0);

                    Point size = BitmapUtil.getImageSize(currentItem.filePath);
                    double scale = (currentItem.getBitmap().getWidth() + 0.0) / size.x;
                    currentItem.subRect = new Rect((int)(offsetX*scale), (int)(offsetY*scale), (int)((offsetX+width)*scale), (int)((offsetY+height)*scale));
                    concateAdapter.notifyDataSetChanged();
                }
                break;

            // mosaic result
            case ProcessActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The mosaic screen's output at ProcessActivity._savepath becomes
                    // currentItem's image.
                    currentItem.copyImageAfterMasaic(ProcessActivity._savepath);
                    concateAdapter.notifyDataSetChanged();
                }
                break;
        }
    }


    private void showPopup(boolean show, View atView){
        editPopup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        // Positions come from getLocationOnScreen(). The popup goes 60dp above the row when the
        // row starts more than 60dp below the list's top. Otherwise it goes just below the row
        // when the row ends more than 60dp above the list's bottom. Failing both, it goes 30dp
        // above the middle of the list's height.
        if (show && atView != null){
            int[] location = new int[2];
            int[] location2 = new int[2];
            atView.getLocationOnScreen(location);
            recyclerView.getLocationOnScreen(location2);

            int top = location2[1]+DisplayUtil.dip2px(this, 60);
            int bottom = location2[1]+recyclerView.getHeight()-DisplayUtil.dip2px(this, 60);

            if (location[1] > top){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editPopup.getLayoutParams();
                params.topMargin = location[1]-DisplayUtil.dip2px(this, 60);
                editPopup.setLayoutParams(params);
            } else if (bottom > location[1]+atView.getHeight()){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editPopup.getLayoutParams();
                params.topMargin = location[1]+atView.getHeight();
                editPopup.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editPopup.getLayoutParams();
                params.topMargin = recyclerView.getHeight()/2-DisplayUtil.dip2px(this, 30);
                editPopup.setLayoutParams(params);
            }
        }
    }



    /**
     * Builds one row per entry of imageItems. Each row's height and image matrix show only the
     * item's subRect, with the frame padding around it.
     */
    public class ConcateViewAdapter extends RecyclerView.Adapter<ConcateViewAdapter.ConcateViewHolder> {


        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        /**
         * Screen-pixel paddings set by setFrame(); save() scales them against image_display_width.
         */
        public int paddingHorizontal = 0;
        public int paddingVertical = 0;
        private float image_display_width = 0;


        public ConcateViewAdapter(Context context) {

            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            // Rows are sized against the screen width minus 100dp, and save() uses the same value
            // to scale paddings up to 1080 pixels.
            image_display_width = DisplayUtil.screenSize(TaiciActivity.this).widthPixels - DisplayUtil.dip2px(TaiciActivity.this, 100);
        }



        @Override
        public ConcateViewAdapter.ConcateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(TaiciActivity.this).inflate(R.layout.item_concate_taici, parent, false);
            return new ConcateViewAdapter.ConcateViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ConcateViewAdapter.ConcateViewHolder holder, final int position) {
            ConcateImageItem item = imageItems.get(position);
            if (holder.imageView != null) {
                holder.imageView.setImageBitmap(item.getBitmap());
            }

            int topPadding = paddingVertical;
            int bottomPadding = paddingVertical;
            if (position==0 && paddingHorizontal==0) topPadding = 0;
            if (position==getItemCount()-1 && paddingHorizontal==0) bottomPadding = 0;
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            // Uses the same rule as save(), at the row's screen width: with a width of 980, no
            // padding and a 1000x200 band, the row is 196 pixels tall.
            params.height = (int)((image_display_width - paddingHorizontal*2) * item.subRect.height() / item.subRect.width()) + topPadding + bottomPadding;
            holder.imageView.setLayoutParams(params);

            Matrix matrix = new Matrix();
            RectF src = new RectF(item.subRect.left, item.subRect.top, item.subRect.right, item.subRect.bottom);
            RectF dst = new RectF(paddingHorizontal, topPadding, image_display_width - paddingHorizontal, params.height - bottomPadding);
            // The matrix maps the subRect band onto the padded area of the row, so only that band
            // of the full bitmap is visible.
            PinchImageView.MathUtils.calculateRectTranslateMatrix(src, dst, matrix);
            holder.imageView.setImageMatrix(matrix);

            if (position == selectedItem) {
                holder.selectedBorder.setVisibility(View.VISIBLE);
            } else {
                holder.selectedBorder.setVisibility(View.INVISIBLE);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected row again clears the selection.
                    selectedItem = selectedItem != position ? position : -1;
                    // The popup is anchored to the tapped row, and the full redraw moves the
                    // selection border to the new row.
                    showPopup(selectedItem != -1, selectedItem == -1 ? null : v);
                    notifyDataSetChanged();
                }
            });

            // GONE rather than INVISIBLE, so the handle takes up no space outside sorting.
            if( isSorting ){
                holder.sortHandle.setVisibility(View.VISIBLE);
            } else {
                holder.sortHandle.setVisibility(View.GONE);
            }


            // Asks for a new layout because the row's height may have changed.
            holder.container.requestLayout();

        }

        @Override
        public int getItemCount() {
            return imageItems.size();
        }



        class ConcateViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout container;
            ImageView imageView;
            View selectedBorder;
            ImageView sortHandle;

            ConcateViewHolder(View view) {
                super(view);
                // The root of the row layout must be a RelativeLayout, or this cast throws.
                container = (RelativeLayout)view;
                imageView = view.findViewById(R.id.imageView);
                selectedBorder = view.findViewById(R.id.selected_border);
                sortHandle = view.findViewById(R.id.drag_handle);
            }

        }
    }

}
