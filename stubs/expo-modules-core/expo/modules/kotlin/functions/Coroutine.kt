// Stand-in for expo-modules-core's suspending function form: AsyncFunction(name) Coroutine { arg -> }.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinition

class AsyncFunctionBuilder(internal val definition: ModuleDefinition, internal val name: String)

@Suppress("UNCHECKED_CAST")
infix fun <P0, R> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) {
    /**
     * Expo converts the argument to the parameter type and rejects a mismatch; this cast is
     * unchecked, so a wrong type fails only where body uses it.
     */
    definition.functions[name] = { arg -> body(arg as P0) }
}
