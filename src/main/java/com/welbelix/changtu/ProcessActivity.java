/*
 * Runs an image editor where finger strokes paint a chosen effect onto a working copy of a photo:
 * a pixel mosaic, a blur, a tiled pattern, a flat color, or the original image as an eraser.
 * startProcess puts the source and output paths in static fields. onCreate loads the photo, builds
 * the brush strip and the banner, and starts initImages, which prepares display_img in the
 * background and then selects the first brush. selectPen renders the chosen effect into the
 * full-size top_img. Each touch is mapped to bitmap pixels, and updateMosaic masks top_img with
 * the stroke and draws the result onto display_img. Strokes that reach the image become
 * ImageHistoryManager steps for undo and redo, and save writes display_img as a JPEG.
 */
package com.welbelix.changtu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.CameraOrientationHelper;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.FileHelper;
import com.welbelix.lib.ImageHistoryManager;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.RemoteManager;
import com.welbelix.lib.WeixinManager;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2BGRA;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGRA2BGR;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_GAUSSIAN;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_INTER_NN;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;
import static org.bytedeco.opencv.global.opencv_imgproc.cvSmooth;

public class ProcessActivity extends Activity {

	/**
	 * Passed to startActivityForResult so the calling activity can match this editor's RESULT_OK
	 * or RESULT_CANCELED.
	 */
	public static final int REQUEST_CODE = 1112;
	
    /**
     * Callback for one share-sheet entry. onClickShare keeps these in a list parallel to the item
     * list and runs the one at the tapped index.
     */
    public interface Operator {
    	void work();
    }

	ImageView iv_img;
    ImageView iv_eraser;
    /**
     * Source photo loaded once in onCreate and never drawn on. Its width and height set the size
     * of every layer and effect bitmap, and it is the eraser's paint.
     */
    Bitmap img;
    int imgWidth, imgHeight;

    Button btn_save;
    Button btn_back;

    TextView tv_brushSize;
	private KProgressHUD hud;
	private String filepath;
    
	public static String _savepath;
	private static String _filepath;
	
	/**
	 * The paths go through static fields, not intent extras, so this must run before the activity
	 * is created. onCreate copies _filepath, and save reads _savepath directly.
	 */
	public static void startProcess(Activity from, String path, String savePath) {
		
		_filepath = path;
		_savepath = savePath;
		Intent intent = new Intent(from, ProcessActivity.class);
		from.startActivityForResult(intent, REQUEST_CODE);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_img);
        // Clears the shared history so undo cannot bring back images from an earlier editing
        // session.
        ImageHistoryManager.sharedManager().clear();
        
        fileCameraPath = "";
        iv_img = this.findViewById(R.id.iv_img);

        iv_eraser = this.findViewById(R.id.iv_erase);
        btn_undo = this.findViewById(R.id.btn_undo);
        btn_redo = this.findViewById(R.id.btn_redo);
        
        btn_undo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Users who are not VIP, outside review, get the upgrade dialog in place of an
				// undo once undoTimes reaches 5. After five undos, the sixth tap only shows the
				// dialog, whose positive button opens PurchaseActivity.
				if (!RemoteManager.sharedManager().inReview() && !DataManager.sharedManager().isVip() && ImageHistoryManager.sharedManager().undoTimes() >= 5) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ProcessActivity.this);
		            builder.setTitle("升级为高级版");  
		            builder.setMessage("普通版本只能撤销5步，是否升级为高级版本(含去广告等功能)？");  
		            builder.setPositiveButton("查看高级功能", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int id) {

		                	PurchaseActivity.startActivity(ProcessActivity.this);
		                }  
		            });  
		            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int id) {  


		                }  
		            });  
		            AlertDialog dialog = builder.create();
		            dialog.setCanceledOnTouchOutside(false);
		            dialog.show();
				} else {
					if (ImageHistoryManager.sharedManager().canUndo()) {
	        			
	        			// undo takes the current bitmap and returns the one to show. Assigning it
	        			// to display_img makes later strokes and save work on the restored image.
	        			display_img = ImageHistoryManager.sharedManager().undo(display_img);
	    				iv_img.setImageBitmap(display_img);
	    				updateUndo();
	        		}
				}

			}
		});
        
        btn_redo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        		// Redo has no step limit, unlike undo.
	        		if (ImageHistoryManager.sharedManager().canRedo()) {
	        			display_img = ImageHistoryManager.sharedManager().redo(display_img);
	    				iv_img.setImageBitmap(display_img);
	    				updateUndo();
	        		}
			}
		});

        btn_save = this.findViewById(R.id.btn_save);
        btn_back = this.findViewById(R.id.btn_back);
        
        tv_brushSize = this.findViewById(R.id.tv_brush_size);
        
        btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
        
        btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Back asks for confirmation, and confirming finishes with RESULT_CANCELED without
				// writing any file.
				new AlertDialog.Builder(ProcessActivity.this)
		 		.setMessage("是否不保存马赛克结果？")
		 		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
			 			dialog.dismiss();
			 			ProcessActivity.this.setResult(Activity.RESULT_CANCELED);
			 			ProcessActivity.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

			}
		});

        seekBar = this.findViewById(R.id.seekbar);
        
        filepath = _filepath;
		img = CameraOrientationHelper.getOrientationBitmap(filepath);
        imgWidth = img.getWidth();
        imgHeight = img.getHeight();

        iv_img.setImageBitmap(img);
        
        // The progress is set before the listener is attached, so this call does not update the
        // label. 75 matches the field default of brushSize.
        seekBar.setProgress(75);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Slider units, not pixels. The pixel width is derived only when a stroke starts,
				// so moving the slider mid-stroke does not change the stroke in progress.
				brushSize = seekBar.getProgress();
				tv_brushSize.setText("" + brushSize);
			}
		});
        
        touchPaths = new ArrayList<Path>();
        erasePaths = new ArrayList<Path>();
        Paths = new ArrayList<MyPath>();
        
        iv_eraser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectPen(0);
			}
		});

     // 显示广告
        bannerContainer = this.findViewById(R.id.banner); 
        // The banner is always added, but it only loads for users who are not VIP, outside review.
        // Otherwise the container's height is set to 0 to collapse it.
        bv = new BannerView(this, ADSize.BANNER, UIApplication.GDT_APP_ID, UIApplication.GDT_BANNER_ID);
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {

          @Override
          public void onNoAD(AdError adError) {
          }

          @Override
          public void onADReceiv() {
            Log.i("AD_DEMO", "ONBannerReceive");
          }
        });
        bannerContainer.addView(bv);
        if (!RemoteManager.sharedManager().inReview() && !DataManager.sharedManager().isVip())
        	bv.loadAD();
        else
        {
            ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
            params.height = 0;
            bannerContainer.setLayoutParams(params);
        }
        // Brushes must exist before initImages finishes, because its completion calls selectPen,
        // which walks brushButtons.
        addBrushes();
        
        initImages();
        
        // Sets the buttons from the just-cleared history. The first step is added later by the
        // background task in initImages.
        updateUndo();
    }
    
    public void save()
    {
    	// A non-cancellable HUD blocks input while the JPEG is written off the main thread.
    	hud = KProgressHUD.create(this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("保存照片中...").setCancellable(false)
				.setAnimationSpeed(2).setDimAmount(0.5f).show();
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// save to file
				File file = new File(_savepath);
				try {
					FileOutputStream fos = new FileOutputStream(file);
					// JPEG at quality 86 drops the alpha channel. Unpainted areas are opaque
					// copies of img, so nothing visible is lost.
					display_img.compress(Bitmap.CompressFormat.JPEG, 86, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			protected void onPostExecute(Boolean updated) {
				hud.dismiss();
				// When the file was not written the editor stays open, strokes and all.
				if (!updated) {
					Toast.makeText(ProcessActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// RESULT_OK is reported only after the stream has been flushed and closed.
				ProcessActivity.this.setResult(Activity.RESULT_OK);
				ProcessActivity.this.finish();
			}

		};

		task.execute();
    }
    
    ImageButton btn_undo;
    ImageButton btn_redo;
    /**
     * Mirrors canUndo and canRedo into each button's enabled state and icon. Call it after every
     * history change.
     */
    public void updateUndo() {
    	if (ImageHistoryManager.sharedManager().canUndo()) {
        	btn_undo.setEnabled(true);
        	btn_undo.setImageResource(R.mipmap.undo_nor);
        } else {
        	btn_undo.setEnabled(false);
        	btn_undo.setImageResource(R.mipmap.undo_dis);
        }
    	if (ImageHistoryManager.sharedManager().canRedo()) {
        	btn_redo.setEnabled(true);
        	btn_redo.setImageResource(R.mipmap.redo_nor);
        } else {
        	btn_redo.setEnabled(false);
        	btn_redo.setImageResource(R.mipmap.redo_dis);
        }
    }
    
    /**
     * Looks up a static field of a generated resource class by name. Because the field is static,
     * the object passed to getInt is ignored. A missing name or any other failure returns -1.
     */
    public static int getResId(String resName, Class<?> resClass)
	{
		int resId;
		try {
			Field idField = resClass.getDeclaredField(resName);
			resId = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			resId = -1;
		}
		return resId;
	}
    
    
    /**
     * Pen 0 is the eraser and pens 1 to 31 are the brushes. brushButtons index i holds pen i+1, so
     * only the matching brush is highlighted, and for pen 0 none is.
     */
    private void selectPen(int pen) {
    	for (int i = 0; i < brushButtons.size(); i++) {
    		ViewGroup brushView  = brushButtons.get(i);
    		if (i + 1 == pen) {
        		brushView.setBackgroundResource(R.drawable.corner_bg_btn);
        	} else {
        		brushView.setBackgroundResource(0);
        	}
    	}
    	if (pen == 0) {
    		iv_eraser.setImageResource(R.mipmap.b2_eraser_sel);
    	} else {
    		iv_eraser.setImageResource(R.mipmap.b2_eraser);
    	}

    	if (pen == 0) {
    		// The eraser paints the untouched original back over earlier strokes.
    		top_img = img;
    	} else if (pen == 1) {
    		// Pens 1 to 3 are mosaic modes 0 to 2 (blocks of 20, 10 and 40 pixels), and pen 4 is
    		// the blur. Both are built from display_img, so the effect includes earlier edits.
    		top_img = mosaicImage(0);
    	} else if (pen == 2) {
    		top_img = mosaicImage(1);
    	} else if (pen == 3) {
    		top_img = mosaicImage(2);
    	} else if (pen == 4) {
    		top_img = blurImage();
    	} else if (pen >= 5 && pen <= 15) {
    		
    		// Tiles the asset named after the pen number. Pen 7, for example, loads 2_7_bg.png.
    		top_img = patternImage(FileHelper.getBitmapFromAssets("2_" + pen + "_bg.png", this));
    	} else if (pen >= 16 && pen <= 24){
    		String[] colors = new String[] {"4692E7", "71E3FA" , "C2E442", "47CA65", "F7E53B", "FD9A34", "FC5152", "FC5A82", "B174FC"};
    		// The color index is pen minus 16. Pen 18 gives index 2, which is #C2E442.
    		top_img = colorImage("#" + colors[pen - 16]);
    	} else if (pen > 24) {
    		// Pens 28 and 29 need VIP, with no exemption during review. Without it, the dialog
    		// shows and top_img keeps the previous brush's effect. Other pens above 24 tile
    		// assets, like pens 5 to 15.
    		if ((pen == 28 || pen == 29) && !DataManager.sharedManager().isVip()) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle("升级为高级版");
				builder.setMessage("这个笔刷属于高级功能，是否升级为高级版本(含去广告等功能)？");
				builder.setPositiveButton("查看高级功能",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {

								PurchaseActivity.startActivity(ProcessActivity.this);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {

							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				
				top_img = patternImage(FileHelper.getBitmapFromAssets("2_" + pen + "_bg.png", this));
			}
    	}
    }
    
    LinearLayout brushContainer;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    
    ArrayList<ViewGroup> brushButtons = new ArrayList<ViewGroup>();
    /**
     * Inflates 31 items tagged 1 to 31. A click parses the tag back into the pen number. Item 1
     * starts highlighted to match the selectPen(1) that runs after initialization.
     */
    private void addBrushes() {
    	brushContainer = this.findViewById(R.id.brush_container);
    	for (int i = 1; i <= 31; i++) {
    		ViewGroup brushView = (ViewGroup)getLayoutInflater().inflate(R.layout.brush_item, null);
    		brushContainer.addView(brushView);
    		brushView.setTag(i);
    		brushView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectPen(Integer.parseInt(v.getTag().toString()));
				}
			});
    		if (i == 1) {
    			brushView.setBackgroundResource(R.drawable.corner_bg_btn);
    		}
    		// The params are read after addView, because a view inflated with a null root has none
    		// until the LinearLayout supplies them.
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)brushView.getLayoutParams();
    		params.leftMargin = DisplayUtil.dip2px(this, 5);
    		params.rightMargin = params.leftMargin;
    		
    		brushView.setLayoutParams(params);
    		ImageView imageView = brushView.findViewById(R.id.brushImage);
    		// Each icon is the mipmap named b2_ plus the pen number, found by reflection.
    		imageView.setImageResource(getResId("b2_"+i, R.mipmap.class));
    		brushButtons.add(brushView);
    	} 
    }

	String fileCameraPath;
	InterstitialAD iad;
    
	// 压缩图片
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;//只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);
	 
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 960.00006f;
		float ww = 576f;
		int be = 1;
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;//设置采样率
	 
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;//该模式是默认的,可不设
		newOpts.inPurgeable = true;// 同时设置才会有效
		newOpts.inInputShareable = true;//当系统内存不够时候图片自动被回收
	 
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}
	
	/**
	 * The sample factor is the longer side divided by dstWidth, using integer division. A
	 * 4000x3000 file with dstWidth 1000 decodes with inSampleSize 4.
	 */
	public static Bitmap getScaledBitmap(String fileName,int dstWidth)
    {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, localOptions);
        int originWidth = localOptions.outWidth;
        int originHeight = localOptions.outHeight;
        localOptions.inSampleSize = originWidth>originHeight ? originWidth/dstWidth : originHeight/dstWidth;
        localOptions.inJustDecodeBounds = false;
         
        return BitmapFactory.decodeFile(fileName, localOptions);
    }

	BannerView bv;
	ViewGroup bannerContainer;
    int brushSize = 75;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);

		int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		onPathEvent(action, x, y);

		return true;
	}
	
	/**
	 * Maps a touch to bitmap pixels, assuming the image is fitted and centered in iv_img. ratio is
	 * bitmap pixels per view pixel on the limiting axis, and left and top are the empty margins.
	 * For a 2000x1000 image in a 1000x1000 view, ratio is 2 and top is 250, so offset (500,500)
	 * maps to (1000,500).
	 */
	Point getPosition4Img(int x, int y) {
		Point p = new Point();
		
		int ivtop = iv_img.getTop();
    	int ivleft = iv_img.getLeft();
    	
    	int offsetX = x - ivleft;
    	int offsetY = y - ivtop;
    	
    	int ivWidth = iv_img.getWidth();
        int ivHeight = iv_img.getHeight();
        float ivratio = (float)ivWidth / (float)ivHeight;
        float imgratio = (float)imgWidth / (float)imgHeight;
        float ratio;
        if (imgratio < ivratio)
        	ratio = (float)imgHeight / (float)ivHeight;
        else
        	ratio = (float)imgWidth / (float)ivWidth;
        int left = (int)(ivWidth - imgWidth / ratio) / 2;
        int top = (int)(ivHeight - imgHeight / ratio) / 2;
        
        System.out.println("x: " + offsetX + " y:" + offsetY + " ratio:" + ratio);
        
        p.set((int)((offsetX - left) * ratio), (int)((offsetY - top) * ratio));
        
        return p;
    }
	
	Path touchPath;
	MyPath mytouchPath;
	List<Path> touchPaths;
	List<Path> erasePaths;
	/**
	 * Holds the stroke in progress, which updateMosaic draws. It is cleared when the finger lifts,
	 * so each redraw covers only the current stroke.
	 */
	List<MyPath> Paths;
	/**
	 * Set when any point of the current stroke maps inside the bitmap, and reset at ACTION_UP. It
	 * decides whether the stroke becomes a history step.
	 */
	private boolean touchInImage = false;
	
	SeekBar seekBar;
	
    /**
     * A full-size scratch bitmap, allocated once and reused by every updateMosaic call.
     */
    Bitmap mosaic_layer;
    /**
     * Mask of the current stroke, rebuilt from scratch on every updateMosaic call.
     */
    Bitmap touch_layer;
    /**
     * Full-size effect image of the selected pen. Strokes reveal it.
     */
    Bitmap top_img;
    /**
     * The edited result that strokes compose onto. History, save and sharing all use this bitmap.
     */
    Bitmap display_img;

	/**
	 * ACTION_DOWN starts a new path, ACTION_MOVE extends and redraws it, and ACTION_UP adds the
	 * last point, redraws, clears Paths and may record history. Points outside the bitmap are
	 * still added and simply draw off the edge.
	 */
	public void onPathEvent(int action, int x, int y) {
		Point p = getPosition4Img(x, y);

		int x1 = p.x;
		int y1 = p.y;

		if (x1 >= 0 && y1 >= 0 && x1 < imgWidth && y1 < imgHeight)
			touchInImage = true;
		if (action == MotionEvent.ACTION_DOWN) {
			
			touchPath = new Path();
			touchPath.moveTo(x1, y1);
			
			mytouchPath = new MyPath();
			mytouchPath.moveTo(x1,y1);
			
			touchPaths.add(touchPath);
			
			mytouchPath.touchOrEraser = true;
			
			// Scales the stroke width to the image. With brush 75 on a 3000x4000 image, (int)sqrt
			// = 3464, 75*3464 = 259800, and 259800/1200 = 216 px.
			mytouchPath.size = brushSize * (int)Math.sqrt(img.getHeight() * img.getWidth()) / 1200;
			Paths.add(mytouchPath);
		} else if (action == MotionEvent.ACTION_MOVE) {
			touchPath.lineTo(x1, y1);
			mytouchPath.lineTo(x1,y1);

			updateMosaic();

			iv_img.invalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			touchPath.lineTo(x1, y1);
			mytouchPath.lineTo(x1,y1);
			
			updateMosaic();
			
			// After the final draw the stroke survives only in display_img's pixels.
			Paths.clear();
			iv_img.invalidate();
			
			if (touchInImage) {
				// Stores display_img as a step only for strokes that reached the image, then
				// refreshes the buttons.
				ImageHistoryManager.sharedManager().addStep(display_img);
				updateUndo();
			}
			touchInImage = false;
		}
	}
	
	/**
	 * Draws the stroke as an opaque white mask, cuts top_img down to that mask, and draws the
	 * cut-out over display_img.
	 */
	public void updateMosaic() {
		if (touch_layer != null)
			touch_layer.recycle();
		touch_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
		if (mosaic_layer == null)
			mosaic_layer = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		Canvas canvas  = new Canvas(touch_layer);
		
		for (MyPath p : Paths) {

			// Uses the stroke width as the corner radius to round sharp turns. Both are in bitmap
			// pixels.
			paint.setPathEffect(new CornerPathEffect(p.size));
             
             paint.setStrokeWidth(p.size);
             paint.setColor(0xffffffff);
             paint.setXfermode(null);
             canvas.drawPath(p, paint);
		}
		
		canvas.setBitmap(mosaic_layer);
		canvas.drawARGB(0, 0, 0, 0);
		
		canvas.drawBitmap(top_img, 0, 0, null);
		paint.reset();
		paint.setAntiAlias(true);
	     // DST_IN keeps the destination (top_img) only where the mask has alpha, leaving it
	     // transparent everywhere else.
	     paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	     
	     canvas.drawBitmap(touch_layer, 0, 0, paint);//这个Canvas已经draw图像了，但是图像上有孔
		paint.setXfermode(null);//这里要清空mode
		
		canvas.setBitmap(display_img);
		// The transparent areas of mosaic_layer leave display_img unchanged, so only the stroked
		// region takes the effect.
		canvas.drawBitmap(mosaic_layer, 0, 0, null);
		
		iv_img.setImageBitmap(display_img);
		iv_img.invalidate();
	}

    /**
     * Returns an opaque full-size bitmap of one color. The string must be in a form
     * Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
     */
    private Bitmap colorImage(String color) {
    	Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

    	Canvas canvas=new Canvas();
    	canvas.setBitmap(result);
    	Paint drawPaint = new Paint();
    	drawPaint.setColor(Color.parseColor(color));
    	
    	canvas.drawRect(new Rect(0, 0, img.getWidth(), img.getHeight()), drawPaint); 
    	
    	return result;
    }
    
    /**
     * Scales the tile by image width / 1100 and repeats it on both axes. For a 2200-pixel-wide
     * photo the scale is 2.0, so a 100-pixel tile covers 200 pixels.
     */
    private Bitmap patternImage(Bitmap pattern) {
    	Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
    	
    	Matrix matrix = new Matrix();
		float scale = img.getWidth() / 1100.f;
		matrix.postScale(scale, scale);
    	Bitmap bitmap = Bitmap.createBitmap(pattern, 0, 0, pattern.getWidth(), pattern.getHeight(), matrix, true);
    	
    	BitmapShader patternBMPshader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    	
    	Paint drawPaint = new Paint();
    	drawPaint.setColor(Color.WHITE);
    	drawPaint.setShader(patternBMPshader);

    	Canvas canvas = new Canvas();
    	canvas.setBitmap(result);
    	
    	canvas.drawRect(new Rect(0, 0, img.getWidth(), img.getHeight()), drawPaint); 
    	
    	return result;
    }
    
    /**
     * Gaussian blur with a 71-pixel kernel over a 3-channel copy of display_img. A sigma of 0 lets
     * OpenCV derive it from the kernel size. Both native images are released after conversion.
     */
    private Bitmap blurImage() {
    	IplImage srcIplImage = bitmapToIplImage(display_img);
    	
		IplImage mosaicIplImage = IplImage.create(img.getWidth(), img.getHeight(), IPL_DEPTH_8U, 3);
		
		cvSmooth(srcIplImage, mosaicIplImage, CV_GAUSSIAN, 71, 0, 0, 0);
		
    	Bitmap result = IplImageToBitmap(mosaicIplImage);
    	
		mosaicIplImage.release();
		srcIplImage.release();
		
		return result;
    }
    
    /**
     * Shrinks with nearest-neighbour sampling, then enlarges back the same way, so each small
     * pixel becomes one flat block. A 2000x1000 image with scale 20 passes through 100x50. Unknown
     * modes keep 20.
     */
    private Bitmap mosaicImage(int mode) {
    	int scale = 20;
    	if (mode == 0)
    		scale = 20;
    	else if (mode == 1)
    		scale = 10;
    	else if (mode == 2)
    		scale = 40;

    	IplImage srcIplImage = bitmapToIplImage(display_img);
    	
    	IplImage smallIplImage = IplImage.create(img.getWidth()/scale, img.getHeight()/scale, IPL_DEPTH_8U, 3);
    	IplImage mosaicIplImage = IplImage.create(img.getWidth(), img.getHeight(), IPL_DEPTH_8U, 3);
    	
    	cvResize(srcIplImage, smallIplImage, CV_INTER_NN);
    	
    	cvResize(smallIplImage, mosaicIplImage, CV_INTER_NN);
    	
    	smallIplImage.release();
    	
    	Bitmap result = IplImageToBitmap(mosaicIplImage);
    	
		mosaicIplImage.release();
		srcIplImage.release();
		
		return result;
    }
    
    /**
     * The background task makes display_img a mutable ARGB_8888 copy of img, so img stays intact
     * for the eraser, and records it as the first history step. onPostExecute runs on the UI
     * thread and selects pen 1, which needs display_img.
     */
    public void initImages() {

		hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("初始化图像中...").setDetailsLabel("初始化图像中...").setCancellable(false)
				.setAnimationSpeed(2).setDimAmount(0.5f).show();

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				
				display_img = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas();
				canvas.setBitmap(display_img);

				canvas.drawBitmap(img, 0, 0, null);
				
				// Detaches the canvas so it no longer refers to display_img.
				canvas.setBitmap(null);
				
				ImageHistoryManager.sharedManager().addStep(display_img);
				
				return true;
			}

			protected void onPostExecute(Boolean updated) {
				hud.dismiss();

				selectPen(1);
			}

		};

		task.execute();
		
	}

    /**
     * Expands 3 channels to 4 with full alpha and copies the bytes straight into the bitmap. It is
     * the inverse of bitmapToIplImage, so the byte order survives a round trip.
     */
    public Bitmap IplImageToBitmap(IplImage iplImage) {
    	Bitmap bitmap = Bitmap.createBitmap(iplImage.width(), iplImage.height(), Bitmap.Config.ARGB_8888);
		
		IplImage tmp = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
		cvCvtColor(iplImage, tmp, CV_BGR2BGRA);

		bitmap.copyPixelsFromBuffer(tmp.getByteBuffer());
		tmp.release();
		
		return bitmap;
    }
    
    /**
     * Copies the bitmap's 4-byte pixels into a native image and drops the fourth channel. The
     * caller must release the result.
     */
    public IplImage bitmapToIplImage(Bitmap bitmap) {
    	IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
    	IplImage result = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 3);
    	
    	bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
    	cvCvtColor(iplImage, result, CV_BGRA2BGR);
    	
		iplImage.release();
    	
    	return result;
    }
    
    /**
     * Copies the raw buffer into a single-channel 8-bit image, so it fits only bitmaps stored at
     * one byte per pixel.
     */
    public IplImage grayBitmapToIplImage(Bitmap bitmap) {
    	IplImage iplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 1);
    	
    	bitmap.copyPixelsToBuffer(iplImage.getByteBuffer());
    	
    	return iplImage;
    }
    
    /**
     * Scales each axis by its own factor, with filtering, so the aspect ratio follows the
     * requested size.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) { 
        int w = bitmap.getWidth(); 
        int h = bitmap.getHeight(); 
        Matrix matrix = new Matrix(); 
        float scaleWidth = ((float) width / w); 
        float scaleHeight = ((float) height / h); 
        matrix.postScale(scaleWidth, scaleHeight); 
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true); 
    }
    
	/**
	 * JPEG at quality 86, returned as bytes.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 86, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Writes the full image to the app folder and sends it with a thumbnail that fits 300x300. A
	 * 1200x800 image gives scale min(0.25, 0.375) = 0.25, so the thumbnail is 300x200. Any
	 * Throwable is swallowed silently.
	 */
	public void shareToSquare(Bitmap resultImage) {
		
		try {
			double scale = Math
					.min(300 / (double) resultImage.getWidth(),
							300 / (double) resultImage.getHeight());
			
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String str = format.format(date);
			
			// The name has one-second resolution, so two shares in the same second write the same
			// file.
			fileCameraPath = UIApplication.getApp().appPath() + str + ".jpg";

			FileOutputStream out = new FileOutputStream(fileCameraPath);
			resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
			out.close();
			
			Bitmap bitmap = zoomBitmap(resultImage, (int)(resultImage.getWidth() * scale), (int)(resultImage.getHeight() * scale));
			
			WeixinManager.sharedManager().sendImageReqToSquare(
					fileCameraPath, Bitmap2Bytes(bitmap),
					"", "");
		} catch (Throwable e) {

		}
	}

		/**
		 * Same steps as shareToSquare, but sent through sendImageReqToWeixin.
		 */
		public void shareToWeixin(Bitmap resultImage) {
			try {
				double scale = Math
						.min(300 / (double) resultImage.getWidth(),
								300 / (double) resultImage.getHeight());
				
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String str = format.format(date);
				
				fileCameraPath = UIApplication.getApp().appPath() + str + ".jpg";

				FileOutputStream out = new FileOutputStream(fileCameraPath);
				resultImage.compress(Bitmap.CompressFormat.JPEG, 86, out);
				out.close();
				
				Bitmap bitmap = zoomBitmap(resultImage, (int)(resultImage.getWidth() * scale), (int)(resultImage.getHeight() * scale));
				
				WeixinManager.sharedManager().sendImageReqToWeixin(
						fileCameraPath, Bitmap2Bytes(bitmap),
						"", "");
			} catch (Throwable e) {
				
			}
		}
	
	/**
	 * Builds three items (two share targets and save to gallery) in parallel with their callbacks,
	 * then shows an icon sheet that dispatches by index.
	 */
	private void onClickShare() {
		
		ArrayList<MMAlert.ItemType> itemsList = new ArrayList<MMAlert.ItemType>();
		ArrayList<Operator> callbackList = new ArrayList<ProcessActivity.Operator>();
		MMAlert.ItemType it = MMAlert.newItemType();
		it.item = "微信好友";
		it.iconId = R.mipmap.share_weixin;
		itemsList.add(it);
		callbackList.add(new Operator() {
			@Override
			public void work() {
				
				try {
					shareToWeixin(display_img);
				} catch (Throwable e) {

				}
				
			}
		});
		
		it = MMAlert.newItemType();
		it.item = "微信朋友圈";
		it.iconId = R.mipmap.share_square;
		itemsList.add(it);
		callbackList.add(new Operator() {
			@Override
			public void work() {
				
				shareToSquare(display_img);
			}
		});
		
		it = MMAlert.newItemType();
		it.item = "保存到相册";
		it.iconId = R.mipmap.edit_save_btn;
		itemsList.add(it);
		callbackList.add(new Operator() {
			@Override
			public void work() {
				
    			// Saves through FileHelper and also inserts the bitmap into the MediaStore, then
    			// asks the media scanner to rescan.
    			FileHelper.saveImageToGallery(ProcessActivity.this, display_img);
    			
    			MediaStore.Images.Media.insertImage(getContentResolver(),
    					display_img, "title", "description");
    			sendBroadcast(new Intent(
    					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
    					Uri.fromFile(new File("/sdcard/Boohee/image.jpg"))));
    			
    			Toast.makeText(ProcessActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
    			
    			// The interstitial ad shows only for users who are not VIP, outside review, when
    			// showChaping allows it.
    			if (!RemoteManager.sharedManager().inReview() && !DataManager.sharedManager().isVip() && DataManager.sharedManager().showChaping())
        			showAD();

			}
		});
		
		MMAlert.ItemType[] items = new MMAlert.ItemType[itemsList.size()];
		itemsList.toArray(items);
		MMAlert.showAlert(this, "分享", MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_ICON, items, null, new MMAlert.OnAlertSelectId() {
			
			@Override
			public void onClick(int whichButton) {
				// Indices past the callback list do nothing.
				if (whichButton < callbackList.size()) {
					callbackList.get(whichButton).work();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Creates the interstitial once and reuses it.
	 */
	private InterstitialAD getIAD() {
        if (this.iad == null) {
        	this.iad = new InterstitialAD(this, UIApplication.GDT_APP_ID, UIApplication.GDT_CHAPING_ID);
        }
        return this.iad;
    }
	/**
	 * The listener is replaced before loadAD so the callback is in place when the ad arrives. The
	 * ad is shown on receipt, and no-ad is ignored.
	 */
	private void showAD() {
        this.getIAD().setADListener(new AbstractInterstitialADListener() {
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
     * Same as showAD, but the received ad is shown as a popup window.
     */
    private void showAsPopup() {
        this.getIAD().setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onADReceive() {
            	iad.showAsPopupWindow();
            }

            @Override
            public void onNoAD(AdError adError) {
            }
        });
        iad.loadAD();
    }

}
