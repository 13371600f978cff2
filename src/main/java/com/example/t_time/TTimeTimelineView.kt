/*
 * Draws a 24-hour day as 96 quarter-hour rows, each growing to fit the text stored for it, and
 * lets the user tap a row or long-press and drag to pick a range of rows. Entries for every date
 * live in one map keyed by date string, then slot index; it is loaded from SharedPreferences when
 * the view is built and written back as one Gson JSON string after each change.
 * calculateSlotPositions turns the current date's entries into a table of row tops. onMeasure,
 * onDraw and every touch-to-slot lookup share that table, so it must be rebuilt whenever the date
 * or the entries change. A long press starts edit mode, where drags move the nearer selection edge
 * and, near the screen edges, start a repeating auto-scroll of the enclosing ScrollView; callers
 * then read the range and store text with addRangeEntry.
 */
package com.example.t_time

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@SuppressLint("ClickableViewAccessibility")
class TTimeTimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * 200 px per hour gives 50 px per quarter-hour slot, which is the minimum height of a row;
     * rows with text only grow from there.
     */
    private val hourHeight = 200f
    private val slotHeight = hourHeight / 4
    private val prefs: SharedPreferences = context.getSharedPreferences("TTimePrefs", Context.MODE_PRIVATE)
    private var currentDateKey = ""
    /**
     * The outer key is the date key from setCurrentDate; the inner key is a slot index 0..95 where
     * slot = hour*4 + minute/15, e.g. 09:30 gives 36 + 2 = 38.
     */
    private var allDaysData = HashMap<String, HashMap<Int, String>>()
    private val gson = Gson()
    private var isEditMode = false
    /**
     * -1 in both means no selection; while dragging, each edge is clamped against the other so
     * start never passes end.
     */
    private var selectionStartSlot = -1
    private var selectionEndSlot = -1
    // 0 = kein Griff, 1 = oberer Griff, 2 = unterer Griff
    private var activeHandle = 0
    private var onStartEditListener: (() -> Unit)? = null
    private var onSlotClickListener: ((hour: Int, minute: Int) -> Unit)? = null
    private var isDragging = false
    /**
     * Raw screen Y of the latest touch event, kept so the auto-scroll loop, which has no event of
     * its own, can still find the finger.
     */
    private var lastFingerY = 0f
    /**
     * 1 scrolls down, -1 up, 0 stops; the runnable reschedules itself only while this is non-zero.
     */
    private var scrollDirection = 0
    private val scrollHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread every 10 ms, scrolling 15 px per tick, and reaches the ScrollView as
     * the grandparent of this view; if that cast fails, the selection still updates but nothing
     * scrolls.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            if (scrollDirection != 0) {
                val scrollView = this@TTimeTimelineView.parent.parent as? ScrollView
                scrollView?.scrollBy(0, scrollDirection * 15)
                // The finger stays still on screen while the content moves under it, so the
                // dragged edge must be recomputed after each scroll step.
                updateSelectionDuringScroll()
                scrollHandler.postDelayed(this, 10)
            }
        }
    }

    private fun updateSelectionOnScroll() {
        invalidate()
    }
    /**
     * Time of the last move outside edit mode; onSingleTapUp ignores taps within 100 ms of it so
     * the end of a scroll is not taken as a tap.
     */
    private var lastScrollTime: Long = 0

    /**
     * Turns the stored screen Y into view-local Y by subtracting the view's current on-screen top,
     * which keeps changing while the ScrollView scrolls.
     */
    private fun updateSelectionDuringScroll() {
        val location = IntArray(2)
        this.getLocationOnScreen(location)
        val viewTop = location[1]
        val currentSlot = getSlotFromY(lastFingerY - viewTop)
        if (activeHandle == 1) {
            selectionStartSlot = currentSlot.coerceAtMost(selectionEndSlot)
        } else if (activeHandle == 2) {
            selectionEndSlot = currentSlot.coerceAtLeast(selectionStartSlot)
        }
        invalidate()
    }

    /**
     * Serializes the whole map for every date on each save; apply() writes to disk asynchronously.
     */
    private fun saveData() {
        val json = gson.toJson(allDaysData)
        prefs.edit().putString("all_data", json).apply()
    }

    /**
     * Keeps the empty map when nothing is stored; the type token lets Gson read the JSON object
     * keys back as Int slot numbers.
     */
    private fun loadData() {
        val json = prefs.getString("all_data", null)
        if (json != null) {
            val type = object : TypeToken<HashMap<String, HashMap<Int, String>>>() {}.type
            allDaysData = gson.fromJson(json, type)
        }
    }

    /**
     * Row heights depend on the new date's entries, so positions are rebuilt (only once the view
     * has a width) and a new layout is requested for the changed total height.
     */
    fun setCurrentDate(dateKey: String) {
        this.currentDateKey = dateKey
        if (width > 0) calculateSlotPositions(width.toFloat())
        requestLayout()
        invalidate()
    }

    fun addEntry(hour: Int, minute: Int, text: String) {
        // Minutes are truncated to the quarter: 10:44 gives 40 + 44/15 = 40 + 2 = slot 42.
        val slot = (hour * 4) + (minute / 15)
        if (!allDaysData.containsKey(currentDateKey)) allDaysData[currentDateKey] = HashMap()
        // An existing entry for the same slot is replaced.
        allDaysData[currentDateKey]?.put(slot, text)
        saveData()
        if (width > 0) calculateSlotPositions(width.toFloat())
        requestLayout()
        invalidate()
    }

    fun setOnSlotClickListener(listener: (hour: Int, minute: Int) -> Unit) {
        this.onSlotClickListener = listener
    }

    private val textPaint = TextPaint().apply {
        color = Color.BLACK
        textSize = 40f
        isAntiAlias = true
    }

    // Diese Liste speichert die exakte Y-Position für jeden Slot
    private val slotYPositions = FloatArray(97) 
    /**
     * Sum of all row heights; onMeasure reports it as the view height, and 0 tells onDraw that
     * positions were never computed.
     */
    private var totalViewHeight = 0f

    /**
     * Builds the row tops as a running sum, e.g. an empty day gives 0, 50, 100 … and a total of
     * 4800; a row whose text layout is 120 px tall takes 120 + 30 = 150 px instead of 50.
     */
    private fun calculateSlotPositions(viewWidth: Float) {
        val startX = 200f
        // The text column starts at x = 200 with a 20 px right margin, and is never narrower than
        // 100 px, so the layout width stays positive even before the view is measured.
        val textWidth = (viewWidth - startX - 20f).coerceAtLeast(100f)
        var currentY = 0f
        val currentData = allDaysData[currentDateKey]

        for (slot in 0 until 96) {
            slotYPositions[slot] = currentY
            
            var requiredHeight = slotHeight
            val entryText = currentData?.get(slot)
            
            if (entryText != null) {
                // Uses the same builder settings as onDraw so measured heights match the drawn
                // text.
                val layout = StaticLayout.Builder.obtain(entryText, 0, entryText.length, textPaint, textWidth.toInt())
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0f, 1f).setIncludePad(false).build()
                val textHeight = layout.height.toFloat() + 30f
                if (textHeight > requiredHeight) requiredHeight = textHeight
            }
            currentY += requiredHeight
        }
        slotYPositions[96] = currentY // Ende vom letzten Slot
        totalViewHeight = currentY
    }

    // WICHTIG: Dynamische Höhe für die ScrollView
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is taken from the spec; the height is always the summed row height,
        // whatever the parent offers, so a ScrollView can scroll the whole day.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        calculateSlotPositions(width.toFloat())
        setMeasuredDimension(width, totalViewHeight.toInt())
    }

    private val thickLinePaint = Paint().apply { color = Color.DKGRAY; strokeWidth = 6f }
    private val thinLinePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = 2f }
    private val selectionPaint = Paint().apply { color = Color.parseColor("#4285F4"); style = Paint.Style.STROKE; strokeWidth = 8f }
    private val handlePaint = Paint().apply { color = Color.parseColor("#4285F4"); style = Paint.Style.FILL }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val startX = 200f
        val textWidth = (width - startX - 20f).coerceAtLeast(100f)
        val currentData = allDaysData[currentDateKey]

        // Covers a draw that happens before any position calculation.
        if (totalViewHeight == 0f) calculateSlotPositions(width.toFloat())

        for (slot in 0 until 96) {
            val topY = slotYPositions[slot]
            
            // Every fourth slot starts an hour, with a thick full-width line and an "HH:00" label;
            // the others get a thin line from x = 180 and ":15", ":30" or ":45".
            if (slot % 4 == 0) {
                canvas.drawLine(0f, topY, width.toFloat(), topY, thickLinePaint)
                val hour = slot / 4
                canvas.drawText(String.format("%02d:00", hour), 20f, topY + 45f, textPaint)
            } else {
                canvas.drawLine(180f, topY, width.toFloat(), topY, thinLinePaint)
                val min = (slot % 4) * 15
                canvas.drawText(String.format(":%02d", min), 60f, topY + 35f, textPaint)
            }

            val entryText = currentData?.get(slot)
            if (entryText != null) {
                // The layout is rebuilt on every draw and drawn 15 px below the row top, which
                // together with the 30 px added in calculateSlotPositions leaves room on both
                // sides.
                val layout = StaticLayout.Builder.obtain(entryText, 0, entryText.length, textPaint, textWidth.toInt())
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0f, 1f).setIncludePad(false).build()
                canvas.save()
                canvas.translate(startX, topY + 15f)
                layout.draw(canvas)
                canvas.restore()
            }
        }

        // V-Line komplett durchziehen
        canvas.drawLine(180f, 0f, 180f, height.toFloat(), thickLinePaint)

        // The rectangle runs from the top of the start row to the top of the row after the end,
        // i.e. the bottom of the end row; both handles sit centred in the area right of the time
        // column.
        if (isEditMode && selectionStartSlot != -1) {
            val topSelY = slotYPositions[selectionStartSlot]
            val botSelY = slotYPositions[selectionEndSlot + 1]
            canvas.drawRect(180f, topSelY, width.toFloat(), botSelY, selectionPaint)
            canvas.drawCircle(180f + ((width - 180f) / 2f), topSelY, 20f, handlePaint)
            canvas.drawCircle(180f + ((width - 180f) / 2f), botSelY, 20f, handlePaint)
        }
    }

    /**
     * Every event goes to the gesture detector first, so taps and long presses are seen in both
     * modes; outside edit mode returning true keeps this view in the gesture while the ScrollView
     * does the scrolling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        lastFingerY = event.rawY
        if (event.action == MotionEvent.ACTION_MOVE && !isEditMode) {
            lastScrollTime = System.currentTimeMillis()
        }
        gestureDetector.onTouchEvent(event)
        if (!isEditMode) return true

        // Stops the ScrollView from taking over the drag as a scroll while a selection edge is
        // moved.
        parent?.requestDisallowInterceptTouchEvent(true)
        val touchY = event.y
        
        val currentSlot = getSlotFromY(touchY)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val topY = slotYPositions[selectionStartSlot]
                val botY = slotYPositions[selectionEndSlot + 1]
                // Chooses the edge nearer to the finger: with edges at 500 and 700 and a touch at
                // 620, the distances are 120 and 80, so the bottom handle (2) is used.
                activeHandle = if (kotlin.math.abs(touchY - topY) < kotlin.math.abs(touchY - botY)) 1 else 2
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeHandle == 1) selectionStartSlot = currentSlot.coerceAtMost(selectionEndSlot)
                else if (activeHandle == 2) selectionEndSlot = currentSlot.coerceAtLeast(selectionStartSlot)
                
                // Auto-scroll zones are the bottom 450 px and the top 500 px of the display: on a
                // 2400 px screen, a finger below 1950 scrolls down and above 500 scrolls up.
                val displayHeight = resources.displayMetrics.heightPixels
                val fingerYOnScreen = event.rawY
                val scrollMargin = 450
                
                if (fingerYOnScreen > displayHeight - scrollMargin) {
                    // The runnable is restarted only when the direction changes, so repeated move
                    // events don't stack extra posts.
                    if (scrollDirection != 1) {
                        scrollDirection = 1
                        scrollHandler.removeCallbacks(scrollRunnable)
                        scrollHandler.post(scrollRunnable)
                    }
                } else if (fingerYOnScreen < scrollMargin + 50) {
                    if (scrollDirection != -1) {
                        scrollDirection = -1
                        scrollHandler.removeCallbacks(scrollRunnable)
                        scrollHandler.post(scrollRunnable)
                    }
                } else {
                    scrollDirection = 0
                    scrollHandler.removeCallbacks(scrollRunnable)
                }
                
                invalidate()
            }
            // Releases the parent and stops auto-scroll, but keeps the selection so the caller can
            // still read it with getSelectionRange.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                isDragging = false
                activeHandle = 0
                scrollDirection = 0
                scrollHandler.removeCallbacks(scrollRunnable)
            }
        }
        return true
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture and can later report the tap
     * or long press.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (!isEditMode && System.currentTimeMillis() - lastScrollTime > 100) {
                val slot = getSlotFromY(e.y)
                val hour = slot / 4
                val minute = (slot % 4) * 15
                if (hour in 0..23) onSlotClickListener?.invoke(hour, minute)
            }
            return true
        }
        // Starts edit mode with a one-slot selection and the bottom handle active, so continuing
        // the same drag stretches the end of the range.
        override fun onLongPress(e: MotionEvent) {
            val slot = getSlotFromY(e.y)
            isEditMode = true
            selectionStartSlot = slot
            selectionEndSlot = slot
            activeHandle = 2
            parent?.requestDisallowInterceptTouchEvent(true)
            invalidate()
            onStartEditListener?.invoke()
        }
    })

    fun setOnStartEditListener(listener: () -> Unit) { this.onStartEditListener = listener }
    /**
     * Resetting both edges to -1 makes onDraw stop drawing the selection.
     */
    fun exitEditMode() {
        isEditMode = false
        selectionStartSlot = -1
        selectionEndSlot = -1
        invalidate()
    }
    /**
     * Returns the edges in ascending order; outside edit mode this is (-1, -1).
     */
    fun getSelectionRange(): Pair<Int, Int> = Pair(minOf(selectionStartSlot, selectionEndSlot), maxOf(selectionStartSlot, selectionEndSlot))

    /**
     * Writes the same text into every slot from start to end inclusive, overwriting old entries
     * (e.g. 36..39 fills 09:00 to 09:59), then saves, rebuilds positions, leaves edit mode and
     * requests a layout for the new height.
     */
    fun addRangeEntry(startSlot: Int, endSlot: Int, text: String) {
        if (!allDaysData.containsKey(currentDateKey)) allDaysData[currentDateKey] = HashMap()
        for (s in startSlot..endSlot) {
            allDaysData[currentDateKey]?.put(s, text)
        }
        saveData()
        if (width > 0) calculateSlotPositions(width.toFloat())
        exitEditMode()
        requestLayout()
    }

    /**
     * Linear search over the row tops: on an empty day, y = 130 gives slot 2 (100 ≤ 130 < 150); y
     * below the first top maps to 0 and y at or past the end maps to 95.
     */
    private fun getSlotFromY(y: Float): Int {
        for (i in 0 until 96) {
            if (y >= slotYPositions[i] && y < slotYPositions[i+1]) return i
        }
        return if (y >= slotYPositions[96]) 95 else 0
    }

    init {
        // Runs after all property initializers above it, so prefs and gson already exist when the
        // data is loaded.
        loadData()
    }

    /**
     * Reports the view as clickable regardless of the clickable attribute.
     */
    override fun isClickable(): Boolean = true
}
