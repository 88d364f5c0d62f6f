// Stand-in for expo-modules-core's AppContext and the Expo host's side of a module: ModuleHost
// sets a module up, calls its functions by name, hands on its events and tears it down.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
    internal var pendingResult: ((Int, Intent?) -> Unit)? = null

    fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
        AppContextActivityResultLauncher(this, contract)

    /** The host hands the launched activity's result to the launch that waits for it. */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        pendingResult?.also { pendingResult = null }?.invoke(resultCode, data)
    }
}

class ModuleHost(module: Module, val appContext: AppContext, onEvent: (String, Map<String, Any?>?) -> Unit) {
    private val definition: ModuleDefinition

    init {
        module.appContext = appContext
        definition = module.definition()
        module.eventSink = { name, body -> if (name in definition.events) onEvent(name, body) }
        definition.activityContracts.forEach { it(appContext) }
        definition.onCreate.forEach { it() }
    }

    val name get() = definition.name
    val functionNames: Set<String> get() = definition.functions.keys

    /** Runs the function on this thread until it returns or suspends; the future ends with its result or error. */
    fun call(name: String, arg: Any? = null): CompletableFuture<Any?> {
        val result = CompletableFuture<Any?>()
        val body = definition.functions[name]
            ?: return result.apply { completeExceptionally(IllegalArgumentException("No function $name")) }
        suspend { body(arg) }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome ->
            // Unit reaches JavaScript as null.
            outcome.fold({ result.complete(it.takeUnless { value -> value == Unit }) }, result::completeExceptionally)
        })
        return result
    }

    fun destroy() = definition.onDestroy.forEach { it() }
}
