/*
 * Draws an icon at its intrinsic size, tinted with the circle color, and when the count is
 * positive overlays a pill-shaped badge showing the count. Sizes come from app resources and are
 * read once at construction. The color setters refresh both paints through updatePaints and then
 * invalidate. setCount only stores the value, so a new count shows on the next draw. draw paints
 * in a fixed order: icon, an outer pill in the text color that forms a gap border, an inner pill
 * in the circle color, then the text, all centred on the icon and shifted by offsetX/offsetY.
 */
package com.lanmetra.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.DrawableUtils
import kotlin.math.max

class BadgeDrawable(iconId: Int) : Drawable() {
    private var icon: Drawable? = null
    private val circlePaint = Paint()
    private val textPaint = Paint()
    private var count = 0
    private var textColor = Color.BLACK
    private var circleColor = Color.WHITE
    /**
     * These dimensions are read from the app context's resources when the drawable is constructed,
     * not on each draw.
     */
    private val badgeSize =
        TheChurchApp
            .getAppContext()
            .resources
            .getDimension(R.dimen.chat_badge_size)
    private val gapBorderWidth =
        TheChurchApp
            .getAppContext()
            .resources
            .getDimension(R.dimen.chat_badge_gap_border_width)
    private val offsetX =
        TheChurchApp
            .getAppContext()
            .resources
            .getDimension(R.dimen.chat_badge_center_offset_x)
    private val offsetY =
        TheChurchApp
            .getAppContext()
            .resources
            .getDimension(R.dimen.chat_badge_center_offset_y)
    private val paddingHorizontal =
        TheChurchApp
            .getAppContext()
            .resources
            .getDimension(R.dimen.chat_badge_padding_horizontal)

    init {
        icon = DrawableUtils.loadTintableIcon(TheChurchApp.getAppContext(), iconId)
        circlePaint.isAntiAlias = true
        textPaint.isAntiAlias = true
        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textPaint.textSize =
            TheChurchApp
                .getAppContext()
                .resources
                .getDimension(R.dimen.chat_badge_text_size)
        textPaint.textAlign = Paint.Align.CENTER
        updatePaints()
    }

    fun setTextColor(color: Int) {
        textColor = color
        updatePaints()
        invalidateSelf()
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setCircleColor(color: Int) {
        circleColor = color
        updatePaints()
        invalidateSelf()
    }

    fun updatePaints() {
        circlePaint.color = circleColor
        // SRC_IN with the circle color makes the icon's opaque pixels take on that color, so the
        // icon and the badge fill share one color.
        icon?.colorFilter = PorterDuffColorFilter(circlePaint.color, PorterDuff.Mode.SRC_IN)
        textPaint.color = textColor
    }

    override fun draw(canvas: Canvas) {
        val icon = icon ?: return
        canvas.save()
        val width = icon.intrinsicWidth
        val height = icon.intrinsicHeight
        // Bounds are reset on each draw to the intrinsic size at the origin, so the icon is never
        // scaled to this drawable's own bounds.
        icon.bounds = Rect(0, 0, width, height)
        icon.draw(canvas)
        canvas.restore()
        if (count <= 0) {
            return
        }
        // Counts 1 to 9 show as the digit, and anything above 9 shows the fixed text "9+", so 12
        // draws as "9+".
        var text = String.format("%d", count)
        if (count > 9) {
            text = String.format("%d+", 9)
        }
        val textBounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        run {
            canvas.save()
            // The pill is at least badgeSize wide and widens to fit the text plus padding, then
            // gains gapBorderWidth on each side. For example, badgeSize 16 and text 20 wide with
            // padding 8 gives max(16, 28) = 28 before the border is added.
            val w = max(badgeSize, textBounds.width() + paddingHorizontal) + gapBorderWidth * 2
            val h = badgeSize + gapBorderWidth * 2
            val l = (icon.intrinsicWidth - w) / 2
            val t = (icon.intrinsicHeight - h) / 2
            canvas.translate(l, t)
            canvas.translate(offsetX, offsetY)
            val bounds = RectF(0f, 0f, w, h)
            // A corner radius of h/2 gives fully round ends. This pass fills with textPaint, so
            // the border ring takes the text color.
            canvas.drawRoundRect(bounds, h / 2f, h / 2f, textPaint)
            canvas.restore()
        }
        run {
            canvas.save()
            // The same size as the outer pill minus the border, centred the same way, so the two
            // pills share a centre and leave a ring gapBorderWidth thick.
            val w = max(badgeSize, textBounds.width() + paddingHorizontal)
            val h = badgeSize
            val l = (icon.intrinsicWidth - w) / 2
            val t = (icon.intrinsicHeight - h) / 2
            canvas.translate(l, t)
            canvas.translate(offsetX, offsetY)
            val bounds = RectF(0f, 0f, w, h)
            canvas.drawRoundRect(bounds, h / 2f, h / 2f, circlePaint)
            canvas.restore()
        }
        run {
            canvas.save()
            // drawText places the baseline at y. Shifting down by the text height and then by
            // (iconHeight - textHeight) / 2 puts the baseline at (iconHeight + textHeight) / 2,
            // which centres digits vertically on the icon.
            val ty = textBounds.height().toFloat()
            canvas.translate(0f, ty)
            val l = (icon.intrinsicWidth.toFloat() - textBounds.width()) / 2f
            val t = (icon.intrinsicHeight.toFloat() - textBounds.height()) / 2f
            canvas.translate(l, t)
            canvas.translate(offsetX, offsetY)
            // With CENTER alignment, drawing at textBounds.centerX after shifting left by half the
            // text width puts the glyph centre near the icon's horizontal middle.
            canvas.drawText(text, textBounds.centerX().toFloat(), 0f, textPaint)
            canvas.restore()
        }
    }

    override fun getOpacity() = PixelFormat.OPAQUE

    /**
     * Alpha and external color filters are ignored; all coloring goes through updatePaints.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
