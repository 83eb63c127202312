package com.velritro.waves.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import app.audio.waveform.R
import app.audio.callbacks.ResultListener
import app.audio.callbacks.PositionListener
import app.audio.waveform.DensityUtils
import app.audio.waveform.WaveformExtractor
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import linc.com.amplituda.AmplitudaProgressListener
import linc.com.amplituda.ProgressOperation

class Waves @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class MODE { MODE_TRIM, MODE_CUT }
    enum class Gravity { TOP, CENTER, BOTTOM }

    private val wavePaint = Paint().apply { isAntiAlias = true }
    private val thumbPaint = Paint().apply { isAntiAlias = true }
    private val playheadPaint = Paint().apply { isAntiAlias = true }

    private val barRect = RectF()
    private val startBallRect = RectF()
    private val endBallRect = RectF()
    private val startHandleRect = RectF()
    private val endHandleRect = RectF()

    /**
     * The selection mode (default: [MODE.MODE_TRIM]).
     *
     * - [MODE.MODE_TRIM] allows you to keep only a selected part of the audio.
     * For example, if the user selects from 2 to 5 seconds, everything outside that range is removed.
     *
     * - [MODE.MODE_CUT] lets you remove a specific section of the audio.
     * For instance, if the user selects from 2 to 5 seconds, that part is deleted,
     * and the remaining parts before and after the selection are joined together.
     */
    var mode : MODE = MODE.MODE_TRIM
        set(value) {
            field = value
            invalidate()
        }

    private val bmStartThumb: Bitmap by lazy {
        startThumbDrawable.toBitmap()
    }

    private val bmEndThumb: Bitmap by lazy {
        endThumbDrawable.toBitmap()
    }


    private var selectedColor = Color.BLUE
    private var thumbWidth = DensityUtils.dpToPx(context, 32)
    private var thumbHeight = DensityUtils.dpToPx(context, 32)
    private var handleWidth = DensityUtils.dpToPx(context, 4)
    private var playheadColor = Color.YELLOW
    private var playheadWidth = DensityUtils.dpToPx(context, 2)
    private var barColor = Color.GRAY
    private var barColorAlt = Color.RED
    private var barRadius = DensityUtils.dpToPx(context, 2)
    private var gravity = Gravity.CENTER
    private var minBarHeight = DensityUtils.dpToPx(context, 1)
    private var barWidth = DensityUtils.dpToPx(context, 1)
    private var maxAmplitude = DensityUtils.dpToPx(context, 2)
    private var selectionStart = 0
    private var selectionEnd = 0
    private var samples: IntArray? = null
    private var processedSamples = ArrayList<ArrayList<Float>>()
    private var viewWidth = 0
    private var viewHeight = 0
    private var sampleLevel = 0
    private var samplesPerView = 0
    private var viewOffset = 0
    private var deltaItem = 0
    private var initiated = false
    private var maxZoomLevel = 6
    private var minZoomLevel = 1
    var seekbarListener: PositionListener? = null
    private lateinit var startThumbDrawable : Drawable
    private lateinit var endThumbDrawable : Drawable
    private var handleOffset = 0f

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.Waves)
        a.getString(R.styleable.Waves_wave_gravity)?.let {
            // The attribute is a string index into Gravity: "0" TOP, "1" CENTER, "2" BOTTOM; any
            // other value throws.
            gravity = Gravity.values()[it.toInt()]
        }
        minZoomLevel = a.getInteger(R.styleable.Waves_wave_min_zoom_level, minZoomLevel)
        maxZoomLevel = a.getInteger(R.styleable.Waves_wave_max_zoom_level, maxZoomLevel)
        // The view has no size yet, so samplesPerView is computed again in onSizeChanged.
        setWaveWidth(a.getDimension(R.styleable.Waves_wave_width, barWidth))
        minBarHeight = a.getDimension(R.styleable.Waves_wave_min_height, minBarHeight)
        barRadius = a.getDimension(R.styleable.Waves_wave_corner_radius, barRadius)
        barColor = a.getColor(R.styleable.Waves_wave_color, barColor)
        barColorAlt = a.getColor(R.styleable.Waves_wave_cut_color, barColorAlt)
        handleWidth = a.getDimension(R.styleable.Waves_wave_handle_width, handleWidth)
        selectedColor = a.getColor(R.styleable.Waves_wave_selection_color, selectedColor)
        thumbWidth = a.getDimension(R.styleable.Waves_wave_thumb_width, thumbWidth)
        thumbHeight = a.getDimension(R.styleable.Waves_wave_height, thumbHeight)


        val startThumbRef = a.getDrawable(R.styleable.Waves_wave_start_thumb)
        val endThumbRef = a.getDrawable(R.styleable.Waves_wave_end_thumb)
        // Both thumb drawables must be set in XML; otherwise the lateinit field stays unset and
        // the first thumb draw throws.
        if (startThumbRef!=null) {
            startThumbDrawable = startThumbRef
        }
        if (endThumbRef!=null) {
            endThumbDrawable = endThumbRef
        }

        a.recycle()

        // Centres a thumb over its handle; example: a 4px handle and 32px thumb give -14px.
        // Computed after the attributes are read so custom sizes apply.
        handleOffset = handleWidth / 2 - thumbWidth /2
    }

    private val handler : Handler = Handler(Looper.getMainLooper())
    var duration = 0L
    var waveListener: ResultListener? = null
    private var isDraggingStart = false
    private var isDraggingEnd = false
    private var downX = 0f
    private var playheadX = 0f
    private var currentHeight = 0f
    private var barX = 0f
    private var barTop = 0f
    private var touchX = 0f
    private var cancelled = false;
    private val waveProgressListener = object : AmplitudaProgressListener {
        override fun onProgress(operation: ProgressOperation?, progress: Int) {
            // The context must be an Activity or the cast throws. Progress is dropped once
            // cancelled, finishing, destroyed or interrupted; Thread.interrupted() also clears the
            // interrupt flag. Posting runs the listener on the main thread.
            if (!cancelled && !(context as Activity).isFinishing && !(context as Activity).isDestroyed && !Thread.interrupted()) {
                handler.post {
                    waveListener?.onProgress3(progress)
                }
            }
        }
    }

    /**
     * Indicates whether the view has a valid sample loaded.
     *
     * @return `true` if a sample is loaded and the view is initialized; `false` otherwise.
     */
    fun isInitiated(): Boolean {
        return initiated
    }

    fun setInitiated(initiated: Boolean) {
        this.initiated = initiated
    }

    /**
     * Moves the playhead (seek position) to a specific time and redraws the view.
     *
     * - The view will be invalidated to reflect the new position of the playhead on the screen.
     *
     * - Used when seeking to a specific time in the audio.
     *
     * @param time The time (in milliseconds) where the playhead will be moved.
     */
    fun seekPlayhead(time: Long) {
        val halfViewWidth = width/2
        val x = timeToPixel(time)
        // The playhead is left in place only when the target is within 2dp of it and it is within
        // 2dp of the centre; any larger gap moves it.
        if (abs(x - playheadX) > DensityUtils.dpToPx(context, 2) || abs(halfViewWidth- playheadX) > DensityUtils.dpToPx(context, 2))
            playheadX = x
        // Scrolls by the bar distance that centres the target bar; example: bar 250, 100 bars per
        // view, offset 150 scroll 50 bars.
        scrollAndRedraw((timeToBarIndex(time) - (samplesPerView / 2) - viewOffset) * barWidth)

        invalidate()
    }

    /**
     * Returns the end time of the selected range in milliseconds.
     *
     * - The returned value indicates the position of the end of the user's selection within the audio duration.
     *
     * @return The end time of the selected range in milliseconds.
     */
    fun getSelectionEndTime(): Long {
        return barToTime(selectionEnd)
    }

    /**
     * Returns the start time of the selected range in milliseconds.
     *
     * - The returned value indicates the position of the beginning of the user's selection within the audio duration.
     *
     * @return The start time of the selected range in milliseconds.
     */
    fun getSelectionStartTime(): Long {
        return barToTime(selectionStart)
    }

    /**
     * Updates the playhead (seek position) to a specific time and triggers a redraw.
     *
     * - The playhead is recalculated based on the provided time, and the view is invalidated to reflect the change.
     *
     * - It sets the playhead position but does not scroll the view.
     * Use [seekPlayhead(time: Long)] if you want to scroll as well.
     *
     * @param time The time (in milliseconds) where the playhead will be updated.
     */
    fun setPlayheadTime(time: Long) {
        playheadX = timeToPixel(time)
        invalidate()
    }

    /**
     * Sets the start time of the user's selection and updates the view.
     *
     * - The selection start is calculated based on the provided time, and the view is invalidated to reflect the change.
     *
     * @param time The start time of the selection in milliseconds.
     */
    fun setSelectionStart(time: Long) {
        selectionStart = timeToBarIndex(time)
        updateStartHandle()
        invalidate()
    }

    /**
     * Sets the end time of the user's selection and updates the view.
     *
     * - The selection end is calculated based on the provided time, and the view is invalidated to reflect the change.
     *
     * @param time The end time of the selection in milliseconds.
     */
    fun setSelectionEnd(time: Long) {
        selectionEnd = timeToBarIndex(time)
        updateEndHandle()
        invalidate()
    }

    /**
     * Increases the zoom level of the wave display.
     *
     * - If the new zoom level has available samples, it adjusts the view to display more samples
     * at a higher zoom level (up to the maximum level).
     *
     * @return `true` if the zoom level was successfully increased;
     * `false` if the zoom level is at the maximum level or there are not enough samples.
     */
    fun zoomIn(): Boolean {
        if (sampleLevel < maxZoomLevel && hasSamplesForLevel(sampleLevel + 1)) {
            // Places the playhead left of the visible area until the next setPlayheadTime or
            // seekPlayhead.
            playheadX = -(barWidth * processedSamples[sampleLevel + 1].size)
            // Bar i maps to bars 2i and 2i+1 one level deeper, so the start takes the left child
            // and the end the right child and the same audio stays selected. Example: 3..7 becomes
            // 6..15.
            selectionStart *= 2

            selectionEnd = selectionEnd * 2 + 1

            setZoomLevel(sampleLevel + 1)
            return true
        }
        return false
    }

    /**
     * Decreases the zoom level of the wave display.
     *
     * - If the zoom level is above the minimum, it adjusts the view
     * to display a larger portion of the loaded samples (down to the minimum level).
     *
     * @return `true` if the zoom level was successfully decreased;
     * `false` if the zoom level is at the minimum level.
     */
    fun zoomOut(): Boolean {
        if (sampleLevel > minZoomLevel) {
            playheadX = -(barWidth * processedSamples[sampleLevel - 1].size)
            // Integer halving maps each bar back to its parent; example: 6..15 becomes 3..7.
            selectionStart /= 2
            selectionEnd /= 2
            setZoomLevel(sampleLevel - 1)
            return true
        }
        return false
    }

    /**
     * Cancels the ongoing wave sample processing.
     *
     * - This method sets the `cancelled` flag to `true`
     * and calls [WaveformExtractor.cancelProcessing] to stop any ongoing processing.
     *
     * - This is useful for stopping long-running processing tasks,
     * such as extracting samples from an audio file.
     */
    fun cancel() {
        // The flag also discards a result that still arrives after cancelling.
        cancelled = true
        WaveformExtractor.cancelProcessing()
    }

    /**
     * Handles the drawing of the wave and associated UI elements on the canvas.
     *
     * - The method first checks if the processed samples are available for the current zoom level.
     *
     * - If valid samples exist, it proceeds to draw the wave bars, selection handles,
     * playhead, and thumbs at the correct positions based on the current scroll offset
     * and amplitude values.
     *
     * - The wave bars' heights are calculated based on the sample amplitude, and the selection area
     * is visually indicated by changing the color of the bars accordingly.
     *
     * - The playhead and thumbs are drawn at the appropriate positions to indicate
     * the user's current selection.
     *
     * @param canvas The [Canvas] object used for drawing the wave and UI elements.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val sampleSize = processedSamples.size
        // Nothing is drawn until samples for this level exist.
        if (sampleSize <= sampleLevel)
            return
        val samples = processedSamples[sampleLevel]
        if (samples.isEmpty())
            return

        canvas.apply {
            // Bars, handles and thumbs are all clipped to the padded area.
            clipRect(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom)
            barX = paddingLeft.toFloat()
            for (i in viewOffset until (viewOffset + samplesPerView)) {

                currentHeight = if (i in samples.indices) {
                    // The tallest bar at this level fills the available height; indices past the
                    // data get height 0, which the next check raises to minBarHeight.
                    getAvailableHeight() * (samples[i] / maxAmplitude)
                } else {
                    0f
                }

                // The minBarHeight floor keeps silent and empty bars visible.
                if (currentHeight < minBarHeight) currentHeight = minBarHeight
                barTop = when (gravity) {
                    Gravity.TOP -> paddingTop.toFloat()
                    Gravity.CENTER -> paddingTop + getAvailableHeight() / 2f - currentHeight / 2f
                    Gravity.BOTTOM -> viewHeight - paddingBottom - currentHeight
                }

                val barBottom = barTop + currentHeight
                barRect.set(barX, barTop, barX + barWidth, barBottom)

                val isInSelection = i in selectionStart..selectionEnd
                // In trim mode the selected bars use barColorAlt and the rest barColor; in cut
                // mode it is the reverse.
                wavePaint.color = if ((isInSelection && mode != MODE.MODE_TRIM) || (!isInSelection && mode == MODE.MODE_TRIM))
                    barColor else barColorAlt

                drawRoundRect(barRect, barRadius, barRadius, wavePaint)
                barX = barRect.right
            }

            playheadPaint.color = playheadColor
            playheadPaint.strokeWidth = playheadWidth
            drawLine(playheadX, paddingTop.toFloat(), playheadX, paddingTop + getAvailableHeight().toFloat(), playheadPaint)


            thumbPaint.color = selectedColor

            canvas.drawRect(startHandleRect, thumbPaint)
            canvas.drawRect(endHandleRect, thumbPaint)

            if (mode == MODE.MODE_TRIM) {
                canvas.drawBitmap(bmStartThumb, null, startBallRect, thumbPaint)
                canvas.drawBitmap(bmEndThumb, null, endBallRect, thumbPaint)
            } else {
                // Cut mode swaps the two thumb bitmaps.
                canvas.drawBitmap(bmEndThumb, null, startBallRect, thumbPaint)
                canvas.drawBitmap(bmStartThumb, null, endBallRect, thumbPaint)
            }
        }
    }

    private fun getAvailableHeight() = viewHeight - paddingTop - paddingBottom
    private fun getAvailableWidth() = viewWidth - paddingLeft - paddingRight

    /**
     * Handles the size change event of the view.
     *
     * - This method is called when the size of the view changes.
     *
     * - It updates the dimensions of the start and end thumb rectangles,
     * as well as the start and end handle rectangles,
     * based on the current view size and paddings.
     *
     * @param w The current width of the view.
     * @param h The current height of the view.
     * @param oldw The previous width of the view.
     * @param oldh The previous height of the view.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h

        // Whole bars only; example: 301px at 3px per bar gives 100 bars and 1px stays empty.
        samplesPerView = (getAvailableWidth() / barWidth).toInt()

        startBallRect.set(paddingStart.toFloat(), paddingTop.toFloat(), paddingStart + handleWidth, paddingTop + thumbHeight)
        // The start thumb sits at the top and the end thumb at the bottom.
        endBallRect.set(viewWidth - paddingEnd - handleWidth, viewHeight - paddingBottom - thumbHeight, (viewWidth-paddingEnd).toFloat(), (viewHeight - paddingBottom).toFloat())

        // Handles start with zero width at the padding edges until the first zoom level positions
        // them.
        startHandleRect.set(paddingStart.toFloat() , paddingTop.toFloat(), paddingStart.toFloat(), (viewHeight - paddingBottom).toFloat())
        endHandleRect.set((viewWidth-paddingEnd).toFloat(), paddingTop.toFloat(), (viewWidth-paddingEnd).toFloat(), (viewHeight - paddingBottom).toFloat())
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Handles touch interactions with the view.
     *
     * - This method processes different types of touch events, allowing the user
     * to interact with the view's various elements, such as scrolling or dragging.
     *
     * - It provides functionality to determine whether to scroll or drag specific
     * elements (like start or end points) based on the touch position.
     *
     * - It also updates the position of selection handles and triggers appropriate
     * actions (e.g., click events, seeks, or position updates).
     *
     * @param event The [MotionEvent] containing information about the touch event.
     *
     * @return `true` if the touch event was handled; `false` if the view is disabled or not initiated.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled || !initiated) {
            return false
        }

        // Keeps a parent from intercepting, so horizontal drags stay with this view.
        parent.requestDisallowInterceptTouchEvent(true)

        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                touchX = event.x
                // The upper half prefers the start thumb and the lower half the end thumb, which
                // decides the pick when both thumbs overlap the touch.
                if (event.y <= paddingTop + getAvailableHeight() / 2f)
                    startDragPreferStart()
                else
                    startDragPreferEnd()
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // Acts only in whole bars, truncated toward zero; touchX then resets to the
                // current x, so the fractional remainder is dropped. Example: bar width 3 and a
                // 7px move give delta 2.
                if (abs(touchX - event.x) >= barWidth) {
                    val deltaX = event.x - touchX
                    val delta = (deltaX / barWidth).toInt()

                    when {
                        isDraggingStart -> {
                            // Capped at the selection width so the start handle cannot pass the
                            // end.
                            val sampleDelta = delta.coerceAtMost(selectionEnd - selectionStart).toFloat()
                            val movement = sampleDelta * barWidth
                            if(canMoveSelection(movement)){
                                moveSelectionHandle(startHandleRect, movement)
                            }
                        }
                        isDraggingEnd -> {
                            // selectionStart - selectionEnd is zero or negative; this floor keeps
                            // the end from passing the start.
                            val oldStart = (selectionStart - selectionEnd).toFloat()
                            val sampleDelta = delta.coerceAtLeast(oldStart.toInt())
                            val movement = sampleDelta * barWidth
                            if(canMoveSelection(movement)){
                                moveSelectionHandle(endHandleRect, movement)
                            }
                        }
                        else -> {
                            val samplesInView = samplesPerView
                            val totalSamples = processedSamples[sampleLevel].size
                            // Dragging right may scroll back at most viewOffset bars; dragging
                            // left at most the bars remaining after the visible page, stored as a
                            // negative count.
                            val maxLeftDelta = viewOffset
                            val maxRightDelta = (totalSamples - samplesInView - viewOffset) * -1

                            var scrollDelta = if (event.x < touchX)
                                delta.coerceAtLeast(maxRightDelta)
                            else
                                delta.coerceAtMost(maxLeftDelta)

                            // Dragging the finger right shows earlier audio, which means a smaller
                            // viewOffset.
                            scrollDelta *= -1

                            scrollBy(scrollDelta * barWidth)
                        }
                    }
                    touchX = event.x
                }
                true
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Lifting at exactly the down x counts as a tap and seeks to the bar under the
                // finger.
                if (downX == event.x) {
                    seekbarListener?.onDurationChanged(barToTime(viewOffset + ((downX - paddingLeft) / barWidth).toInt()))
                }
                if (isDraggingStart) {
                    seekbarListener?.onBufferChanged(getSelectionStartTime())
                    isDraggingStart = false
                }
                if (isDraggingEnd) {
                    seekbarListener?.onPlaybackTick(getSelectionEndTime())
                    isDraggingEnd = false
                }
                true
            }

            else -> {
                true
            }
        }
    }

    /**
     * Determines whether the selection can be moved by a given delta.
     *
     * - This method checks if the start or end of the selection can be moved
     * by the specified delta (`dx`) without violating any constraints,
     * such as the minimum duration of the selection.
     *
     * - The method ensures that the selection does not go out of bounds
     * or become smaller than 500 milliseconds, depending on the selection mode.
     *
     * @param dx The change in position (in pixels) to be applied to the selection.
     *
     * @return `true` if the selection can be moved by the specified delta, `false` otherwise.
     */
    private fun canMoveSelection(dx: Float) : Boolean {
        if(isDraggingStart){
            // The start handle stays right of the start padding and at least one bar before the
            // end handle's right edge.
            if(startHandleRect.left + dx < paddingStart){
                return false;
            }

            if(startHandleRect.left + dx + barWidth > endHandleRect.right){
                return false
            }
            // Pixel span to time; example: 50 bars at 300 ms per bar gives 15000 ms.
            val durationTime = ((endHandleRect.right - (startHandleRect.left+dx)) / barWidth) * durationPerBar

            // check if the new time is less than 500ms and trim mode
            if (durationTime < 500f && mode == MODE.MODE_TRIM) {
                return false;
            } else if( duration - durationTime < 500 && mode == MODE.MODE_CUT){
                return false;
            }

            return true;

        }else if(isDraggingEnd){
            // The end handle stays left of the end padding and at least one bar after the start
            // handle's left edge.
            if(endHandleRect.right + dx > (viewWidth - paddingEnd).toFloat()){
                return false;
            }

            if(endHandleRect.right + dx - barWidth < startHandleRect.left){
                return false;
            }

            val durationTime = ((endHandleRect.right + dx - startHandleRect.left) / barWidth) * durationPerBar

            // Trim mode keeps at least 500 ms selected; cut mode leaves at least 500 ms of audio
            // outside the selection.
            if (durationTime < 500f && mode == MODE.MODE_TRIM) {
                return false;
            } else if( duration - durationTime < 500 && mode == MODE.MODE_CUT){
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Bar count at a zoom level: samplesPerView at level 1, doubling with each level.
     */
    private fun samplePixelsAt(level: Int) = samplesPerView * (1 shl (level - 1))

    /**
     * A level is reachable only with at least one raw sample per bar. Example: 100 bars per view
     * and 600 samples allow level 3 (400 bars) but not level 4 (800).
     */
    private fun hasSamplesForLevel(level: Int) = getSampleSize() >= samplePixelsAt(level)

    // Converts a bar index at the current zoom level to a time in milliseconds
    private fun barToTime(index: Int) : Long {
        return (durationPerBar * index).toLong()
    }

    private val durationPerBar : Float
        get() = duration.toFloat()/ processedSamples[sampleLevel].size

    private fun scrollBy(dX: Float) {
        scrollByPixels(dX)
        // The playhead moves opposite to the scroll so it stays on the same audio.
        playheadX -= dX
        invalidate()
    }

    private fun moveSelectionHandle(handle: RectF, dX: Float) {
        handle.left += dX
        handle.right += dX
        if (handle == startHandleRect) {
            // The start rounds down and the end rounds up whenever dX is not a whole number of
            // bars.
            selectionStart = floor(selectionStart + dX / barWidth).toInt()
            startBallRect.left = startHandleRect.left + handleOffset
            startBallRect.right = startBallRect.left + thumbWidth
        } else if (handle == endHandleRect) {
            selectionEnd  = ceil(selectionEnd + dX / barWidth).toInt()
            endBallRect.left = endHandleRect.left + handleOffset
            endBallRect.right = endBallRect.left + thumbWidth
        }

        invalidate()

        // Only the start drag reports the start; every other case reports the end.
        if(isDraggingStart){
            seekbarListener?.onPositionUpdate(getSelectionStartTime())
        } else {
            seekbarListener?.onTimeChanged(getSelectionEndTime())
        }
    }

    private fun timeToPixel(time: Long) : Float{
        if(processedSamples.isEmpty())
            return 0f
        // The result is relative to the first visible bar and excludes paddingLeft. Example: 200
        // bars of 3px, 60000 ms and time 30000 give 300px, minus 50 scrolled bars (150px) = 150.
        val totalWidthPx = barWidth * processedSamples[sampleLevel].size
        val totalPx = (totalWidthPx / duration) * time
        return ((totalPx - barWidth * viewOffset))
    }

    private fun timeToBarIndex(time: Long): Int {
        val index = (time.toFloat() / duration * processedSamples[sampleLevel].size).toInt()
        // Clamped to 0..size-1, so time == duration maps to the last bar. Example: 200 bars, 60000
        // ms, time 15000 gives bar 50.
        val clampedIndex = index.coerceAtMost(processedSamples[sampleLevel].size - 1).coerceAtLeast(0)
        return clampedIndex
    }

    /**
     * Keeps the centre bar fixed across one zoom step. Zooming in, centre c = viewOffset +
     * samplesPerView/2 becomes 2c, so the left edge is 2*viewOffset + samplesPerView/2; zooming
     * out it becomes c/2, giving (viewOffset - samplesPerView/2)/2. Example with 100 bars per
     * view: offset 50 (centre 100) becomes 150 (centre 200). An oldLevel of 0 leaves the offset
     * alone.
     */
    private fun adjustScrollForZoom(oldLevel: Int, newLevel: Int) {
        if (oldLevel != 0 && newLevel < oldLevel) {
            viewOffset = ((viewOffset - samplesPerView / 2) / 2)
        } else if (oldLevel != 0 && newLevel > oldLevel) {
            viewOffset = viewOffset * 2 + samplesPerView / 2
        } else {
            return
        }
        // Keeps the offset between bar 0 and the last full page.
        viewOffset = viewOffset.coerceAtMost(processedSamples[newLevel].size -samplesPerView)
        viewOffset = viewOffset.coerceAtLeast(0)
    }

    private fun startDragPreferEnd() {
        if (touchX >= endBallRect.left && touchX <= endBallRect.right) {
            isDraggingEnd = true
            /**
             * Sends end position to listener
             */
            seekbarListener?.onSeekEnd(getSelectionEndTime())

        } else if (touchX >= startBallRect.left && touchX <= startBallRect.right) {
            isDraggingStart = true
            /**
             * Sends start position to listener
             */
            seekbarListener?.onSeekStart(getSelectionStartTime())
        }
    }

    private fun startDragPreferStart() {
        if (touchX >= startBallRect.left && touchX <= startBallRect.right) {
            isDraggingStart = true
            /**
             * Sends start position to listener
             */
            seekbarListener?.onSeekStart(getSelectionStartTime())

        } else if (touchX >= endBallRect.left && touchX <= endBallRect.right) {
            isDraggingEnd = true
            /**
             * Sends end position to listener
             */
            seekbarListener?.onSeekEnd(getSelectionEndTime())
        }
    }

    private fun updateMaxAmplitude(){
        // Falls back to 1 when the level has no bars or only zero bars.
        maxAmplitude = processedSamples[sampleLevel].maxOrNull()?.takeIf { it > 0f } ?: 1f
    }

    private fun updateHandlePositions() {
        // The start handle's left edge sits on the left edge of bar selectionStart.
        startHandleRect.left = paddingStart + ((selectionStart - viewOffset) * barWidth)
        startHandleRect.right = paddingStart + ((selectionStart - viewOffset) * barWidth) + handleWidth

        // The end handle's right edge sits on the right edge of bar selectionEnd; when that is the
        // last visible bar (viewOffset + samplesPerView - 1) it lands at viewWidth - paddingEnd.
        endHandleRect.left = viewWidth - paddingEnd - handleWidth + ((selectionEnd - viewOffset - samplesPerView + 1) * barWidth)
        endHandleRect.right = viewWidth - paddingEnd + ((selectionEnd - viewOffset - samplesPerView + 1) * barWidth)

    }

    private fun updateHandlePaths() {
        startBallRect.left = startHandleRect.left + handleOffset
        startBallRect.right = startBallRect.left + thumbWidth

        endBallRect.left = endHandleRect.left + handleOffset
        endBallRect.right = endBallRect.left + thumbWidth
    }

    private fun updateStartHandle() {
        startHandleRect.left = paddingStart + ((selectionStart - viewOffset) * barWidth)
        startHandleRect.right = paddingStart + ((selectionStart - viewOffset) * barWidth) + handleWidth
        startBallRect.left = startHandleRect.left + handleOffset
        startBallRect.right = startBallRect.left + thumbWidth
    }

    private fun updateEndHandle() {
        endHandleRect.left = viewWidth - paddingEnd - handleWidth + ((selectionEnd - viewOffset - samplesPerView + 1) * barWidth)
        endHandleRect.right = viewWidth - paddingEnd + ((selectionEnd - viewOffset - samplesPerView + 1) * barWidth)
        endBallRect.left = endHandleRect.left + handleOffset
        endBallRect.right = endBallRect.left + thumbWidth
    }

    private fun resetSelection() {
        // Needs the minZoomLevel level to exist; selects every bar there and scrolls to the start.
        if(processedSamples.size> this.minZoomLevel){
            this.selectionStart = 0
            this.selectionEnd = processedSamples[minZoomLevel].size -1
            this.viewOffset = 0

            // initiated becomes true only after the zoom is applied, so touches are ignored until
            // then.
            handler.post {
                this.applyZoomLevel()

                this.initiated = true
                waveListener?.onCancelled()
            }
        }
    }

    private fun applyZoomLevel() {
        this.setZoomLevel(this.minZoomLevel)
    }

    private fun isOnMainThread() = Looper.getMainLooper().thread == Thread.currentThread()

    private fun setSample(sample: IntArray?) {
        handler.post {
            this.samples = sample
            // A null array keeps the previously processed levels.
            if(samples != null){
                processSamples()
                resetSelection()
            }
        }
    }

    /**
     * Sets the width of the wave and updates the view accordingly.
     *
     * This method recalculates the number of samples per view based on the new wave width
     * and invalidates the view to trigger a redraw.
     *
     * @param value The new width of the wave in pixels.
     */
    private fun setWaveWidth(value: Float) {
        barWidth = value
        samplesPerView = (getAvailableWidth() / barWidth).toInt()

        invalidate()
    }

    /**
     * Sets the zoom level of the wave display and updates the view.
     *
     * This method adjusts the zoom level, recalculates the offset for scrolling,
     * and updates the positions of the handles and thumbs based on the new zoom level.
     *
     * @param level The new zoom level to set.
     */
    private fun setZoomLevel(level: Int) {
        // Must run before sampleLevel changes, as it needs the old level; the handle updates that
        // follow depend on the new offset.
        adjustScrollForZoom(sampleLevel, level)
        sampleLevel = level
        updateHandlePositions()
        updateHandlePaths()
        // Averages differ between levels, so the tallest bar is rescaled to full height at each
        // level.
        updateMaxAmplitude()
        invalidate()
    }

    /**
     * Writes the average of raw samples start..end into one bar at zoomLevel, then splits the
     * range in half for bars 2*index and 2*index+1 one level deeper, so each level has twice the
     * bars of the one above. Example: bar 0 covering samples 0..9 at level 1 feeds bar 0 (0..4)
     * and bar 1 (5..9) at level 2. Once a range is a single sample its right half is empty, so
     * that slot keeps 0.
     */
    private fun computeAverages(zoomLevel: Int, index: Int, start: Int, end: Int) {
        if (zoomLevel > maxZoomLevel)
            return
        if (end < start)
            return
        if (start < 0 || end >= getSampleSize())
            return

        var sum = 0f
        if (start <= end) {
            for (i in start..end) {
                sum += samples!![i]
            }
        }
        processedSamples[zoomLevel][index] = sum / (end - start + 1)
        computeAverages(zoomLevel + 1, index * 2, start, (start + end) / 2)
        computeAverages(zoomLevel + 1, index * 2 + 1, (start + end) / 2 + 1, end)
    }

    private fun processSamples() {
        // Init averages arrays
        processedSamples = ArrayList()
        // Level i gets samplesPerView * 2^(i-1) zeroed slots, which must exist before
        // computeAverages writes by index. Example: 100 bars per view gives 100, 200 and 400 slots
        // at levels 1, 2 and 3.
        for (i in 0..maxZoomLevel) {
            processedSamples.add(ArrayList())
            repeat(samplePixelsAt(i)) { processedSamples[i].add(0f) }
        }

        // Compute averages
        val samplesAtMinZoom = samplePixelsAt(minZoomLevel)
        // Integer division, so raw samples past samplesAtMinZoom * samplesPerMinZoom are never
        // averaged. Example: 1050 samples over 100 bars gives 10 per bar, and samples 1000..1049
        // are ignored. With fewer samples than bars this is 0, every range is empty and all bars
        // stay 0.
        val samplesPerMinZoom = getSampleSize() / samplePixelsAt(minZoomLevel)

        for (i in 0 until samplesAtMinZoom) {
            computeAverages(minZoomLevel, i, i * samplesPerMinZoom, i * samplesPerMinZoom + samplesPerMinZoom - 1)
        }
    }

    private fun scrollAndRedraw(dX: Float){
        scrollByPixels(dX)
        invalidate()
    }

    private fun scrollByPixels(dX: Float) {
        // At or below the minimum zoom level the view does not scroll.
        if (sampleLevel <= minZoomLevel) {
            return
        }
        // Partial bars are truncated, the offset is clamped to 0..size-samplesPerView, and both
        // handles are repositioned for it.
        deltaItem = (dX / barWidth).toInt()
        viewOffset += deltaItem
        viewOffset = viewOffset.coerceAtMost(processedSamples[sampleLevel].size - samplesPerView)
            .coerceAtLeast(0)
        updateStartHandle()
        updateEndHandle()
    }

    /**
     * Gets the size of the sampled data.
     *
     * This method returns the number of samples available, or 0 if no samples are set.
     *
     * @return The size of the sample data.
     */
    private fun getSampleSize() : Int {
        return samples?.size ?: 0
    }

    /**
     * Loads wave form data from a raw resource.
     *
     * This method extracts wave form samples from the specified audio resource
     * and processes them. If called from the main thread, it will notify the wave listener
     * with an error message instead of processing the samples.
     *
     * @param audio The resource ID of the audio file to be processed.
     */
    fun setSampleFrom(audio: Int) {
        // Refused on the main thread; the error is posted, so onError runs on the main thread
        // after this returns.
        if (isOnMainThread()) {
            handler.post {
                waveListener?.onError(IllegalStateException("Trying to set wave sample from main thread."))
            }
            return
        }

        // Cleared so an earlier cancel does not discard this load.
        this.cancelled = false;
        // Requests the visible bar count times maxZoomLevel samples; example: 100 bars and
        // maxZoomLevel 6 request 600.
        val totalSamples = ((getAvailableWidth() / barWidth) * maxZoomLevel).toInt()

        WaveformExtractor.extractFromResource(context, audio, totalSamples,
            waveProgressListener,
            onSuccess = { sample, audioDuration
                ->
                if (!cancelled && !Thread.interrupted() && !(context as Activity).isFinishing && !(context as Activity).isDestroyed) {
                    this.duration = audioDuration
                    this.setSample(sample)
                }
            },
            onFailure = {
                handler.post {
                    waveListener?.onErrors(it)
                }
            }
        )
    }

    /**
     * Loads wave form data from an audio file.
     *
     * This method extracts wave form samples from the specified audio file.
     * If called from the main thread, it will notify the wave listener
     * with an error message instead of processing the samples.
     *
     * @param audio The audio file to be processed.
     */
    fun setSampleFrom(audio: File) {
        if (isOnMainThread()) {
            handler.post {
                waveListener?.onError(IllegalStateException("Trying to set wave sample from main thread."))
            }
            return
        }

        // The String overload repeats the thread check.
        setSampleFrom(audio.path)
    }

    /**
     *
     * This method extracts wave form samples from the specified audio path.
     * If called from the main thread, it will notify the wave listener
     * with an error message instead of processing the samples.
     *
     * @param audio The URI path of the audio file to be processed.
     */
    fun setSampleFrom(audio: String) {
        if (isOnMainThread()) {
            handler.post {
                waveListener?.onError(IllegalStateException("Trying to set wave sample from main thread."))
            }
            return
        }


        this.cancelled = false;

        val totalSamples = ((getAvailableWidth() / barWidth) * maxZoomLevel).toInt()
        WaveformExtractor.extractFromPath(context, audio, totalSamples,
            waveProgressListener,
            onSuccess = { sample, audioDuration
                ->
                if (!cancelled && !Thread.interrupted() && !(context as Activity).isFinishing && !(context as Activity).isDestroyed) {
                    this.duration = audioDuration
                    this.setSample(sample)
                }
            },
            onFailure = {
                handler.post {
                    waveListener?.onErrors(it)
                }
            }
        )
    }

    /**
     * Sets the wave samples directly.
     *
     * This method allows you to manually set wave samples without extracting
     * them from a resource or file. If called from the main thread, it will
     * notify the wave listener with an error message instead of processing
     * the samples.
     *
     * @param samples An array of integers representing wave samples.
     */
    fun setSampleFrom(samples: IntArray) {
        if (isOnMainThread()) {
            handler.post {
                waveListener?.onError(IllegalStateException("Trying to set wave sample from main thread."))
            }
            return
        }

        this.setSample(samples)
    }
}
