package com.welbelix.lib;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The undo history of an image being edited: copies of each step, and the one shown now.
 */
public class ImageHistoryManager {

    private static final ImageHistoryManager manager = new ImageHistoryManager();

    private final ArrayList<Bitmap> steps = new ArrayList<>();
    private int current = -1;
    private int undoTimes = 0;

    public static ImageHistoryManager sharedManager() {
        return manager;
    }

    public synchronized void clear() {
        for (Bitmap step : steps) {
            step.recycle();
        }
        steps.clear();
        current = -1;
        undoTimes = 0;
    }

    /**
     * Keeps a copy of bitmap as the step after the current one; the steps that redo would have
     * brought back are dropped.
     */
    public synchronized void addStep(Bitmap bitmap) {
        while (steps.size() > current + 1) {
            steps.remove(steps.size() - 1).recycle();
        }
        steps.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        current = steps.size() - 1;
    }

    public synchronized boolean canUndo() {
        return current > 0;
    }

    public synchronized boolean canRedo() {
        return current < steps.size() - 1;
    }

    /**
     * Steps back; returns an editable copy of that step in place of shown, which is recycled.
     */
    public synchronized Bitmap undo(Bitmap shown) {
        undoTimes++;
        return show(current - 1, shown);
    }

    public synchronized Bitmap redo(Bitmap shown) {
        return show(current + 1, shown);
    }

    public synchronized int undoTimes() {
        return undoTimes;
    }

    private Bitmap show(int step, Bitmap shown) {
        current = step;
        shown.recycle();
        return steps.get(step).copy(Bitmap.Config.ARGB_8888, true);
    }
}
