/*
 * Draws text whose color, opacity, vertical offset and shadow all follow one progress value,
 * settled, so changing that value and redrawing animates the ink settling.
 */
package com.obrevia.app

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.core.graphics.ColorUtils

/**
 * Tinta que se asienta: mientras [settled] va de 0 a 1, el texto baja a su
 * sitio, pasa del color fresco al de la tinta con todo su peso, y una leve
 * sombra de la tinta se difumina en sus márgenes hasta desaparecer.
 */
class InkSpan(
    private val ink: Int,
    private val fresh: Int,
    private val dropPx: Float,
    private val bleedPx: Float,
) : CharacterStyle(), UpdateAppearance {

    /**
     * Expected in 0..1, where 0 is freshly written and 1 is fully settled.
     */
    var settled: Float = 0f

    override fun updateDrawState(tp: TextPaint) {
        val p = settled
        // Alpha runs linearly from 71 at 0 to 255 at 1.
        tp.color = ColorUtils.setAlphaComponent(
            ColorUtils.blendARGB(fresh, ink, p),
            (255f * (0.72f * p + 0.28f)).toInt(),
        )
        tp.baselineShift += (dropPx * (1f - p)).toInt()
        // At 1 no shadow layer is set, so the paint keeps whatever shadow it already had.
        if (p < 1f) {
            tp.setShadowLayer(
                0.01f + bleedPx * (1f - p),
                0f, 0f,
                ColorUtils.setAlphaComponent(ink, ((1f - p) * 70).toInt()),
            )
        }
    }
}
