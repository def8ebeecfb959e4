/*
 * The Android side of the page's look, built on Typewriter's arithmetic. paper layers a solid
 * colour under a tiled grain bitmap, cursorFor sizes a block cursor from the edit's current paint,
 * and animationsOn reads the system animation scale. cursorFor measures the paint as it is at the
 * time of the call, so it should run after the edit's typeface and text size are set.
 */
package com.obrevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.provider.Settings
import android.widget.EditText

/**
 * How the typewriter page looks: the face, the paper, the cursor, and whether
 * animations are on.
 */
object TypewriterStyle {

    /** A serif monospace face, or the default monospace when none is available. */
    fun face(): Typeface =
        Typeface.create("serif-monospace", Typeface.NORMAL)
            .takeIf { it != Typeface.DEFAULT } ?: Typeface.MONOSPACE

    /**
     * The paper: [base] colour under a repeating grain tile, scaled up without
     * filtering. The drawable keeps the scaled bitmap alive.
     */
    fun paper(context: Context, base: Int): Drawable {
        val n = 96
        val grain = Bitmap.createBitmap(Typewriter.grain(n), n, n, Bitmap.Config.ARGB_8888)
        // Scaling 96 to 192 without filtering turns every grain pixel into a hard-edged 2 by 2
        // block. The 96-pixel source is recycled once the scaled copy exists.
        val bitmap = Bitmap.createScaledBitmap(grain, n * 2, n * 2, false)
        grain.recycle()
        return LayerDrawable(arrayOf(
            ColorDrawable(base),
            BitmapDrawable(context.resources, bitmap).apply {
                setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                // Scales the bitmap for the screen's density rather than drawing it at the
                // resources' default density.
                setTargetDensity(context.resources.displayMetrics)
            },
        ))
    }

    /** A block cursor the size of one character cell. */
    fun cursorFor(edit: EditText, color: Int) {
        // The cursor drawable setter needs API 29; below that the default cursor stays.
        if (Build.VERSION.SDK_INT < 29) return
        val p = edit.paint
        val fm = p.fontMetricsInt
        // The cell is the width of an "M", at least 2 pixels. The height spans ascent to descent,
        // where ascent is negative.
        val cell = p.measureText("M").toInt().coerceAtLeast(2)
        val height = fm.descent - fm.ascent
        edit.setTextCursorDrawable(BlockCursor(color, cell, height))
    }

    /** Whether animations are on, going by the system animator duration scale. */
    fun animationsOn(context: Context): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
}
