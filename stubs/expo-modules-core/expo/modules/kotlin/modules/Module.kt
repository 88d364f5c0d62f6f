// Stand-in for expo-modules-core's module API (the real one needs the React Native runtime):
// only what ExpoHysteriaVpnModule calls. expo.modules.kotlin.ModuleHost runs it as the host does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder

abstract class Module {
    lateinit var appContext: AppContext
    internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventSink(name, body)

    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    internal var name = ""
    internal val events = mutableSetOf<String>()
    internal val activityContracts = mutableListOf<AppContext.() -> Unit>()
    internal val onCreate = mutableListOf<() -> Unit>()
    internal val onDestroy = mutableListOf<() -> Unit>()
    internal val functions = mutableMapOf<String, suspend (Any?) -> Any?>()

    init { block() }

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events += names }

    fun RegisterActivityContracts(body: AppContext.() -> Unit) { activityContracts += body }

    fun OnCreate(body: () -> Unit) { onCreate += body }

    fun OnDestroy(body: () -> Unit) { onDestroy += body }

    /**
     * The argument is dropped here, whereas Expo rejects a call with more arguments than the
     * function takes.
     */
    fun <R> AsyncFunction(name: String, body: () -> R) { functions[name] = { body() } }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)
}
