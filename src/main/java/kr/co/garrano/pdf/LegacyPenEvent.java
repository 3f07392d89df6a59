/*
 * Translates the pen actions 211 to 214 from a single stylus or eraser pointer into an equivalent
 * standard MotionEvent, and returns null for every other event.
 */
package kr.co.garrano.pdf;

import android.view.MotionEvent;

/**
 * Converts single-pointer stylus or eraser pen actions (211 to 214) on legacy devices into
 * standard down, up, move and cancel events.
 */
final class LegacyPenEvent {
    private static final int ACTION_PEN_DOWN = 211;
    private static final int ACTION_PEN_UP = 212;
    private static final int ACTION_PEN_MOVE = 213;
    private static final int ACTION_PEN_CANCEL = 214;

    private LegacyPenEvent() {
    }

    /**
     * Null means no translation applies: legacy is false, the action is outside 211 to 214, the
     * pointer count is not one, or the tool is neither stylus nor eraser.
     */
    static MotionEvent normalized(boolean legacy, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        if (!legacy
                || actionMasked < ACTION_PEN_DOWN
                || actionMasked > ACTION_PEN_CANCEL
                || event.getPointerCount() != 1) {
            return null;
        }
        int toolType = event.getToolType(0);
        if (toolType != MotionEvent.TOOL_TYPE_STYLUS
                && toolType != MotionEvent.TOOL_TYPE_ERASER) {
            return null;
        }
        int action;
        if (actionMasked == ACTION_PEN_DOWN) action = MotionEvent.ACTION_DOWN;
        else if (actionMasked == ACTION_PEN_UP) action = MotionEvent.ACTION_UP;
        else if (actionMasked == ACTION_PEN_MOVE) action = MotionEvent.ACTION_MOVE;
        else action = MotionEvent.ACTION_CANCEL;

        // Copying leaves the caller's original event with its action unchanged; the copy is a
        // newly obtained event that the caller should recycle.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        return copy;
    }
}
