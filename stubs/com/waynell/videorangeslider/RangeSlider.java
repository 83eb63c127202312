// Stand-in for com.waynell.videorangeslider.RangeSlider (a range-slider view library that Maven Central doesn't
// serve; the app uses a variant with other member names): a track of tickCount ticks with a left and a right
// thumb that touch drags, a playhead marker, and a listener told about touches, range and playhead changes.
package com.waynell.videorangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSlider extends View {

    /** Range selection modes: the range between the thumbs is kept (111) or cut out (222). */
    private static final int MODE_KEEP = 111;
    private static final int MODE_CUT = 222;

    private static final int DRAG_NONE = 0;
    private static final int DRAG_LEFT = 1;
    private static final int DRAG_RIGHT = 2;
    private static final int DRAG_PLAYHEAD = 3;

    /** Listener of the slider. */
    public interface a {
        /** A touch has ended, or the view has been laid out. */
        void a(RangeSlider rangeSlider);

        /** The user moved the playhead to this tick. */
        void b(int progress);

        /** The user moved a thumb; the range is now left..right (ticks). */
        void c(RangeSlider rangeSlider, int left, int right);

        /** A touch has started. */
        void d(RangeSlider rangeSlider);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private final float touchRadius;
    private final int defaultHeight;

    private a listener;
    private int tickCount = 0;
    private int leftIndex = 0;
    private int rightIndex = 0;
    private int progress = 0;
    private int mode = MODE_KEEP;
    private int dragging = DRAG_NONE;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 12 * density;
        touchRadius = 24 * density;
        defaultHeight = Math.round(48 * density);
        trackPaint.setColor(Color.argb(0x40, 0xff, 0xff, 0xff));
        rangePaint.setColor(Color.argb(0x50, 0xff, 0xc1, 0x07));
        shadePaint.setColor(Color.argb(0x99, 0x00, 0x00, 0x00));
        thumbPaint.setColor(Color.rgb(0xff, 0xc1, 0x07));
        playheadPaint.setColor(Color.WHITE);
        playheadPaint.setStrokeWidth(2 * density);
    }

    public void setRangeChangeListener(a listener) {
        this.listener = listener;
    }

    /** Number of ticks of the track; the range becomes the whole track (0..tickCount). */
    public void setTickCount(int tickCount) {
        this.tickCount = Math.max(0, tickCount);
        leftIndex = 0;
        rightIndex = this.tickCount;
        progress = clamp(progress, 0, this.tickCount);
        invalidate();
    }

    /** Moves both thumbs (ticks); no listener call. */
    public void n(int left, int right) {
        leftIndex = clamp(left, 0, tickCount);
        rightIndex = clamp(right, leftIndex, tickCount);
        invalidate();
    }

    /** Moves the right thumb (ticks); no listener call. */
    public void setRightThumb(int right) {
        rightIndex = clamp(right, leftIndex, tickCount);
        invalidate();
    }

    /** Moves the playhead marker (ticks); no listener call. */
    public void setProgress(int progress) {
        this.progress = clamp(progress, 0, tickCount);
        invalidate();
    }

    /** 111: the range between the thumbs is the part kept; 222: it is the part cut out. */
    public void setRangeSelectionMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && listener != null) {
            listener.a(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float trackLeft = trackLeft();
        float trackRight = trackRight();
        float leftX = indexToX(leftIndex);
        float rightX = indexToX(rightIndex);

        canvas.drawRect(trackLeft, top, trackRight, bottom, trackPaint);
        if (mode == MODE_CUT) {
            canvas.drawRect(leftX, top, rightX, bottom, shadePaint);
        } else {
            canvas.drawRect(trackLeft, top, leftX, bottom, shadePaint);
            canvas.drawRect(rightX, top, trackRight, bottom, shadePaint);
            canvas.drawRect(leftX, top, rightX, bottom, rangePaint);
        }
        canvas.drawRect(leftX - thumbWidth, top, leftX, bottom, thumbPaint);
        canvas.drawRect(rightX, top, rightX + thumbWidth, bottom, thumbPaint);
        float playheadX = indexToX(progress);
        canvas.drawLine(playheadX, top, playheadX, bottom, playheadPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || tickCount <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - (indexToX(leftIndex) - thumbWidth / 2));
                float toRight = Math.abs(x - (indexToX(rightIndex) + thumbWidth / 2));
                if (Math.min(toLeft, toRight) <= touchRadius) {
                    dragging = toLeft <= toRight ? DRAG_LEFT : DRAG_RIGHT;
                } else {
                    dragging = DRAG_PLAYHEAD;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.d(this);
                }
                if (dragging == DRAG_PLAYHEAD) {
                    movePlayhead(x);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == DRAG_LEFT || dragging == DRAG_RIGHT) {
                    moveThumb(x);
                } else if (dragging == DRAG_PLAYHEAD) {
                    movePlayhead(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_NONE) {
                    return false;
                }
                dragging = DRAG_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                if (listener != null) {
                    listener.a(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(float x) {
        int index = xToIndex(dragging == DRAG_LEFT ? x + thumbWidth / 2 : x - thumbWidth / 2);
        int left = leftIndex;
        int right = rightIndex;
        if (dragging == DRAG_LEFT) {
            left = clamp(index, 0, rightIndex);
        } else {
            right = clamp(index, leftIndex, tickCount);
        }
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            if (listener != null) {
                listener.c(this, leftIndex, rightIndex);
            }
        }
    }

    private void movePlayhead(float x) {
        int index = xToIndex(x);
        if (index != progress) {
            progress = index;
            invalidate();
        }
        if (listener != null) {
            listener.b(progress);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbWidth;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbWidth;
    }

    private float indexToX(int index) {
        if (tickCount <= 0) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * index / tickCount;
    }

    private int xToIndex(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0 || tickCount <= 0) {
            return 0;
        }
        return clamp(Math.round((x - trackLeft()) / width * tickCount), 0, tickCount);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
