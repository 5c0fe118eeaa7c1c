/*
 * Loads the Lobster typeface from the app's assets in the init block. That block runs for both
 * constructors that @JvmOverloads generates, including the one used when a layout is inflated.
 */
package com.Torletor.radioenjoy80.shared.textviewfonts

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.Torletor.radioenjoy80.library.extensions.toTreat

/**
 * A TextView drawn in the Lobster font shipped in the assets.
 */
class TextViewLobster @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        try {
            typeface = Typeface.createFromAsset(context.assets, "fonts/Lobster.otf")
        } catch (e: Exception) {
            // If the font file is missing or unreadable, the view keeps its default typeface.
            e.toTreat()
        }
    }
}
