package com.welbelix.changtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void eachModeOpensWithThePickedPhotos() throws Exception {
        String a = photo("a.png", 300, 200, 0);
        String b = photo("b.png", 300, 200, 500);
        ConcateActivity plain = openMode(R.id.btn_long, a, b);
        ConcateActivity smart = openMode(R.id.btn_smart, a, b);
        TaiciActivity taici = openMode(R.id.btn_taici, a, b);
        for (android.app.Activity mode : new android.app.Activity[]{plain, smart, taici}) {
            RecyclerView rows = mode.findViewById(R.id.recycler_view);
            assertEquals(2, rows.getAdapter().getItemCount());
            assertTrue(rows.getChildCount() > 0);
        }
    }
}
