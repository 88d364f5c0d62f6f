/*
 * Process-wide holder of the latest VPN state string; update stores the value, then calls each
 * registered listener synchronously on the caller's thread.
 */
package expo.modules.hysteriavpn

import java.util.concurrent.CopyOnWriteArraySet

object VpnStateStore {
  @Volatile var state: String = "disconnected"
    private set

  private val listeners = CopyOnWriteArraySet<(String) -> Unit>()

  fun update(value: String) {
    state = value
    listeners.forEach { it(value) }
  }

  fun addListener(listener: (String) -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: (String) -> Unit) {
    listeners.remove(listener)
  }
}
