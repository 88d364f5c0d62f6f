// The start: the Expo host's part for this module, under Robolectric. It calls the functions given
// in -Dcalls in order, each followed by its argument if it has one, answers the VPN dialog with
// allow (or deny, when the word deny is given), and prints each event, result or error and the
// service's notification text.
package examples

import host.AndroidHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val words = System.getProperty("calls", "getState").trim().split(Regex("\\s+")).toMutableList()
        // Only the first deny is removed, and one deny anywhere makes every dialog answer deny.
        val allowVpn = !words.remove("deny")
        val host = AndroidHost()
        println("module ${host.expo.name}")
        var printed = 0
        while (words.isNotEmpty()) {
            val name = words.removeAt(0)
            // The next word becomes this call's argument unless it names a module function, so
            // "connect getState" calls connect with null and then calls getState.
            val arg = words.firstOrNull()?.takeIf { it !in host.expo.functionNames }?.also { words.removeAt(0) }
            println("> $name ${arg ?: ""}")
            val outcome = try {
                "result: ${host.call(name, arg, allowVpn)}"
            } catch (e: Exception) {
                "error: ${e.message}"
            }
            // Only the events this call added are printed, because printed counts those already
            // shown.
            host.events.drop(printed).forEach { println("event onStateChanged: $it") }
            printed = host.events.size
            println(outcome)
            println("notification: ${host.notificationText()}")
        }
        // close runs the module's OnDestroy hooks.
        host.close()
    }
}
