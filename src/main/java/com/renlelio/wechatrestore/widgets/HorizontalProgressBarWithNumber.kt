/*
 * Draws the integer percentage in 11sp dark grey text, centred over a standard horizontal
 * ProgressBar.
 */
package com.renlelio.wechatrestore.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A horizontal ProgressBar that draws its percentage in the middle.
 */
class HorizontalProgressBarWithNumber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 11 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Integer division truncates, so progress 2 of max 3 shows 66%; a max of 0 shows 0%
        // instead of dividing by zero.
        val text = "${if (max > 0) progress * 100 / max else 0}%"
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the bar.
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
