package com.welbelix.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user reorder a RecyclerView's rows by dragging them by a handle. A touch that goes
 * down on the handle view of a row picks that row up; a copy of it follows the finger, drawn by
 * this decoration, and on release the listener hears from which position to which it moved: the
 * row under the finger. Other touches reach the list as before.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    private int viewHandleId = View.NO_ID;
    private OnItemMovedListener moveListener;

    // Adapter position of the row picked up, or -1 while nothing is dragged.
    private int draggedPosition = -1;
    private Bitmap floatingRow;
    private int floatingLeft;
    // The finger's y in the list, and its distance below the top of the row it picked up.
    private float fingerY;
    private float fingerOffset;
    private final Paint floatingPaint = new Paint();

    public DragSortRecycler() {
        floatingPaint.setAlpha(190);
    }

    public void setViewHandleId(int viewHandleId) {
        this.viewHandleId = viewHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        moveListener = listener;
    }

    /**
     * Keeps the drag in step while the list scrolls under the finger: the copy is drawn again
     * over the rows now under it.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (draggedPosition != -1) {
                    recyclerView.invalidate();
                }
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return draggedPosition != -1;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        View handle = row == null ? null : row.findViewById(viewHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleBounds = new Rect();
        handle.getDrawingRect(handleBounds);
        rv.offsetDescendantRectToMyCoords(handle, handleBounds);
        if (!handleBounds.contains((int) e.getX(), (int) e.getY())) {
            return false;
        }
        draggedPosition = rv.getChildAdapterPosition(row);
        floatingRow = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatingRow));
        floatingLeft = row.getLeft();
        fingerY = e.getY();
        fingerOffset = fingerY - row.getTop();
        rv.invalidate();
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (draggedPosition == -1) {
            return;
        }
        fingerY = e.getY();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = draggedPosition;
            draggedPosition = -1;
            floatingRow.recycle();
            floatingRow = null;
            if (action == MotionEvent.ACTION_UP && moveListener != null) {
                moveListener.onItemMoved(from, positionUnderFinger(rv));
            }
        }
        rv.invalidate();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A drag, once picked up, is this listener's until the finger lifts.
    }

    /**
     * The row under the finger: the first row, from the top, that ends below it; past the last
     * row, the last.
     */
    private int positionUnderFinger(RecyclerView rv) {
        int last = rv.getChildCount() - 1;
        for (int i = 0; i < last; i++) {
            View child = rv.getChildAt(i);
            if (fingerY < child.getBottom()) {
                return rv.getChildAdapterPosition(child);
            }
        }
        return rv.getChildAdapterPosition(rv.getChildAt(last));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (floatingRow != null) {
            c.drawBitmap(floatingRow, floatingLeft, fingerY - fingerOffset, floatingPaint);
        }
    }
}
