package com.welbelix.changtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void eachModeOpensWithThePickedPhotos() throws Exception {
        String a = photo("a.png", 300, 200, 0);
        String b = photo("b.png", 300, 200, 500);
        for (int mode : new int[]{R.id.btn_long, R.id.btn_smart, R.id.btn_taici}) {
            Activity opened = openMode(mode, a, b);
            assertEquals(mode == R.id.btn_taici ? TaiciActivity.class : ConcateActivity.class, opened.getClass());
            assertEquals(2, rows(opened).getAdapter().getItemCount());
            assertEquals(2, rows(opened).getChildCount());
        }
    }

    @Test
    public void backFinishesEachScreen() throws Exception {
        String a = photo("a.png", 300, 200, 0);
        for (int mode : new int[]{R.id.btn_long, R.id.btn_taici}) {
            Activity opened = openMode(mode, a);
            click(opened, R.id.btn_back);
            assertTrue(opened.isFinishing());
        }
        for (Class<?> screen : new Class<?>[]{MainActivity.class, PurchaseActivity.class}) {
            Activity opened = start(new Intent(context(), screen));
            opened.onBackPressed();
            assertTrue(opened.isFinishing());
        }
    }
}
