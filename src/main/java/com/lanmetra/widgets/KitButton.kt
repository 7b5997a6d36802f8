/*
 * Builds a button from the kit_button layout and styles it from XML attributes: text, text color,
 * size and font, one of two height types and a background color. commonInit inflates the layout
 * into this view and finds the frame and text view before any styling, because every later setter
 * works through those views. With no AttributeSet, the code-only constructor skips styling and the
 * frame keeps the layout's own size and background. setBackgroundColor is overridden to tint the
 * frame's rounded drawable instead of replacing the view background.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ViewUtils

class KitButton : FrameLayout {
    private lateinit var buttonLayout: View
    private lateinit var buttonFrame: FrameLayout
    private lateinit var buttonText: TextView
    /**
     * Used when the XML type index is out of range.
     */
    private var buttonType = ButtonType.HEIGHT_54

    constructor(context: Context, set: AttributeSet, defStyle: Int) : super(
        context, set, defStyle
    ) {
        commonInit(context, set)
    }

    constructor(context: Context, set: AttributeSet) : super(context, set) {
        commonInit(context, set)
    }

    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    private fun commonInit(context: Context, set: AttributeSet?) {
        // Passing this as the root attaches the layout's views to this button, and inflate then
        // returns that root, so buttonLayout is this view.
        buttonLayout = LayoutInflater.from(context).inflate(
            R.layout.kit_button, this
        )
        buttonFrame = buttonLayout.findViewById<FrameLayout>(R.id.kit_button_frame)!!
        buttonText = buttonLayout.findViewById<TextView>(R.id.kit_button_text)!!

        // Get attributes from XML
        if (set != null) {
            val ta = context.obtainStyledAttributes(set, R.styleable.Kit)

            val textColor = ta.getColor(R.styleable.Kit_kitTextColor, Color.BLACK)
            val text = ta.getString(R.styleable.Kit_kitText)

            // getDimensionPixelSize already returns pixels, which is why the size is later set
            // with COMPLEX_UNIT_PX; the default comes from kit_button_default_text_size.
            val textSize = ta.getDimensionPixelSize(
                R.styleable.Kit_kitTextSize,
                context.resources.getDimensionPixelSize(R.dimen.kit_button_default_text_size)
            )
            val font = ta.getString(R.styleable.Kit_kitFontFamily)
            // Indexes into ButtonType.values(): 0 is HEIGHT_54, 1 is HEIGHT_44, and any other
            // value, for example 5, keeps the current buttonType.
            val typeIndex = ta.getInteger(R.styleable.Kit_kitButtonType, 0)
            val backgroundColor = ta.getColor(R.styleable.Kit_kitBackgroundColor, Color.WHITE)

            buttonText.setTextColor(textColor)
            buttonText.text = text
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            if (font != null) {
                buttonText.typeface = Typeface.create(font, Typeface.NORMAL)
            }

            if (typeIndex >= 0 && typeIndex < ButtonType.values().size) {
                buttonType = ButtonType.values()[typeIndex]
            }

            // Set layout based on type
            var height = 0
            // -1 marks no background chosen; each ButtonType branch below replaces it.
            var background = -1
            when (buttonType) {
                ButtonType.HEIGHT_54 -> {
                    height = ViewUtils.dpToPx(54.0)
                    background = R.drawable.button_rounded_54
                }

                ButtonType.HEIGHT_44 -> {
                    height = ViewUtils.dpToPx(44.0)
                    background = R.drawable.button_rounded_44
                }
            }

            // The frame fills the parent's width and gets a fixed height, for example 44 dp
            // converted to pixels by ViewUtils.dpToPx for HEIGHT_44.
            val layoutParams = buttonFrame.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = height
            buttonFrame.layoutParams = layoutParams

            if (background != -1) {
                buttonFrame.background = ContextCompat.getDrawable(context, background)
            }

            // Runs after the rounded background is set, so the color tints that drawable; without
            // the attribute it is tinted white.
            setBackgroundColor(backgroundColor)

            ta.recycle()
        }
    }

    /**
     * Needs buttonFrame bound and holding a background drawable, because the color is applied as a
     * tint on that drawable.
     */
    override fun setBackgroundColor(color: Int) {
        val background = buttonFrame.background
        var drawable =
            DrawableCompat.wrap(background)
        // mutate() gives the tint its own drawable state, so buttons sharing the same drawable
        // resource keep their own colors.
        drawable = drawable.mutate()
        DrawableCompat.setTint(
            drawable,
            color
        )
        buttonFrame.background = drawable
    }

    fun setImage(drawable: Int) {
        // The resource id goes on the start side of the text; 0 leaves the other three sides
        // empty.
        buttonText.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
    }

    fun setText(text: String) {
        buttonText.text = text
    }

    enum class ButtonType {
        HEIGHT_54, HEIGHT_44
    }
}
