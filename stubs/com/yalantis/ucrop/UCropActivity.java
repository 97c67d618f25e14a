// Part of the uCrop stand-in (the library is served by no package registry here). It has no crop
// frame to drag: it shows the photo, and 完成 returns the whole image, in the file's pixels, as the
// crop: ImageWidth, ImageHeight, OffsetX and OffsetY under the com.welbelix.cropimage. prefix.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);

        ImageView image = new ImageView(this);
        image.setImageURI(input);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(input)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                } catch (IOException e) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                setResult(RESULT_OK, new Intent()
                        .putExtra(UCrop.EXTRA_PREFIX + "ImageWidth", bounds.outWidth)
                        .putExtra(UCrop.EXTRA_PREFIX + "ImageHeight", bounds.outHeight)
                        .putExtra(UCrop.EXTRA_PREFIX + "OffsetX", 0)
                        .putExtra(UCrop.EXTRA_PREFIX + "OffsetY", 0));
                finish();
            }
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(done);
        setContentView(content);
    }
}
