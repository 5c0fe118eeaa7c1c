package com.Torletor.radioenjoy80.shared.utilities

import android.graphics.Bitmap
import android.graphics.Color

object ColorUtil {

    /**
     * Returns the colours of a picture: [0] the average colour of its visible pixels, for a
     * background, and [1] black or white, whichever reads better on it. Without a picture the
     * background is dark grey with white text.
     */
    fun getColor(bitmap: Bitmap?): IntArray {
        var red = 0L
        var green = 0L
        var blue = 0L
        var count = 0L
        if (bitmap != null) {
            // About 32 x 32 samples whatever the size of the picture
            val stepX = Math.max(1, bitmap.width / 32)
            val stepY = Math.max(1, bitmap.height / 32)
            // For a 100 x 50 picture, stepX is 3 and stepY is 1, so 34 x 50 pixels are read. A
            // side under 32 pixels is read in full.
            for (y in 0 until bitmap.height step stepY) {
                for (x in 0 until bitmap.width step stepX) {
                    val pixel = bitmap.getPixel(x, y)
                    // Fully transparent pixels never count toward the average, whatever colour
                    // they carry.
                    if (Color.alpha(pixel) > 0) {
                        red += Color.red(pixel)
                        green += Color.green(pixel)
                        blue += Color.blue(pixel)
                        count++
                    }
                }
            }
        }
        // With no picture, or only transparent pixels, the fixed colours are returned, which also
        // avoids dividing by zero.
        if (count == 0L) {
            return intArrayOf(Color.DKGRAY, Color.WHITE)
        }
        val background = Color.rgb((red / count).toInt(), (green / count).toInt(), (blue / count).toInt())
        // Perceived brightness from 0 to 255
        val luminance = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000
        // An average of (100, 150, 50) gives (29900 + 88050 + 5700) / 1000 = 123, so the text is
        // white. (200, 200, 200) gives 200, so it is black.
        val text = if (luminance > 140) Color.BLACK else Color.WHITE
        return intArrayOf(background, text)
    }
}
