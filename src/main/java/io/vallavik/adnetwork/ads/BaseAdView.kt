/*
 * An abstract FrameLayout base for ad views. It reads the unit id and size from XML attributes and
 * sizes itself from the ad size, scaled by screen density. It draws a centred status title inside
 * a one-pixel border. Setting unitId or size reruns applyDefaults to pick the title and
 * background, then redraws. Subclasses supply the actual ad loading through loadAd.
 */
package io.vallavik.adnetwork.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import io.vallavik.adnetwork.R

abstract class BaseAdView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attributeSet, defStyleAttr) {

    var unitId: Int? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    var size: AdSize? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    /**
     * Unlike unitId and size, changing type does not recompute defaults or redraw.
     */
    var type = AdType.BANNER

    private val borderPaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 48f
    }

    private lateinit var title: String

    private val titleRect = Rect()

    abstract fun loadAd(adRequest: AdRequest)

    init {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.BaseAdView, 0, 0)
        with(a) {
            // A default of -1 marks a missing id, which applyDefaults treats the same as null.
            unitId = getInteger(R.styleable.BaseAdView_acAdUnitId, -1)
            val size = getInt(R.styleable.BaseAdView_acAdSize, -1)
            // The attribute holds an index into AdSize.values(), and -1 means absent, which leaves
            // size null.
            if (size > -1) {
                this@BaseAdView.size = AdSize.values()[size]
            }
            recycle()
        }
        applyDefaults()
    }

    private fun applyDefaults() {
        // Later checks override earlier ones, so a missing size wins over a missing or negative
        // unit id, which wins over the default text.
        title = "Ads by Vallavik"

        unitId?.let {
            if (it < 0) title = "Missing Unit Ad ID"
        } ?: run { title = "Missing Unit Ad ID" }

        if (size == null) title = "Missing Ad Size"


        // The red warning background appears only in the layout editor preview. At runtime the
        // view is always gray with black text.
        if (isInEditMode && ((unitId ?: -1) < 0 || size == null)) {
            textPaint.color = Color.WHITE
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
        } else {
            textPaint.color = Color.BLACK
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
        }
    }

    override fun onDraw(canvas: Canvas) {
        textPaint.getTextBounds(title, 0, title.length, titleRect)
        // Subtracting the text bounds' exact centre from the view centre centres the glyphs on
        // both axes, since drawText takes a baseline position.
        canvas.drawText(title, width / 2 - titleRect.exactCenterX(), height / 2 - titleRect.exactCenterY(), textPaint)
        // Stopping at width-1 and height-1 keeps the right and bottom edges of the one-pixel
        // stroke inside the view.
        canvas.drawRect(0f, 0f, (width - 1).toFloat(), (height - 1).toFloat(), borderPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's specs are measured, then overridden by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val scale = resources.displayMetrics.density
        // Without a size, a density of 2 gives 640 by 100 pixels.
        var w = (MINIMUM_WIDTH * scale).toInt()
        var h = (MINIMUM_HEIGHT * scale).toInt()

        size?.let {
            val screenWidth = resources.displayMetrics.widthPixels
            // Only the width is capped to the screen; a width of 728 at density 3 on a 1080-pixel
            // screen gives 2184, cut to 1080. The height stays unscaled by that cap.
            w = (it.width * scale).toInt().coerceAtMost(screenWidth)
            h = (it.height * scale).toInt()
        }

        setMeasuredDimension(w, h)

        for (child in children) {
            // Children are measured exactly to this view's size so they fill it completely.
            child.measure(makeMeasureSpec(measuredWidth, EXACTLY), makeMeasureSpec(measuredHeight, EXACTLY))
        }
    }

    companion object {
        /**
         * These are in dp and are converted to pixels in onMeasure.
         */
        const val MINIMUM_WIDTH = 320
        const val MINIMUM_HEIGHT = 50
    }

}
