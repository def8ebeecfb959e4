package com.obrevia.app

import android.graphics.drawable.ColorDrawable

/** A text cursor of one solid [color], [cell] pixels wide and [height] pixels tall. */
class BlockCursor(color: Int, private val cell: Int, private val height: Int) : ColorDrawable(color) {
    override fun getIntrinsicWidth(): Int = cell
    override fun getIntrinsicHeight(): Int = height
}
