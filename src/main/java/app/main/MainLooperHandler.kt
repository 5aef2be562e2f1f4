/*
 * Builds a Handler for a Looper, preferring an asynchronous one whose messages are not held back
 * by sync barriers, and exposes a coroutine dispatcher on the main looper built from it.
 */
package app.main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainLooperHandler  {
    @Volatile
    private var choreographer: Choreographer? = null
   @JvmField
   val main: HandlerDispatcher? = try {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
    } catch (e: Throwable) {
        null
    }
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return when {
            async -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later the static createAsync is called reflectively, so the
                    // receiver is null.
                    val factory = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    return factory(null, looper) as Handler
                }
                try {
                    // Older releases use the hidden constructor that takes an async flag, passed
                    // as true.
                    val ctor = Handler::class.java.getDeclaredConstructor(
                            Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                    )
                    ctor.newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    // Constructor absent. Fall back to non-async constructor.
                    Handler(looper)
                }
            }
            else -> Handler(looper)
        }
    }
}
