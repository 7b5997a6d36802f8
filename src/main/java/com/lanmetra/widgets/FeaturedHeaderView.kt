/*
 * Shows featured header items as a horizontally paged carousel with neighbouring pages peeking in.
 * The ViewPager spans the screen width. Each page has a 16:9 content height capped at 40% of the
 * screen height, and side padding centres one page while clipToPadding false lets the neighbours
 * draw in the margins. bindHeader builds one styled page per item, loads its image, and picks a
 * plain or infinite adapter by page count. It then hooks up the dot indicator. A page transformer
 * moves the text and image at different rates and fades the text as pages leave the centre.
 */
package com.lanmetra.widgets

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.lanmetra.thechurchapp.dataObjects.Header
import com.lanmetra.thechurchapp.dataObjects.HeaderItem
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.StringUtils
import com.lanmetra.util.ViewStyleUtils
import com.lanmetra.util.ViewUtils
import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader
import com.lanmetra.widgets.FeaturedPagerAdapter
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter
import java.lang.ref.WeakReference

class FeaturedHeaderView : ConstraintLayout {
    private var pager: ViewPager? = null
    private var currentItem = 0
    var backgroundColorHex: String? = null
    var foregroundColorHex: String? = null

    /**
     * These sizes are recomputed from the current display metrics on each access.
     */
    private val headerWidth: Int
        get() = DeviceUtils.getDisplayMetrics().widthPixels

    /**
     * Uses the shorter screen side, so in portrait 1080x1920 this is 1080 * 0.5625 = 607.5.
     */
    private val ratioHeight: Double
        get() = Math.min(DeviceUtils.getDisplayMetrics().widthPixels, DeviceUtils.getDisplayMetrics().heightPixels) * 0.5625

    // Capped at 40% of the screen height.
    private val contentHeight: Double
        get() = Math.min(ratioHeight, (DeviceUtils.getDisplayMetrics().heightPixels * 0.4f).toDouble())

    private val contentWidth: Double
        get() = contentHeight / 0.5625

    /**
     * For a 2560x1600 landscape screen, contentHeight is min(900, 640) = 640 and contentWidth is
     * about 1137.8, giving padding of about (2560 - 1137.8) / 2 = 711 on each side. For 1080x1920
     * portrait, the padding is 0.
     */
    private val pagerPadding: Double
        get() {
            return (headerWidth - contentWidth) / 2
        }

    constructor(context: Context) : super(context) {
        commonInit()
    }

    private fun commonInit() {
        val v = ViewUtils.inflate(R.layout.featured_view, this, context)
        pager = v.findViewById<View>(R.id.featured_pager) as ViewPager
        val lp = pager?.layoutParams
        lp?.width = headerWidth
        lp?.height = contentHeight.toInt()
        val paddingSize = pagerPadding.toInt()
        // Without this, pages scrolled into the side padding would be clipped and the neighbouring
        // pages would not show.
        pager?.clipToPadding = false
        pager?.setPadding(paddingSize, 0, paddingSize, 0)
        pager?.pageMargin = 0
        attachPageTransformer()
    }

    companion object {
        /**
         * Navigates only when the item has a handler. The context comes from a weak reference, so
         * get() may return null by the time of the click.
         */
        private fun onItemClicked(
            item: HeaderItem,
            c: WeakReference<Context>,
            v: View,
        ) {
            val handler = item.navigationHandler
            if (handler != null) {
                handler.navigate(c.get())
            }
        }
    }

    private fun attachPageTransformer() {
        pager?.setPageTransformer(false, object : ViewPager.PageTransformer {
            // Evaluated once when the transformer is created, not on each frame.
            private val isLandscapeTablet = (DeviceUtils.isTablet() && DeviceUtils.getDisplayMetrics().widthPixels > DeviceUtils.getDisplayMetrics().heightPixels)

            override fun transformPage(p: View, position: Float) {
                val width = p.width
                // ViewPager measures position from the padded left edge, so the centred page
                // reports padding / width. Subtracting it makes the centred page 0 and its
                // neighbours about -1 and 1.
                val pos = position - pagerPadding.toInt().toFloat() / width

                val title = p.findViewById<View>(R.id.title)!!
                val subtitle = p.findViewById<View>(R.id.subtitle)!!
                val headerImage = p.findViewById<View>(R.id.featured_image) as ImageView

                // Pages fully off to either side only have their text hidden; translations keep
                // their last values.
                if (pos <= -1.0f) {
                    title.alpha = 0.0f
                    subtitle.alpha = 0.0f
                } else if (pos <= 1.0f) {
                    // The title moves at half the scroll rate and the subtitle at a third, which
                    // gives a parallax effect. The image moves opposite to the title, except on
                    // landscape tablets where it stays fixed.
                    title.translationX = (width + title.width) * (pos / 2)
                    subtitle.translationX = (width + title.width) * (pos / 3)
                    if (isLandscapeTablet) {
                        headerImage.translationX = 0f
                    } else {
                        headerImage.translationX = (width + title.width) * (pos / 2) * -1.0f
                    }
                    title.alpha = fadeCurve(pos, 10)
                    subtitle.alpha = fadeCurve(pos, 14)
                } else {
                    title.alpha = 0.0f
                    subtitle.alpha = 0.0f
                }
            }

            // Returns (1 - |pos|)^power, so the text fades fast away from the centre. At pos 0.1,
            // power 10 gives about 0.35 and power 14 gives about 0.23.
            fun fadeCurve(pos: Float, power: Int) =
                if (pos <= 0) {
                    Math.pow((1 + pos).toDouble(), power.toDouble()).toFloat()
                } else {
                    Math.pow((1 - pos).toDouble(), power.toDouble()).toFloat()
                }
        })
    }

    fun bindHeader(header: Header?) {
        // A null header or null item list returns early and leaves the current adapter untouched.
        val items = header?.items ?: return
        val theViews = ArrayList<View>()
        for (i in items.indices) {
            // Null items are skipped, so page indices count only the items that are kept.
            val item = items[i] ?: continue
            val v = ViewUtils.inflate(R.layout.featured_item, null, context)
            v.setBackgroundColor(ColorUtil.parseColorOrDefault(backgroundColorHex))
            ViewStyleUtils.applyGradientOverlay(
                Glide.with(this),
                v,
                contentWidth.toInt(),
                contentHeight.toInt(),
                ColorUtil.parseColorOrDefault(foregroundColorHex),
                0.55f,
            )

            // The listener holds the context only weakly.
            val ref = WeakReference(context)
            v.setOnClickListener { onItemClicked(item, ref, it) }

            // This helps spread the text out a little more
            val subTitleTextView: TextView = v.findViewById<TextView>(R.id.subtitle)!!
            subTitleTextView.letterSpacing = .05f

            // Components
            ViewUtils.setTextOrHide(v, R.id.title, item.name, true)
            ViewUtils.setTextOrHide(v, R.id.subtitle, item.subtitle, true)

            // Gradient display
            if (!StringUtils.isEmpty(item.name) && !StringUtils.isEmpty(item.subtitle)) {
                ViewUtils.setVisible(v.findViewById(R.id.gradient_top), false)
                ViewUtils.setVisible(v.findViewById(R.id.gradient_bottom_title), false)
                ViewUtils.setVisible(v.findViewById(R.id.gradient_bottom_no_title), true)
            }

            // Set the image
            val contentImageUrl = item.getImageUrl(contentWidth.toInt())
            contentImageUrl?.let {
                val img: ImageView = v.findViewById<ImageView>(R.id.featured_image)!!
                ImageLoader
                    .load(it.toString(), Glide.with(this))
                    .into(img)
            }
            theViews.add(v)
        }

        val adp = FeaturedPagerAdapter()
        for (i in theViews.indices) {
            adp.addPage(theViews[i], i)
        }

        // With fewer than 4 pages the plain adapter is used; 4 or more are wrapped in
        // InfinitePagerAdapter.
        if (adp.count < 4) {
            pager?.adapter = adp
        } else {
            pager?.adapter = InfinitePagerAdapter(adp)
        }

        val indicator: DotIndicator = this.findViewById<DotIndicator>(R.id.indicator)!!
        // The indicator is attached only when there is more than one page; otherwise it stays in
        // layout but is invisible.
        if ((pager?.adapter?.count ?: 0) > 1) {
            indicator.setViewPager(pager)
        } else {
            indicator.visibility = View.INVISIBLE
        }

        // Jumps to a stored page only when it is not the first; 0 leaves the pager at its default.
        if (currentItem != 0) {
            pager?.currentItem = currentItem
        }
    }
}
