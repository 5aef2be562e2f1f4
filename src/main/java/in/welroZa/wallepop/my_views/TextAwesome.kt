package `in`.welroZa.wallepop.my_views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A plain text label used as a small button ("Delete", "✕", "▶"). */
class TextAwesome @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
