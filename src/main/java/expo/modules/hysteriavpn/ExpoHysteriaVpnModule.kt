/*
 * Exposes an Android VPN to JavaScript as an Expo module. The connect calls check or normalize a
 * URI, ask for VPN permission only when `VpnService.prepare` says it is needed, and then start
 * `SynoRaService` as a foreground service with an action and the URI as an extra. State flows the
 * other way: `VpnStateStore` calls `stateListener`, which emits `onStateChanged`, while `getState`
 * reads the store directly. `permissionLauncher` is set in `RegisterActivityContracts`, so that
 * block must run before any connect call launches it.
 */
package expo.modules.hysteriavpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class ExpoHysteriaVpnModule : Module() {
    /**
     * The URI string is the launch input, and the Boolean result tells whether VPN permission was
     * granted.
     */
    private lateinit var permissionLauncher: AppContextActivityResultLauncher<String, Boolean>

    /**
     * Held in a field so that `removeListener` in `OnDestroy` gets the same lambda instance that
     * `addListener` got; a new lambda would not match.
     */
    private val stateListener: (String) -> Unit = { state ->
        sendEvent("onStateChanged", mapOf("state" to state))
    }

    override fun definition() = ModuleDefinition {
        Name("ExpoHysteriaVpn")

        Events("onStateChanged")

        RegisterActivityContracts {
            permissionLauncher = registerForActivityResult(VpnPermissionContract())
        }

        OnCreate {
            VpnStateStore.addListener(stateListener)
        }

        OnDestroy {
            VpnStateStore.removeListener(stateListener)
        }

        AsyncFunction("connect") Coroutine { hysteriaUri: String ->
            val context = appContext.reactContext
                ?: throw IllegalArgumentException("Android application context is unavailable")
            if (!hysteriaUri.startsWith("hy2://") &&
                !hysteriaUri.startsWith("hysteria2://") &&
                !hysteriaUri.startsWith("vless://")
            ) {
                throw IllegalArgumentException("Expected a Hysteria 2 or VLESS URI")
            }

            // A null result means the user has already granted VPN permission, so no system dialog
            // is needed.
            if (VpnService.prepare(context) == null) {
                startVpn(context, hysteriaUri)
                return@Coroutine
            }

            // Suspends the coroutine until the activity result arrives, so the service starts only
            // after permission is granted.
            val granted = permissionLauncher.launch(hysteriaUri)
            if (!granted) {
                throw IllegalStateException("VPN permission was denied")
            }
            startVpn(context, hysteriaUri)
        }

        AsyncFunction("connectBlocked") Coroutine { streamUri: String ->
            val context = appContext.reactContext
                ?: throw IllegalArgumentException("Android application context is unavailable")
            // A null result means the input is neither a usable wbstream URI nor a stream.wb.ru
            // link, so the call is rejected before any permission prompt.
            val normalizedStreamUri = normalizeWbStreamUri(streamUri)
                ?: throw IllegalArgumentException("Expected a WB Stream URI")

            if (VpnService.prepare(context) == null) {
                startBlockedVpn(context, normalizedStreamUri)
                return@Coroutine
            }

            val granted = permissionLauncher.launch(normalizedStreamUri)
            if (!granted) {
                throw IllegalStateException("VPN permission was denied")
            }
            startBlockedVpn(context, normalizedStreamUri)
        }

        AsyncFunction("disconnect") {
            // With no context, the call returns quietly instead of throwing, unlike the connect
            // calls.
            val context = appContext.reactContext ?: return@AsyncFunction
            context.startService(
                Intent(context, SynoRaService::class.java).setAction(SynoRaService.ACTION_DISCONNECT),
            )
        }

        AsyncFunction("getState") {
            VpnStateStore.state
        }

        AsyncFunction("showKeyboard") {
            val activity = appContext.currentActivity ?: return@AsyncFunction
            activity.runOnUiThread {
                val currentFocus = activity.currentFocus
                if (currentFocus != null) {
                    // After 100 ms, focus is read again, because the view that had focus when
                    // posting may no longer hold it.
                    currentFocus.postDelayed({
                        val focus = activity.currentFocus
                        if (focus != null) {
                            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // `restartInput` is called before `showSoftInput` so the keyboard
                            // rebinds to the focused view.
                            imm.restartInput(focus)
                            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }, 100)
                }
            }
        }
    }

    private fun startVpn(context: Context, hysteriaUri: String) {
        val intent = Intent(context, SynoRaService::class.java)
            .setAction(SynoRaService.ACTION_CONNECT)
            .putExtra(SynoRaService.EXTRA_URI, hysteriaUri)
        // `startForegroundService` is used so the service can be started from the background on
        // newer Android versions.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun startBlockedVpn(context: Context, streamUri: String) {
        val intent = Intent(context, SynoRaService::class.java)
            .setAction(SynoRaService.ACTION_CONNECT_BLOCKED)
            .putExtra(SynoRaService.EXTRA_URI, streamUri)
        ContextCompat.startForegroundService(context, intent)
    }

    // Accepts a wbstream:// URI or an http(s) stream.wb.ru link and returns the room id as a wbstream:// URI.
    private fun normalizeWbStreamUri(value: String): String? {
        val raw = value.trim()
        if (raw.startsWith("wbstream://", ignoreCase = true)) {
            val roomId = raw.substringAfter("://")
                .substringBefore('?')
                .substringBefore('#')
                .trim()
                .takeIf { it.isNotBlank() }
            return roomId?.let { "wbstream://$it" }
        }

        // `runCatching` turns any parse exception into a null result instead of letting it fail
        // the call.
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        if (uri.scheme !in setOf("https", "http")) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // The dot in the suffix check accepts `live.stream.wb.ru` but rejects `notstream.wb.ru`.
        if (host != "stream.wb.ru" && !host.endsWith(".stream.wb.ru")) return null

        val parts = uri.pathSegments
        val roomIndex = parts.indexOfFirst { it.equals("room", ignoreCase = true) }
        val roomId = when {
            roomIndex >= 0 && roomIndex + 1 < parts.size -> parts[roomIndex + 1]
            else -> parts.lastOrNull()
        }?.trim()?.takeIf { it.isNotBlank() }

        return roomId?.let { "wbstream://$it" }
    }
}
