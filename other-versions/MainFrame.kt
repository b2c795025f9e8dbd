/*
 * Draws an animated scan screen on a transparent SurfaceView from its own render thread. Each
 * frame, drawContent clears the surface, advances a 0–100 intro progress value and a spinner
 * angle, updates a scan timer, then paints the dial, the device-info box, the frame borders and,
 * once scanning, a scrolling result list. The progress value drives the intro animations:
 * threshold splits a growing phase from an expanding phase, and several elements appear only at
 * exactly 100. Touch handling runs on the UI thread: a tap inside the dial's centre after the
 * intro asks the listener to start, start() begins the timer, and drags change scrollOffset, which
 * drawScanList clamps on the next frame. setScanningList must run before scanning begins, and
 * setCallback must run before the centre can be tapped.
 */
package com.zenvorix.rootsu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import unnamed.Dimens.Companion.dp
import unnamed.ScanListener
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class MainFrame(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    /**
     * Created anew in each surfaceCreated, and stopped and joined in surfaceDestroyed.
     */
    lateinit var drawThread: DrawThread
    var listener: ScanListener? = null
    /**
     * Each entry is a label and a flag: a true flag draws the label in red, false in green.
     * drawScanList divides duration by the list size, so the list must not be empty.
     */
    private lateinit var scanningList: ArrayList<Pair<String, Boolean>>
    @Volatile var scanning = false
    /**
     * Set once elapsed passes duration. It stops updateTimer from updating again, so
     * onScanFinished fires only once per MainFrame.
     */
    var finished = false
    /**
     * Intro animation step, raised by 1 per frame up to 100. Because the steps are whole numbers,
     * the float reaches exactly 100f, which the progress == 100f checks rely on.
     */
    var progress = 0f
    /**
     * Rotation of the three dial arcs in degrees; it grows by 2 each frame.
     */
    var angle = 0f
    var deviceBrand = Build.MANUFACTURER
    var deviceModel = Build.MODEL
    /**
     * Progress value that splits the intro. Up to it, the dial, brackets and outer circle grow;
     * above it, the device box, tick ring and border lines expand.
     */
    val threshold = 25f
    /**
     * Single rectangle reused by arcBounds for every arc and rectangle drawn, so frames allocate
     * no RectF.
     */
    var arcRect = RectF()
    var textBounds = Rect()
    val radius = dp(36f); val arcSize = dp(40f); var outerRadius = dp(56f); var baseOffset = dp(72f); val padding = dp(16f)
    val tickSize = dp(8f); val tickSpacing = dp(8f); val itemHeight = dp(32f)
    var accentPaint = Paint(); var backgroundPaint = Paint(); var thinPaint = Paint()
    var greenPaint = Paint(); val path = Path(); var tickPaint = Paint(); var textPaint = Paint()
    var greenTextPaint = Paint(); var redTextPaint = Paint(); val textSize = dp(16f)
    var icon: VectorDrawableCompat? = VectorDrawableCompat.create(context.resources, R.drawable.ic_round_phone_android, null)
    var blurPaint = Paint(); var dimPaint = Paint(); var progressPaint = Paint()
    /**
     * duration is the scan length in milliseconds, and elapsed is the time since startTime, capped
     * at duration. scrollOffset is the list scroll in pixels, changed by handleDrag and clamped in
     * drawScanList. lastTouchY is the previous touch y, used to compute each drag step.
     */
    var scrollOffset = 0f; var lastTouchY = 0f; val duration = 7000L; var startTime = 0L; var elapsed = 0L


    /**
     * Drawing on top with a translucent format lets drawContent clear to transparent, so whatever
     * lies under the surface shows wherever nothing is painted.
     */
    init {
        holder.addCallback(this)
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        accentPaint.apply {
            color = App.instance.resources.getColor(R.color.colorAccent)
            style = Paint.Style.STROKE
            strokeWidth = dp(2f)
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        thinPaint.apply {
            color = App.instance.resources.getColor(R.color.colorAccent)
            style = Paint.Style.STROKE
            strokeWidth = dp(1f)
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        greenPaint.apply {
            color = App.instance.resources.getColor(R.color.colorGreen)
            style = Paint.Style.STROKE
            strokeWidth = dp(5f)
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        textPaint.apply {
            color = App.instance.resources.getColor(R.color.colorAccent)
            style = Paint.Style.FILL
            textSize = this@MainFrame.textSize
            textAlign = Paint.Align.LEFT
            isAntiAlias = true
        }
        greenTextPaint.apply {
            color = App.instance.resources.getColor(R.color.colorGreen)
            style = Paint.Style.FILL
            textSize = this@MainFrame.textSize
            textAlign = Paint.Align.LEFT
            isAntiAlias = true
        }
        redTextPaint.apply {
            color = App.instance.resources.getColor(R.color.colorRed)
            style = Paint.Style.FILL
            textSize = this@MainFrame.textSize
            textAlign = Paint.Align.LEFT
            isAntiAlias = true
        }
        blurPaint.apply {
            color = App.instance.resources.getColor(R.color.colorBlur)
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        tickPaint.apply {
            color = App.instance.resources.getColor(R.color.colorSemitransparent)
            style = Paint.Style.STROKE
            strokeWidth = dp(0.2f)
            isAntiAlias = true
        }
        backgroundPaint.apply {
            color = App.instance.resources.getColor(R.color.colorBackground)
            style = Paint.Style.STROKE
            strokeWidth = dp(16f)
            isAntiAlias = true
        }
        dimPaint.apply {
            color = App.instance.resources.getColor(R.color.colorSemitransparent)
            style = Paint.Style.STROKE
            strokeWidth = dp(6f)
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
        progressPaint.apply {
            color = App.instance.resources.getColor(R.color.colorGreen)
            style = Paint.Style.STROKE
            strokeWidth = dp(6f)
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
    }
    /**
     * Draws the device-info box near the top, centred on baseY = baseOffset. Up to threshold, only
     * four corner brackets grow out from the centre. After it, the brackets sit at the box corners
     * while the edges, divider, icon and typed text appear, and at 100 extra marks and a grid are
     * added. contentWidth leaves 2 * padding on each side, so centerX - contentWidth / 2 is x = 2
     * * padding.
     */
    fun drawDeviceBrackets(canvas: Canvas) {
        val contentWidth = width - padding * 4
        val centerX = width / 2
        val baseY = baseOffset
        if (progress > threshold) {
            // The brand is typed out between progress 25 and 75. For an 8-letter brand at progress
            // 50, 8 / 50 * 25 = 4 characters show; toInt floors the count.
            val brandText = if (progress >= 75f) deviceBrand else {
                val charCount = deviceBrand.length / 50f * (progress - threshold)
                deviceBrand.substring(0, charCount.toInt())
            }
            // The model is typed between 50 and 100, starting once the brand is half done. At
            // exactly 50 it is still empty, and at 100 the whole string is used.
            val modelText = if (progress == 100f) deviceModel else if (progress < 100f && progress > 50f) {
                val charCount = deviceModel.length / 50f * (progress - 50f)
                deviceModel.substring(0, charCount.toInt())
            } else ""
            // Both grow linearly from 0 at threshold to full at 100. At progress 62.5, (62.5 - 25)
            // / 75 = 0.5, giving half of contentWidth and an edge arcSize tall out of the full 2 *
            // arcSize.
            val barWidth = 100f / (100f - threshold) * (progress - threshold) * contentWidth / 100f
            val barHeight = 100f / (100f - threshold) * (progress - threshold) * arcSize / 100f * 2

            if (progress > threshold) {
                // The icon is centred in the square left cell, which spans x = 2 * padding to 2 *
                // padding + 2 * arcSize.
                val iconX = padding * 2 + arcSize
                icon!!.setBounds(
                    (iconX - icon!!.intrinsicWidth / 2).toInt(),
                    (baseY - icon!!.intrinsicHeight / 2).toInt(),
                    (iconX + icon!!.intrinsicWidth / 2).toInt(),
                    (baseY + icon!!.intrinsicHeight / 2).toInt()
                )
                icon!!.draw(canvas)
                // Shaded text panel to the right of that cell, covering the full box height.
                canvas.drawRect(arcBounds(padding * 2 + arcSize * 2, baseY - arcSize, padding * 2 + contentWidth, baseY + arcSize), blurPaint)
            }

            // Outline of the info box, growing with the progress
            canvas.drawLine(padding + padding, baseY + arcSize, padding + padding + barWidth, baseY + arcSize, thinPaint)
            // Each edge starts from a different corner and runs along the box, so all four meet
            // only at 100, when barWidth reaches contentWidth and barHeight reaches 2 * arcSize.
            canvas.drawLine(padding + padding + contentWidth, baseY + arcSize, padding + padding + contentWidth, baseY + arcSize - barHeight, thinPaint)
            canvas.drawLine(padding + padding + contentWidth, baseY - arcSize, padding + padding + contentWidth - barWidth, baseY - arcSize, thinPaint)
            canvas.drawLine(padding + padding, baseY - arcSize, padding + padding, baseY - arcSize + barHeight, thinPaint)

            // Divider between the icon cell and the text panel, growing up and down from the box
            // centre line.
            canvas.drawLine(padding + padding + arcSize * 2, baseY - barHeight / 2, padding + padding + arcSize * 2, baseY + barHeight / 2, thinPaint)

            // Fixed brackets at the box corners. They match where the threshold-phase brackets end
            // up at progress 25, so the switch at threshold has no jump.
            path.reset()
            path.moveTo(centerX - contentWidth / 2, baseY - tickSize + arcSize)
            path.lineTo(centerX - contentWidth / 2, baseY + arcSize)
            path.lineTo(centerX - contentWidth / 2 + tickSize, baseY + arcSize)

            path.moveTo(centerX + contentWidth / 2, baseY - tickSize + arcSize)
            path.lineTo(centerX + contentWidth / 2, baseY + arcSize)
            path.lineTo(centerX + contentWidth / 2 - tickSize, baseY + arcSize)

            path.moveTo(centerX + contentWidth / 2, baseY + tickSize - arcSize)
            path.lineTo(centerX + contentWidth / 2, baseY - arcSize)
            path.lineTo(centerX + contentWidth / 2 - tickSize, baseY - arcSize)

            path.moveTo(centerX - contentWidth / 2, baseY + tickSize - arcSize)
            path.lineTo(centerX - contentWidth / 2, baseY - arcSize)
            path.lineTo(centerX - contentWidth / 2 + tickSize, baseY - arcSize)
            canvas.drawPath(path, accentPaint)

            // The brand sits above the centre line and the model in the lower half, both
            // left-aligned one padding right of the divider.
            canvas.drawText(brandText, padding * 3 + arcSize * 2, baseY - padding, textPaint)
            canvas.drawText(modelText, padding * 3 + arcSize * 2, baseY + arcSize - padding, textPaint)

            // Completion decoration: tick marks at the divider ends and at the box's side
            // midpoints, plus a faint grid over the icon cell.
            if (progress == 100f) {
                canvas.drawLine(padding * 2  + arcSize * 2 - tickSize, baseY - arcSize, padding * 2  + arcSize * 2 + tickSize, baseY - arcSize, accentPaint)
                canvas.drawLine(padding * 2  + arcSize * 2, baseY - arcSize + 1, padding * 2  + arcSize * 2, baseY - arcSize + tickSize, accentPaint)

                canvas.drawLine(padding * 2  + arcSize * 2 - tickSize, baseY + arcSize, padding * 2  + arcSize * 2 + tickSize, baseY + arcSize, accentPaint)
                canvas.drawLine(padding * 2  + arcSize * 2, baseY + arcSize - 1, padding * 2  + arcSize * 2, baseY + arcSize - tickSize, accentPaint)

                canvas.drawLine(padding * 2, baseY + tickSize, padding * 2, baseY - tickSize, accentPaint)
                canvas.drawLine(padding * 2, baseY, padding * 2 - tickSize, baseY, accentPaint)

                canvas.drawLine(padding * 2 + contentWidth, baseY + tickSize, padding * 2 + contentWidth, baseY - tickSize, accentPaint)
                canvas.drawLine(padding * 2 + contentWidth, baseY, padding * 2 + contentWidth + tickSize, baseY, accentPaint)

                // 2 * arcSize / tickSpacing is 80 / 8 = 10 when dp is linear, so ten vertical and
                // ten horizontal lines at tickSpacing steps cover the cell. The last lines fall on
                // its right and bottom edges.
                for (i in 1..(arcSize * 2 / tickSpacing).toInt())
                    canvas.drawLine(padding.toFloat() * 2 + i * tickSpacing, baseY - arcSize.toFloat(), padding.toFloat() * 2 + i * tickSpacing, baseY + arcSize.toFloat(), tickPaint)

                for (i in 1..(arcSize * 2 / tickSpacing).toInt())
                    canvas.drawLine(padding.toFloat() * 2, baseY - arcSize + i * tickSpacing , padding.toFloat() * 2 + arcSize * 2, baseY - arcSize + i * tickSpacing, tickPaint)
            }
        } else {
            // Threshold phase: the brackets spread from the centre out to the box size. At
            // progress 12.5 they span half of contentWidth and ±arcSize / 2; at 0 only their
            // tickSize arms remain at the centre.
            val barHeight = 100f / threshold * progress * arcSize / 100f
            val barWidth = 100f / threshold * progress * contentWidth / 100f
            path.reset()
            path.moveTo(centerX - barWidth / 2, baseY - tickSize + barHeight)
            path.lineTo(centerX - barWidth / 2, baseY + barHeight)
            path.lineTo(centerX - barWidth / 2 + tickSize, baseY + barHeight)

            path.moveTo(centerX + barWidth / 2, baseY - tickSize + barHeight)
            path.lineTo(centerX + barWidth / 2, baseY + barHeight)
            path.lineTo(centerX + barWidth / 2 - tickSize, baseY + barHeight)

            path.moveTo(centerX + barWidth / 2, baseY + tickSize - barHeight)
            path.lineTo(centerX + barWidth / 2, baseY - barHeight)
            path.lineTo(centerX + barWidth / 2 - tickSize, baseY - barHeight)

            path.moveTo(centerX - barWidth / 2, baseY + tickSize - barHeight)
            path.lineTo(centerX - barWidth / 2, baseY - barHeight)
            path.lineTo(centerX - barWidth / 2 + tickSize, baseY - barHeight)
            canvas.drawPath(path, accentPaint)
        }
    }

    fun drawDeviceInfo(canvas: Canvas) {
        drawDeviceBrackets(canvas)
    }

    fun drawRings(canvas: Canvas) {
        drawDial(canvas)
    }

    /**
     * Draws the dial centred at (width / 2, height - baseOffset). Three rotating arcs are drawn on
     * every call; a growing tick ring and crosshair appear past threshold, and a grid with a
     * masking ring appears at 100. The tick colours show scan time, taken from elapsed.
     */
    fun drawDial(canvas: Canvas) {
        // The arcs' radius grows with progress up to threshold (radius / 2 at 12.5), then stays at
        // radius.
        val dialRadius = if (progress < threshold) {
            radius * (progress / threshold)
        } else radius
        // Grid over the square of side 2 * arcSize around the centre. It is drawn first on the
        // dial, so the ring and arcs paint over it.
        if (progress == 100f) {
            for (i in 1..(arcSize * 2 / tickSpacing).toInt())
                canvas.drawLine(
                    width / 2  - arcSize + i * tickSpacing,
                    height - baseOffset - arcSize,
                    width / 2  - arcSize + i * tickSpacing,
                    height - baseOffset + arcSize,
                    tickPaint)

            for (i in 1..(arcSize * 2 / tickSpacing).toInt())
                canvas.drawLine(width / 2  - arcSize,
                    height - baseOffset - arcSize + i * tickSpacing,
                    width / 2  + arcSize,
                    height - baseOffset - arcSize + i * tickSpacing, tickPaint)

            // With outerRadius and arcSize from dp(56f) and dp(40f), this ring sits at radius 48
            // with a 16-wide stroke. It covers the band from 40 to 56 around the centre, painting
            // over most of the grid corners that extend past the arcSize circle.
            val inner = (outerRadius + arcSize) / 2
            canvas.drawArc(arcBounds(width / 2 - inner, height - baseOffset - inner, width / 2 + inner, height - baseOffset + inner), -180f, 360f, false, backgroundPaint)
        }
        // Three 90-degree arcs spaced 120 degrees apart leave 30-degree gaps; adding angle each
        // frame makes them spin.
        canvas.drawArc(arcBounds(width / 2 - dialRadius,
            height - baseOffset - dialRadius,
            width / 2 + dialRadius,
            height - baseOffset + dialRadius), 0f + angle, 90f, false, accentPaint)
        canvas.drawArc(arcBounds(width / 2 - dialRadius,
            height - baseOffset - dialRadius,
            width / 2 + dialRadius,
            height - baseOffset + dialRadius), 120f + angle, 90f, false, accentPaint)
        canvas.drawArc(arcBounds(width / 2 - dialRadius,
            height - baseOffset - dialRadius,
            width / 2 + dialRadius,
            height - baseOffset + dialRadius), 240f + angle, 90f, false, accentPaint)
        if (progress > threshold) {
            // The last tick index grows from 0 at threshold to 23 at 100, so the full ring has 24
            // ticks. At progress 50, 23 / 75 * 25 = 7.67 floors to 7, drawing ticks 0 to 7.
            var lastTick = (23 / (100f - threshold) * (progress - threshold)).toInt()
            // Half-gap of the green crosshatch, reaching padding / 2 at 100.
            var spacing = padding / 2 / (100f - threshold) * (progress - threshold)
            // Thin circle at radius arcSize, swept clockwise from the left (-180) by 360 *
            // (progress - 25) / 75 degrees, so it closes at 100.
            canvas.drawArc(arcBounds(width / 2 - arcSize,
                height - baseOffset - arcSize,
                width / 2 + arcSize,
                height - baseOffset + arcSize), -180f, 360 / (100f - threshold) * (progress - threshold), false, thinPaint)
            // Two vertical and two horizontal green lines, each 2 * padding long, form a hash sign
            // whose centre gap widens with spacing.
            canvas.drawLine(width / 2  - spacing, height - baseOffset - padding, width / 2 - spacing, height - baseOffset + padding, greenPaint)
            canvas.drawLine(width / 2 + spacing, height - baseOffset - padding, width / 2 + spacing, height - baseOffset + padding, greenPaint)
            canvas.drawLine(width / 2  - padding, height - baseOffset - spacing, width / 2 + padding, height - baseOffset - spacing, greenPaint)
            canvas.drawLine(width / 2  - padding, height - baseOffset + spacing, width / 2 + padding, height - baseOffset + spacing, greenPaint)
            val cx = width / 2
            val cy = height - baseOffset
            // Ticks run radially from r out to outerRadius - tickSize / 1.5.
            val r = dp(46f)

            // Ring of ticks; those already covered by the scan timer use the progress paint
            for (i in 0..lastTick) {
                // Tick i sits i * 15 degrees clockwise from straight up, since x uses sin and y
                // subtracts cos.
                val x1 = cx + r * sin((i * Math.PI * 2 / 24).toFloat().toDouble()).toFloat()
                val y1 = cy - r * cos((i * Math.PI * 2 / 24).toFloat().toDouble()).toFloat()
                val x2 = cx + (outerRadius - (tickSize / 1.5f)) * sin((i * Math.PI * 2 / 24).toFloat().toDouble()).toFloat()
                val y2 = cy - (outerRadius - (tickSize / 1.5f)) * cos((i * Math.PI * 2 / 24).toFloat().toDouble()).toFloat()

                // Before the scan (elapsed 0), every tick is dim. During it, ticks below 24 *
                // elapsed / duration use progressPaint: at elapsed 3500, 24 * 3500 / 7000 = 12
                // lights ticks 0 to 11. Once elapsed is capped at duration, every drawn tick uses
                // progressPaint.
                val paint = if (elapsed > 0
                    && elapsed != duration
                    && i >= 24 * elapsed / duration)
                        dimPaint else if(elapsed > 0) progressPaint else dimPaint
                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
    }
    /**
     * Draws the scan results as a scrolling list under the device box. Items are revealed one
     * after another as the timer runs, and each is typed out over its share of duration. Rows are
     * itemHeight tall and start at startY; only rows that can be visible are drawn, inside a clip.
     */
    fun drawScanList(canvas: Canvas) {
        // Height between the bottom of the device box and the top of the outer circle.
        val availableHeight = (height - baseOffset * 2 - arcSize - outerRadius)
        val startY = arcSize + baseOffset

        // When all items fit, the offset is pinned to 0 so there is no scrolling. Otherwise it is
        // clamped so that, at most, the last item reaches the top row.
        if (scanningList.size - 1 < availableHeight / itemHeight)
            scrollOffset = 0f
        if (scrollOffset < 0) scrollOffset = 0f
        if (scrollOffset > (scanningList.size - 1) * itemHeight)
            scrollOffset = (scanningList.size - 1) * itemHeight

        // First visible row, and how much of it is scrolled off. With itemHeight 32 and
        // scrollOffset 80, firstIndex is 2 and pixelOffset is 16, shifting the rows up by 16.
        var firstIndex = (scrollOffset / itemHeight).toInt()
        if (firstIndex < 0) firstIndex = 0

        // One extra row covers a partly visible bottom item; the clamp keeps the index inside the
        // list.
        var lastIndex = firstIndex + (availableHeight / itemHeight).toInt() + 1
        val pixelOffset = (scrollOffset / itemHeight - firstIndex) * itemHeight
        if (lastIndex >= scanningList.size) lastIndex = scanningList.size - 1

        canvas.save()
        // Clips to the list area, so rows shifted by pixelOffset do not draw over the box above or
        // the dial below.
        canvas.clipRect(padding.toFloat() * 2, baseOffset.toFloat() + arcSize, width.toFloat() - padding * 2, height.toFloat() - baseOffset - outerRadius)

        // Each item gets an equal slice of duration in integer milliseconds; for seven items, 7000
        // / 7 = 1000.
        val itemDuration = duration / scanningList.size
        for (idx in firstIndex..lastIndex) {
            // Row idx is shown once scanningList.size * elapsed / duration reaches it, using Long
            // division. With 7 items at elapsed 3000 that is 3, so rows 0 to 3 show and the loop
            // stops at the first hidden row.
            if (idx <= scanningList.size* elapsed / duration) {
                val itemStart = startY + itemHeight * (idx - firstIndex) - pixelOffset
                val itemEnd = itemStart + itemHeight
                val value = scanningList[idx].first
                // While the item's slice is still running, only a prefix proportional to the time
                // into the slice is shown. For a 10-letter label with itemDuration 1000 at elapsed
                // 3500, 10 / 1000 * 500 = 5 letters. Earlier items show their full text.
                val frameValue =
                    if (elapsed < itemDuration * (idx + 1))
                        value.substring(
                            0,
                            (value.length.toFloat() / itemDuration * (elapsed % itemDuration).toInt()).toInt()
                        )
                    else value
                if (scanningList[idx].second) {
                    // Measuring the full label, not the typed prefix, fixes the vertical centring,
                    // so the baseline does not shift while letters appear.
                    redTextPaint.getTextBounds(value, 0, value.length, textBounds)
                    canvas.drawText(frameValue, padding * 3, (itemStart + itemEnd) / 2 - textBounds.exactCenterY(), redTextPaint)
                } else {
                    greenTextPaint.getTextBounds(value, 0, value.length, textBounds)
                    canvas.drawText(frameValue, padding * 3, (itemStart + itemEnd) / 2 - textBounds.exactCenterY(), greenTextPaint)
                }
            } else break
        }
        canvas.restore()
    }
    /**
     * State is advanced before drawing, so every part reads the same progress, angle and elapsed.
     * drawDeviceInfo runs before drawFrameBorders, which reuses path without resetting it first.
     */
    private fun drawContent(canvas: Canvas) {
        // CLEAR mode wipes the previous frame to full transparency instead of blending over it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        advanceProgress()
        advanceAngle()
        updateTimer()
        drawRings(canvas)
        drawDeviceInfo(canvas)
        drawFrameBorders(canvas)
        // The list is drawn only after start(), so scanningList is not read before then.
        if (scanning) drawScanList(canvas)
    }
    /**
     * Runs on the UI thread while the draw thread reads the same fields.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = event.y
                // handleTap returns false when it starts a scan, so the view gets no further
                // events from that gesture. Otherwise it keeps the gesture for dragging.
                handleTap(event)
            }
            MotionEvent.ACTION_MOVE -> handleDrag(event)
            MotionEvent.ACTION_UP -> true
            else -> false
        }
    }

    fun setCallback(callback: ScanListener) {
        listener = callback
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show up in the drawn rows.
     */
    fun setScanningList(arr: ArrayList<Pair<String, Boolean>>) {
        scanningList = arr
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Stops the loop and waits for the draw thread to end before the surface is released. join is
     * retried after each interrupt, so this returns only once the thread has finished.
     */
    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        drawThread.running = false
        while (true) {
            try {
                drawThread.join()
                break
            } catch (ignore: InterruptedException) {}
        }
    }

    /**
     * A new thread is made for each surface lifetime, since a Thread can be started only once.
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        drawThread = DrawThread(surfaceHolder)
        drawThread.running = true
        drawThread.start()
    }

    /**
     * Render loop: locks the canvas, draws one frame while holding the holder's lock, and posts
     * it, until running is cleared. There is no frame timer, so progress and angle advance at
     * whatever rate frames are posted.
     */
    inner class DrawThread(private var holder: SurfaceHolder) : Thread() {
        var running = false

        override fun run() {
            super.run()
            while (running) {
                var canvas: Canvas? = null
                try {
                    // lockCanvas returns null when the surface is not ready; the loop then waits
                    // 16 ms and tries again.
                    canvas = holder.lockCanvas(null)
                    if (canvas == null) sleep(16)
                    else synchronized (holder) { drawContent(canvas) }
                } finally {
                    // Posting happens in finally, so a locked canvas is released even when drawing
                    // throws.
                    canvas?.let {
                        holder.unlockCanvasAndPost(it)
                    }
                }
            }
        }
    }

    /**
     * Runs every frame. While scanning, elapsed follows the clock until it passes duration; then
     * it is capped, finished is set and the listener is told, all once.
     */
    fun updateTimer() {
        if (scanning && !finished) {
            elapsed = System.currentTimeMillis() - startTime
            if (elapsed > duration) {
                finished = true
                elapsed = duration
                listener?.onScanFinished()
            }
        }
    }

    /**
     * Resets at 360 rather than wrapping, so the angle runs 0, 2, ..., 360, 0; 360 and 0 draw the
     * same.
     */
    fun advanceAngle() {
        if (angle >= 360f) angle = 0f
        else angle += 2f
    }

    /**
     * startTime is written before the volatile scanning flag, so the draw thread that sees
     * scanning true also sees the new startTime.
     */
    fun start() {
        startTime = System.currentTimeMillis()
        scanning = true
    }

    /**
     * Draws the outer frame: side lines growing down from the top, short top stubs, the outer
     * circle around the dial, and lines running from it toward the sides. At 100 it adds corner
     * brackets and a clipped background grid.
     */
    fun drawFrameBorders(canvas: Canvas) {
        // Both grow with progress: at 50 the sides are half of height - 2 * baseOffset long and
        // the top stubs half a padding wide.
        val frameHeight = (height - baseOffset * 2) * progress / 100f
        val frameWidth = padding * progress / 100f

        canvas.drawLine(padding, baseOffset, padding, baseOffset + frameHeight, thinPaint)
        canvas.drawLine(width - padding, baseOffset, width - padding, baseOffset + frameHeight, thinPaint)
        canvas.drawLine(padding, baseOffset, padding  + frameWidth, baseOffset, thinPaint)
        canvas.drawLine(width - padding, baseOffset, width - padding - frameWidth, baseOffset, thinPaint)

        // Up to threshold, the outer circle is drawn clockwise from the left at 360 / 25 = 14.4
        // degrees per progress step.
        if (progress < threshold) {
            canvas.drawArc(arcBounds(width / 2 - outerRadius,
                height - baseOffset - outerRadius,
                width / 2 + outerRadius,
                height - baseOffset + outerRadius), -180f, 360 / threshold * progress, false, thinPaint)
        } else {
            // Horizontal lines run from the circle's sides toward the frame. At 100, outerLine
            // equals maxOuterLine and they reach x = padding and width - padding.
            val maxOuterLine = (width / 2 - padding) - outerRadius
            val outerLine = maxOuterLine * progress / 100f
            canvas.drawArc(arcBounds(width / 2 - outerRadius,
                height - baseOffset - outerRadius,
                width / 2 + outerRadius,
                height - baseOffset + outerRadius), -180f, 360f, false, thinPaint)
            canvas.drawLine(width / 2 + outerRadius, height - baseOffset, width / 2 + outerRadius + outerLine, height - baseOffset, thinPaint)
            canvas.drawLine(width / 2 - outerRadius, height - baseOffset, width / 2 - outerRadius - outerLine, height - baseOffset, thinPaint)
            // path is not reset here, so the box brackets that drawDeviceBrackets left in it this
            // frame are stroked again along with these four frame corners.
            if (progress == 100f) {
                // borders
                path.moveTo(padding, height - baseOffset - tickSize)
                path.lineTo(padding, height - baseOffset)
                path.lineTo(padding + tickSize, height - baseOffset)

                path.moveTo(padding + tickSize, baseOffset)
                path.lineTo(padding, baseOffset)
                path.lineTo(padding, baseOffset + tickSize)

                path.moveTo(width - padding - tickSize, baseOffset)
                path.lineTo(width - padding, baseOffset)
                path.lineTo(width - padding, baseOffset + tickSize)

                path.moveTo(width - padding, height - baseOffset - tickSize)
                path.lineTo(width - padding, height - baseOffset)
                path.lineTo(width - padding - tickSize, height - baseOffset)

                canvas.drawPath(path, accentPaint)
                // Clip outline: over the upper half of the outer circle, up the right side, around
                // a notch arcSize deep under the top edge between 2 * padding and width - 2 *
                // padding, down the left side and back. The grid then fills the frame above the
                // dial's centre line, except the circle's top half and the notch.
                path.reset()
                path.moveTo(width / 2 - outerRadius, height - baseOffset)
                path.addArc(arcBounds(width / 2 - outerRadius,
                    height - baseOffset - outerRadius,
                    width / 2 + outerRadius,
                    height - baseOffset + outerRadius), -180f, 180f)
                path.lineTo(width - padding, height - baseOffset)

                path.lineTo(width - padding , baseOffset)
                path.lineTo(width - padding  * 2, baseOffset)
                path.lineTo(width - padding  * 2, baseOffset + arcSize)
                path.lineTo(padding  * 2, baseOffset + arcSize)
                path.lineTo(padding  * 2, baseOffset)
                path.lineTo(padding , baseOffset)
                path.lineTo(padding , height - baseOffset)
                path.lineTo(width / 2 - outerRadius, height - baseOffset)

                // save and restore keep the clip limited to the grid lines.
                canvas.save()
                canvas.clipPath(path)
                // Vertical lines every tickSpacing from the left frame edge, and horizontal lines
                // every tickSpacing upward from the dial centre line. frameHeight here is the full
                // inner height.
                for (i in 1..((width - padding * 2) / tickSpacing).toInt())
                    canvas.drawLine(i * tickSpacing + padding , baseOffset, i * tickSpacing + padding , baseOffset + frameHeight, tickPaint)
                for (i in 1..(frameHeight / tickSpacing).toInt())
                    canvas.drawLine(padding , height - baseOffset - i * tickSpacing, width - padding , height - baseOffset - i * tickSpacing, tickPaint)
                canvas.restore()
            }
        }
    }
    /**
     * Fills and returns the shared arcRect. The next call overwrites it, so each caller hands it
     * straight to a draw call.
     */
    fun arcBounds(left: Float, top: Float, right: Float, bottom: Float): RectF {
        arcRect.left = left
        arcRect.right = right
        arcRect.top = top
        arcRect.bottom = bottom
        return arcRect
    }
    /**
     * Starts a scan when the touch lands inside the circle of radius arcSize around the dial
     * centre, comparing squared distances, but only after the intro has finished and while no scan
     * is running. The listener is dereferenced with !!, so it must be set. Returns false after a
     * start and true otherwise, which onTouchEvent passes back.
     */
    fun handleTap(event: MotionEvent) : Boolean {
        if ((event.x - width / 2).toDouble().pow(2.0).toFloat() +
            (event.y - (height - baseOffset)).toDouble().pow(2.0).toFloat() < arcSize.toDouble().pow(2.0).toFloat() &&
            progress == 100f &&
            !scanning) {
            listener!!.onStartRequested()
            return false
        }
        return true
    }
    /**
     * Called once per frame, so the intro takes 100 frames.
     */
    fun advanceProgress() { if (progress < 100f) progress += 1 }
    /**
     * Scrolls the list by the finger's vertical movement when the touch is over the list area.
     * Dragging up by 20 adds 20 to scrollOffset, moving the rows up. lastTouchY is updated even
     * outside the area, so a drag that re-enters it does not jump.
     */
    fun handleDrag(event: MotionEvent) : Boolean {
        val y = event.y
        if (event.x > padding * 2 && event.x < width - padding * 2 &&
            event.y > baseOffset + arcSize + padding &&
            event.y < height - baseOffset
        ) {
            scrollOffset += lastTouchY - y
        }
        lastTouchY = y
        return true
    }
}
