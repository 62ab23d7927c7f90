package com.draranor.audio_video_manager.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Waveform of the audio cutter. It holds one level (peak amplitude) per position and draws them
 * as bars stretched over its width, with the selection between the start and end markers
 * highlighted, the two markers and the playback cursor. Dragging near a marker reports the
 * marker's new position, and a tap elsewhere reports a new cursor position; AudioCutterModule
 * clamps the values and sets them back.
 */
public class WaveformView extends View {

    interface Listener {
        void onMarkerMoved(boolean isStart, int pos);

        void onCursorMoved(int pos);
    }

    private static final int NO_MARKER = 0, START_MARKER = 1, END_MARKER = 2;

    private int[] levels;
    private int maxLevel;
    private int startPos, endPos, playbackPos = -1;
    private int draggedMarker = NO_MARKER;
    private Listener listener;
    private final Paint wavePaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint();
    private final float density;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        wavePaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        selectionPaint.setColor(Color.argb(0x40, 0xFF, 0x98, 0x00));
        markerPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        markerPaint.setStrokeWidth(2 * density);
        cursorPaint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
        cursorPaint.setStrokeWidth(density);
    }

    /**
     * True once the decoded levels are set.
     */
    public boolean isInitialized() {
        return levels != null;
    }

    /**
     * Null clears the waveform.
     */
    void setLevels(int[] levels) {
        this.levels = levels;
        maxLevel = 0;
        if (levels != null) {
            for (int level : levels) {
                maxLevel = Math.max(maxLevel, level);
            }
        }
        invalidate();
    }

    /**
     * The last position: the number of levels.
     */
    int maxPos() {
        return levels == null ? 0 : levels.length;
    }

    void setSelection(int start, int end) {
        startPos = start;
        endPos = end;
        invalidate();
    }

    /**
     * A negative position hides the cursor.
     */
    void setPlayback(int pos) {
        playbackPos = pos;
        invalidate();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    float posToX(int pos) {
        return maxPos() == 0 ? 0 : (float) pos * getWidth() / maxPos();
    }

    int xToPos(float x) {
        if (getWidth() == 0) {
            return 0;
        }
        return Math.max(0, Math.min(maxPos(), Math.round(x * maxPos() / getWidth())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInitialized() || levels.length == 0) {
            return;
        }
        int width = getWidth();
        float middle = getHeight() / 2f;
        canvas.drawRect(posToX(startPos), 0, posToX(endPos), getHeight(), selectionPaint);
        // Each pixel column shows the highest level among the positions it covers.
        for (int x = 0; x < width; x++) {
            int from = (int) ((long) x * levels.length / width);
            int to = Math.max(from + 1, (int) ((long) (x + 1) * levels.length / width));
            int peak = 0;
            for (int i = from; i < to && i < levels.length; i++) {
                peak = Math.max(peak, levels[i]);
            }
            float half = maxLevel == 0 ? 0 : peak * (middle - density) / maxLevel;
            canvas.drawLine(x, middle - half, x, middle + half + 1, wavePaint);
        }
        float handle = 6 * density;
        float startX = posToX(startPos);
        float endX = posToX(endPos);
        canvas.drawLine(startX, 0, startX, getHeight(), markerPaint);
        canvas.drawLine(endX, 0, endX, getHeight(), markerPaint);
        canvas.drawCircle(startX, handle, handle, markerPaint);
        canvas.drawCircle(endX, getHeight() - handle, handle, markerPaint);
        if (playbackPos >= 0) {
            float cursorX = posToX(playbackPos);
            canvas.drawLine(cursorX, 0, cursorX, getHeight(), cursorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isInitialized() || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedMarker = findMarker(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedMarker != NO_MARKER && listener != null) {
                    listener.onMarkerMoved(draggedMarker == START_MARKER, xToPos(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggedMarker == NO_MARKER) {
                    performClick();
                    if (listener != null) {
                        listener.onCursorMoved(xToPos(x));
                    }
                } else if (listener != null) {
                    listener.onMarkerMoved(draggedMarker == START_MARKER, xToPos(x));
                }
                draggedMarker = NO_MARKER;
                return true;
            case MotionEvent.ACTION_CANCEL:
                draggedMarker = NO_MARKER;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The marker within 24dp of x, the nearer one if both are. When both markers sit on the same
     * spot, a touch to the right takes the end marker and one to the left the start marker.
     */
    private int findMarker(float x) {
        float slop = 24 * density;
        float startDistance = Math.abs(x - posToX(startPos));
        float endDistance = Math.abs(x - posToX(endPos));
        if (Math.min(startDistance, endDistance) > slop) {
            return NO_MARKER;
        }
        if (startDistance == endDistance) {
            return x > posToX(endPos) ? END_MARKER : START_MARKER;
        }
        return startDistance < endDistance ? START_MARKER : END_MARKER;
    }
}
