/*
 * Lets the user pick photos for one of three modes and opens the screen for that mode. Each button
 * opens the FishBun album, which allows up to nine photos and no camera, and tags the request with
 * a code for its mode. That code comes back in onActivityResult, where the picked Uris become file
 * paths and the code chooses TaiciActivity or ConcateActivity.
 */
package com.welbelix.changtu;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.PicassoAdapter;
import com.welbelix.lib.FileHelper;

import java.util.ArrayList;

/**
 * The start: picks photos for one of the three modes and opens it.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PICK_LONG = 1;
    private static final int PICK_SMART = 2;
    private static final int PICK_TAICI = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_long).setOnClickListener(new PickListener(PICK_LONG));
        findViewById(R.id.btn_smart).setOnClickListener(new PickListener(PICK_SMART));
        findViewById(R.id.btn_taici).setOnClickListener(new PickListener(PICK_TAICI));
    }

    /**
     * One listener class serves all three buttons; they differ only in the request code, which the
     * album hands back as requestCode.
     */
    private class PickListener implements View.OnClickListener {
        private final int requestCode;

        PickListener(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(View v) {
            FishBun.with(MainActivity.this).setImageAdapter(new PicassoAdapter())
                    .setActionBarColor(Color.parseColor("#1ca67f"), Color.parseColor("#1ca67f"), false)
                    .setMaxCount(9)
                    .setCamera(false)
                    .setAllViewTitle("所有照片")
                    .setRequestCode(requestCode)
                    .setActionBarTitleColor(Color.parseColor("#ffffff"))
                    .startAlbum();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled album returns here before data is read, so nothing is started.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The album returns the chosen photos as Uris under the extra "intent_path".
        ArrayList<Uri> pathList = data.getParcelableArrayListExtra("intent_path");
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : pathList) {
            // getRealFilePath gives null for a Uri it cannot resolve; that null goes into paths,
            // so there is still one entry per picked photo, in the picker's order.
            paths.add(FileHelper.getRealFilePath(this, uri));
        }
        if (requestCode == PICK_TAICI) {
            TaiciActivity.startContent(this, paths);
        } else {
            // Any code other than PICK_TAICI reaches this line, and only PICK_SMART turns on the
            // smart flag: PICK_LONG (1) opens ConcateActivity with false.
            ConcateActivity.startContent(this, paths, requestCode == PICK_SMART);
        }
    }
}
