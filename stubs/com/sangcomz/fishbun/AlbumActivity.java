// Part of the FishBun stand-in (the library is served by no package registry here): a plain
// picker that lists the gallery's images by name, lets the user tick up to the max count, and
// returns their Uris as the ArrayList<Uri> extra "intent_path".
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AlbumActivity extends Activity {

    private final ArrayList<Uri> uris = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxCount = getIntent().getIntExtra(FishBun.EXTRA_MAX_COUNT, 9);

        ArrayList<String> names = new ArrayList<>();
        // Unlike the library, whose AlbumActivity lists albums and opens a separate grid of
        // thumbnails to pick from, this stub puts every image under the external images table,
        // newest first, into a single list.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(FishBun.EXTRA_TITLE));
        title.setTextSize(20);
        title.setPadding(24, 24, 24, 24);
        title.setBackgroundColor(getIntent().getIntExtra(FishBun.EXTRA_BAR_COLOR, Color.DKGRAY));
        title.setTextColor(getIntent().getIntExtra(FishBun.EXTRA_TITLE_COLOR, Color.WHITE));

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.getCheckedItemCount() > maxCount) {
                    list.setItemChecked(position, false);
                    Toast.makeText(AlbumActivity.this, "最多选择" + maxCount + "张", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> picked = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < uris.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(uris.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", picked));
                finish();
            }
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(title);
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(done);
        setContentView(content);
    }
}
