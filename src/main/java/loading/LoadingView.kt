package loading

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * A small progress dialog shown while a screen saves or loads.
 */
class LoadingView private constructor(private val dialog: Dialog) {

    val isShowing: Boolean
        get() = dialog.isShowing

    fun show() = dialog.show()

    fun hide() = dialog.dismiss()

    companion object {
        fun create(activity: Activity, cancelable: Boolean) = LoadingView(Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(cancelable)
        })
    }
}
