// Part of the uCrop stand-in (the library is served by no package registry here). It shows the
// photo scaled to fit; the user drags from one corner of the wanted part to the opposite one, and
// the chosen rectangle is drawn over the photo as a frame. 完成 returns that rectangle in the
// file's pixels, clamped to the image (the whole image when nothing was dragged), as ImageWidth,
// ImageHeight, OffsetX and OffsetY under the com.welbelix.cropimage. prefix.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);

        Bitmap photo;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final CropView image = new CropView(this, photo);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect crop = image.crop();
                setResult(RESULT_OK, new Intent()
                        .putExtra(UCrop.EXTRA_PREFIX + "ImageWidth", crop.width())
                        .putExtra(UCrop.EXTRA_PREFIX + "ImageHeight", crop.height())
                        .putExtra(UCrop.EXTRA_PREFIX + "OffsetX", crop.left)
                        .putExtra(UCrop.EXTRA_PREFIX + "OffsetY", crop.top));
                finish();
            }
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(done);
        setContentView(content);
    }

    /** The photo scaled to fit and centred, with the dragged rectangle drawn over it. */
    static class CropView extends View {
        private final Bitmap photo;
        private final int fileWidth;
        private final int fileHeight;
        private final Paint framePaint = new Paint();
        private float startX;
        private float startY;
        private RectF frame;

        CropView(Context context, Bitmap photo) {
            super(context);
            this.photo = photo;
            // Decoded whole, so the bitmap has the file's size.
            fileWidth = photo.getWidth();
            fileHeight = photo.getHeight();
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            framePaint.setColor(0xff1ca67f);
        }

        /** Where the photo is shown, in view pixels. */
        private RectF shown() {
            float scale = Math.min(getWidth() / (float) fileWidth, getHeight() / (float) fileHeight);
            float left = (getWidth() - fileWidth * scale) / 2;
            float top = (getHeight() - fileHeight * scale) / 2;
            return new RectF(left, top, left + fileWidth * scale, top + fileHeight * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(photo, null, shown(), null);
            if (frame != null) {
                canvas.drawRect(frame, framePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
            }
            frame = new RectF(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                    Math.max(startX, event.getX()), Math.max(startY, event.getY()));
            invalidate();
            return true;
        }

        /** The dragged rectangle in the file's pixels, clamped to the image; else the whole image. */
        Rect crop() {
            Rect whole = new Rect(0, 0, fileWidth, fileHeight);
            if (frame == null) {
                return whole;
            }
            RectF shown = shown();
            float scale = shown.width() / fileWidth;
            Rect crop = new Rect(Math.round((frame.left - shown.left) / scale), Math.round((frame.top - shown.top) / scale),
                    Math.round((frame.right - shown.left) / scale), Math.round((frame.bottom - shown.top) / scale));
            return crop.intersect(whole) && !crop.isEmpty() ? crop : whole;
        }
    }
}
