/*
 * Treats touches on list rows as either a drag or a swipe. A press on a row's visible draggable
 * handle starts a drag, and each move onto another row asks the listener to swap the two and
 * follows the row. Any other press on a row becomes a swipe once the finger moves sideways past
 * the touch slop, sliding the row with the finger. Releasing a swipe wider than a third of the
 * list removes the row through the listener. The listener and a BaseAdapter must be set before any
 * touch arrives.
 */
package com.ericsson.uecontrol.gui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ericsson.uecontrol.R;

/**
 * A ListView whose rows can be moved by dragging their handle (R.id.draggable) and removed by
 * swiping them sideways. The changes are handed to the action listener.
 */
public class DynamicListView extends ListView {

    public interface DynamicListActionListener {
        void swapItems(int from, int to);

        void removeItem(int which);
    }

    private DynamicListActionListener actionListener;
    private int touchSlop;
    private float downX;
    /**
     * Adapter position of the row being dragged or swiped; a drag updates it as the row moves.
     */
    private int touchPosition = INVALID_POSITION;
    private boolean dragging;
    private boolean swiping;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setActionListener(DynamicListActionListener listener) {
        actionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            touchPosition = pointToPosition((int) event.getX(), (int) event.getY());
            // Decided once at the press, so a gesture never switches between dragging and swiping.
            dragging = isOnHandle(touchPosition, event.getX());
            swiping = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                // The dragged row takes the place of the row under the finger
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // e.g. dragging row 2 onto row 3 swaps them and row 3 becomes the dragged
                // position; a gap between rows or the same row swaps nothing.
                if (position != INVALID_POSITION && position != touchPosition) {
                    actionListener.swapItems(touchPosition, position);
                    touchPosition = position;
                    redraw();
                }
                // Consumed so the list doesn't scroll while a row is being dragged.
                return true;
            }
            float deltaX = event.getX() - downX;
            // Once started, a swipe follows every move even back within the slop; a press that hit
            // no row never swipes.
            if (touchPosition != INVALID_POSITION && (swiping || Math.abs(deltaX) > touchSlop)) {
                swiping = true;
                // Only the row's view is shifted; the data stays untouched until release.
                getRow(touchPosition).setTranslationX(deltaX);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                return true;
            }
            if (swiping) {
                swiping = false;
                // The row always snaps back; if it is removed, the redraw below fills its place.
                getRow(touchPosition).setTranslationX(0);
                // A row swiped more than a third of the width is removed
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > getWidth() / 3) {
                    actionListener.removeItem(touchPosition);
                    redraw();
                }
                return true;
            }
            break;
        }
        // Taps and vertical scrolls fall through to ListView's own handling.
        return super.onTouchEvent(event);
    }

    private View getRow(int position) {
        // getChildAt counts only the shown rows, so the adapter position is turned into a child
        // index, e.g. position 7 with first visible 5 gives child 2.
        return getChildAt(position - getFirstVisiblePosition());
    }

    private boolean isOnHandle(int position, float x) {
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getRow(position);
        View handle = row.findViewById(R.id.draggable);
        // The handle's edges are measured from its row, so the row's left edge is added before
        // comparing them with the touch x.
        return handle != null && handle.getVisibility() == View.VISIBLE
                && x >= row.getLeft() + handle.getLeft() && x < row.getLeft() + handle.getRight();
    }

    /**
     * Rebinds the shown rows so that swapped or removed items appear at once.
     */
    private void redraw() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
}
