// Stand-in for what Android and the Expo host do around the module under Robolectric: the module
// named in expo-module.config.json is set up with an application and an activity, the VPN dialog
// is answered, and the services it starts get their intents on one SynoRaService instance,
// created on first use, as the system would.
package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import expo.modules.hysteriavpn.SynoRaService
import expo.modules.hysteriavpn.VpnStateStore
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class AndroidHost {
    init {
        // Robolectric resets no static state of the shadows named in robolectric.properties.
        ShadowSynora.reset(); ShadowDetachableParcelFileDescriptor.reset()
    }

    val app = RuntimeEnvironment.getApplication().apply {
        // On a device the package manager sets nativeLibraryDir to the app's installed native
        // libraries; here it is whatever the wbrelay.dir property gives, and null when that
        // property is unset.
        applicationInfo.nativeLibraryDir = System.getProperty("wbrelay.dir")
    }
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = CopyOnWriteArrayList<String>()
    val expo = ModuleHost(loadModule(), AppContext(app, activity)) { _, body -> events += body?.get("state").toString() }
    val serviceIntents = mutableListOf<Intent>()
    var service: SynoRaService? = null
        private set

    /**
     * Calls a module function as JavaScript does, answers the VPN dialog if it opens, runs the
     * services started, and returns the result (or throws the error) once the VPN state settles.
     */
    fun call(name: String, arg: Any? = null, allowVpn: Boolean = true): Any? {
        val result = expo.call(name, arg)
        if (shadowOf(activity).nextStartedActivityForResult != null) {
            if (allowVpn) ShadowVpnService.setPrepareResult(null)
            expo.appContext.onActivityResult(if (allowVpn) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        settle()
        try {
            return result.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Waits until the state is connected or disconnected and no event came for half a second. */
    fun settle() {
        var seen = -1
        var quietSince = 0L
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            deliverStartedServices()
            val now = System.currentTimeMillis()
            if (events.size != seen) {
                seen = events.size
                quietSince = now
            } else if (VpnStateStore.state in setOf("connected", "disconnected") && now - quietSince >= 500) {
                return
            }
            Thread.sleep(20)
        }
        throw AssertionError("VPN state did not settle: ${VpnStateStore.state}")
    }

    fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun close() = expo.destroy()

    private fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            serviceIntents += intent
            // Android destroys a service after stopSelf and creates a new instance for the next
            // start; this keeps the first instance for every later intent and never calls
            // onDestroy.
            val running = service ?: Robolectric.buildService(SynoRaService::class.java).create().get().also { service = it }
            running.onStartCommand(intent, 0, serviceIntents.size)
        }
    }

    private fun loadModule(): Module {
        val config = JSONObject(File("expo-module.config.json").readText())
        val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
        return Class.forName(className).getDeclaredConstructor().newInstance() as Module
    }
}
