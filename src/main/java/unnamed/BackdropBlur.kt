package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import androidx.core.graphics.ColorUtils
import com.ixtetro.ui.widget.BackdropSourceLayout

/**
 * Draws an area of a HomeTabLayout as a blurred copy of what its source layout recorded, tinted;
 * without a recording (or below API 31, or on a software canvas) the area is filled with [color].
 */
class BackdropBlur(private val color: Int, private val radius: Float) {
    private val paint = Paint()
    private var node: RenderNode? = null

    /** [area] is in the coordinates of the source's parent; [split] tints lighter (one part of a split area). */
    fun draw(canvas: Canvas, area: Rect, source: BackdropSourceLayout, tint: Int, split: Boolean) {
        val recording = if (Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated) source.getRecordingNode() else null
        if (recording != null) {
            val blur = node ?: RenderNode("BackdropBlur").also { node = it }
            blur.setPosition(area)
            blur.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
            val recordingCanvas = blur.beginRecording()
            try {
                recordingCanvas.translate((source.left - area.left).toFloat(), (source.top - area.top).toFloat())
                recordingCanvas.drawRenderNode(recording)
            } finally {
                blur.endRecording()
            }
            canvas.drawRenderNode(blur)
            paint.color = ColorUtils.setAlphaComponent(tint, if (split) 0x99 else 0xCC)
        } else {
            paint.color = color
        }
        canvas.drawRect(area, paint)
    }
}

/** The scrim blurs of a HomeTabLayout's app bar, kept between draws. */
class BackdropCache(val radius: Float, val color: Int, val regionProvider: RegionProvider?) {
    val primaryBlur = BackdropBlur(color, radius)
    var secondaryBlur: BackdropBlur? = null
    val firstRegion = Rect()
    val secondRegion = Rect()
    val paint = Paint()
}
