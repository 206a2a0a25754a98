/*
 * Builds Handlers for a Looper, preferring asynchronous ones whose messages are not held back by
 * synchronization barriers, and wraps them as MainDispatcher instances through HandlerDispatcher.
 * The main-thread dispatcher is built eagerly when the object loads.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object ChoreographerHelper {

    @Volatile
    private var choreographer: Choreographer? = null


    /**
     * runCatching turns any failure while building, such as a reflection error, into a null
     * dispatcher instead of failing the object's initialisation.
     */
    private val mainDispatcher =
        runCatching { HandlerDispatcher(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

    fun createHandler(looper: Looper, async: Boolean): Handler {
        return when {
            !async -> Handler(looper)
            // API 28 and later have the public Handler.createAsync; it is reached through
            // reflection here.
            Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            // On API 16 to 27 the hidden constructor with an async flag is used, passing true. If
            // it is missing, the catch returns a plain synchronous Handler straight from
            // createHandler.
            Build.VERSION.SDK_INT >= 16 -> {
                val ctor = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType,
                    )
                } catch (e: NoSuchMethodException) {
                    // Fallback to a synchronous Handler.
                    return Handler(looper)
                }
                ctor.newInstance(looper, null, true)
            }
            else -> Handler(looper)
        }
    }

    // 生成主线程Dispatcher的方法 参数handler,name
    internal fun createDispatcher(handler: Handler, name: String?): MainDispatcher =
        HandlerDispatcher(handler, name)
}
