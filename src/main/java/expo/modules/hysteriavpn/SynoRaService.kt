/*
 * Runs the VPN as a foreground service. Each intent action picks a direct connect, a connect
 * through a WB Stream relay, or a disconnect, and each job runs on one single-thread worker so
 * setup and teardown never overlap. A direct connect builds the TUN interface and hands its
 * descriptor to a Hysteria or Xray engine, which is found by reflection in synora.Synora. The
 * relay path starts WBStreamRelayController first and builds the tunnel only once the relay
 * reports ready. The started flags record which engines own a tunnel so teardown stops just those,
 * and each step is published through VpnStateStore.
 */
package expo.modules.hysteriavpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val LOG_TAG = "SynoRaService"

class SynoRaService : VpnService() {
    companion object {
        const val ACTION_CONNECT = "org.elrevia.vpn.CONNECT"
        const val ACTION_CONNECT_BLOCKED = "org.elrevia.vpn.CONNECT_BLOCKED"
        const val ACTION_DISCONNECT = "org.elrevia.vpn.DISCONNECT"
        const val EXTRA_URI = "hysteria_uri"
        private const val CHANNEL_ID = "elrevia_vpn_connection"
        private const val NOTIFICATION_ID = 7711
    }

    /**
     * Serialises connect, disconnect and failure handling; callbacks from the engines and the
     * relay are posted here instead of running on their own threads.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var tun2SocksThread: Thread? = null
    private var wbRelay: WBStreamRelayController? = null
    /**
     * Volatile because the worker sets it and the tun2socks thread reads it; it is true while the
     * WB Stream tunnel owns the TUN descriptor, and it stops startBlockedTunnel from starting
     * twice.
     */
    @Volatile private var wbTunnelStarted = false
    @Volatile private var xrayTunnelStarted = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val uri = intent.getStringExtra(EXTRA_URI)
                if (uri.isNullOrBlank()) { fail("VPN configuration is empty"); return START_REDELIVER_INTENT }
                startForeground(NOTIFICATION_ID, notification("Подключение…"))
                worker.execute { connect(uri) }
                return START_REDELIVER_INTENT
            }
            ACTION_CONNECT_BLOCKED -> {
                val uri = intent.getStringExtra(EXTRA_URI)
                if (uri.isNullOrBlank()) { fail("WB Stream link is empty"); return START_NOT_STICKY }
                startForeground(NOTIFICATION_ID, notification("Подключение через WB Stream…"))
                worker.execute { connectBlocked(uri) }
            }
            ACTION_DISCONNECT -> worker.execute { disconnect() }
        }
        // CONNECT_BLOCKED, DISCONNECT, unknown actions and null intents all reach this line, so
        // only a direct connect asks the system to redeliver its intent after the process is
        // killed.
        return START_NOT_STICKY
    }

    override fun onRevoke() { worker.execute { disconnect() }; super.onRevoke() }
    /**
     * Tears down on the calling thread because shutdownNow discards queued tasks, including any
     * disconnect still waiting on the worker.
     */
    override fun onDestroy() { disconnect(); worker.shutdownNow(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    private fun connect(rawUri: String) {
        try {
            stopWbRelay(); disconnectEngineOnly(); VpnStateStore.update("connecting")
            val host = Uri.parse(rawUri).host ?: throw IllegalArgumentException("Server address is missing")
            // The host is resolved before the tunnel exists, so the lookup still uses the normal
            // network; only the Hysteria engine receives the resolved address.
            val serverIp = InetAddress.getByName(host).hostAddress
                ?: throw IllegalStateException("Cannot resolve the VPN server")

            val isXray = rawUri.startsWith("vless://", ignoreCase = true)
            val pfd = createTunnel(excludeOwnApp = isXray)
            // detachFd passes ownership of the descriptor to the native engine; pfd will no longer
            // close it. An engine that does not start gives it back to be closed here.
            val tunFd = pfd.detachFd().toLong()

            try {
                if (isXray) {
                    startXrayEngine(tunFd, rawUri)
                    xrayTunnelStarted = true
                } else {
                    startEngine(tunFd, rawUri, serverIp)
                }
            } catch (t: Throwable) { ParcelFileDescriptor.adoptFd(tunFd.toInt()).close(); throw t }
            VpnStateStore.update("connected"); updateNotification("VPN подключён")
        } catch (t: Throwable) {
            // The cause's message comes first because Method.invoke wraps engine exceptions in
            // InvocationTargetException, whose own message is usually null.
            fail(t.cause?.message ?: t.message ?: "VPN connection failed")
        }
    }

    private fun connectBlocked(streamUri: String) {
        try {
            disconnectEngineOnly(); stopWbRelay(); wbTunnelStarted = false
            VpnStateStore.update("connecting"); updateNotification("Подключение к WB Stream…")
            // The relay's ready and error callbacks are posted to worker so they run in order with
            // other jobs; the relay is given the app's native library directory.
            wbRelay = WBStreamRelayController(
                applicationInfo.nativeLibraryDir,
                streamUri,
                { worker.execute { startBlockedTunnel() } },
                { message -> worker.execute { fail(message) } }
            ).also { it.start() }
        } catch (t: Throwable) { fail(t.cause?.message ?: t.message ?: "WB Stream connection failed") }
    }

    private fun startBlockedTunnel() {
        // Ignores a repeated ready callback from the same relay; the flag is cleared by
        // disconnectEngineOnly or by a failed start below.
        if (wbTunnelStarted) return
        wbTunnelStarted = true
        try {
            val pfd = createTunnel(excludeOwnApp = true)
            val tunFd = pfd.detachFd().toLong()
            // startTun2Socks runs on its own thread so worker stays free for later disconnect and
            // fail jobs; connected is reported once the thread starts, not when the engine
            // confirms.
            tun2SocksThread = Thread({
                try { startTun2Socks(tunFd) } catch (t: Throwable) {
                    // disconnectEngineOnly clears the flag before stopping, so a deliberate stop
                    // is not reported as a failure; an engine that failed gives the descriptor back.
                    if (wbTunnelStarted) { ParcelFileDescriptor.adoptFd(tunFd.toInt()).close(); worker.execute { fail(t.cause?.message ?: t.message ?: "WB Stream TUN engine stopped") } }
                }
            }, "elrevia-tun2socks").apply { start() }
            VpnStateStore.update("connected"); updateNotification("Интернет через WB Stream подключён")
        } catch (t: Throwable) {
            // Cleared before fail so its teardown does not call stopTun2Socks for a tunnel that
            // never started.
            wbTunnelStarted = false
            fail(t.cause?.message ?: t.message ?: "Cannot start WB Stream VPN")
        }
    }

    private fun startEngine(tunFd: Long, rawUri: String, serverIp: String) {
        // Engine classes are looked up by name at runtime, so this module compiles without the
        // engine library; only the main class gets the missing-engine message.
        val engineClass = try { Class.forName("synora.Synora") } catch (e: ClassNotFoundException) {
            throw IllegalStateException("Hysteria engine is not bundled. Build mobile/native/synora and copy the AAR into android/libs.")
        }
        val protectorClass = Class.forName("synora.Protector")
        val listenerClass = Class.forName("synora.Listener")
        // A dynamic proxy implements the engine's Protector interface and calls VpnService.protect
        // on the socket descriptor it is given, so that socket bypasses the tunnel; Object methods
        // are answered by hand because no real object backs the proxy.
        val protector = Proxy.newProxyInstance(protectorClass.classLoader, arrayOf(protectorClass)) { _, m, a ->
            when (m.name) { "protect" -> protect((a?.firstOrNull() as Number).toInt()); "toString" -> "SynoRaProtector"; "hashCode" -> System.identityHashCode(this); "equals" -> false; else -> null }
        }
        // State changes go straight to VpnStateStore on the engine's thread, while errors are
        // posted to worker so teardown runs in order.
        val listener = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, m, a ->
            when (m.name) { "onStateChanged" -> VpnStateStore.update(a?.firstOrNull()?.toString() ?: "connected"); "onError" -> worker.execute { fail(a?.firstOrNull()?.toString() ?: "VPN engine stopped") }; "toString" -> "SynoRaListener"; "hashCode" -> System.identityHashCode(this); "equals" -> false; else -> null }
        }
        // The name is matched ignoring case, so start and Start both match; the first match is
        // invoked with a null receiver, which means it must be static.
        val start = engineClass.methods.firstOrNull { it.name.equals("start", true) }
            ?: throw IllegalStateException("Hysteria engine has no Start method")
        start.invoke(null, tunFd, rawUri, serverIp, protector, listener)
    }

    private fun startTun2Socks(tunFd: Long) {
        val engineClass = Class.forName("synora.Synora")
        val start = engineClass.methods.firstOrNull { it.name.equals("startTun2Socks", true) }
            ?: throw IllegalStateException("WB Stream TUN engine is not bundled")
        start.invoke(null, tunFd, 1500L, 18808L, "", "")
    }

    private fun startXrayEngine(tunFd: Long, rawUri: String) {
        val engineClass = Class.forName("synora.Synora")
        val protectorClass = Class.forName("synora.Protector")
        val listenerClass = Class.forName("synora.Listener")
        val protector = Proxy.newProxyInstance(protectorClass.classLoader, arrayOf(protectorClass)) { _, m, a ->
            when (m.name) { "protect" -> protect((a?.firstOrNull() as Number).toInt()); "toString" -> "ElreViaXrayProtector"; "hashCode" -> System.identityHashCode(this); "equals" -> false; else -> null }
        }
        val listener = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, m, a ->
            when (m.name) { "onStateChanged" -> VpnStateStore.update(a?.firstOrNull()?.toString() ?: "connected"); "onError" -> worker.execute { fail(a?.firstOrNull()?.toString() ?: "Xray engine stopped") }; "toString" -> "ElreViaXrayListener"; "hashCode" -> System.identityHashCode(this); "equals" -> false; else -> null }
        }
        val start = engineClass.methods.firstOrNull { it.name.equals("startXray", true) }
            ?: throw IllegalStateException("Xray engine is not bundled")
        start.invoke(null, tunFd, rawUri, protector, listener)
    }

    private fun createTunnel(excludeOwnApp: Boolean): ParcelFileDescriptor {
        val builder = Builder().setSession("ВДостатке VPN").setMtu(1500)
            .addAddress("10.77.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .setBlocking(true)
        // Used for Xray and the WB Stream relay so their own connections skip the tunnel; the
        // Hysteria path keeps the app inside and relies on protect.
        if (excludeOwnApp) builder.addDisallowedApplication(packageName)
        // establish returns null when the app does not hold VPN consent, for example when the
        // consent from VpnService.prepare was never approved or was revoked.
        return builder.establish() ?: throw IllegalStateException("Android did not create the VPN tunnel")
    }

    private fun disconnect() {
        // States go disconnecting, then engine and relay stop, then disconnected, so listeners
        // never see disconnected while anything is still running.
        VpnStateStore.update("disconnecting"); disconnectEngineOnly(); stopWbRelay(); wbTunnelStarted = false
        VpnStateStore.update("disconnected"); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    private fun disconnectEngineOnly() {
        // Both flags are read and cleared before any stop call; stop is always attempted, but
        // stopXray and stopTun2Socks are called only for tunnels that were started.
        val hadBlockedTunnel = wbTunnelStarted; wbTunnelStarted = false
        val hadXrayTunnel = xrayTunnelStarted; xrayTunnelStarted = false
        // Any failure here, including an absent engine library, is swallowed so the rest of
        // teardown still runs.
        try {
            val engine = Class.forName("synora.Synora")
            engine.methods.firstOrNull { it.name.equals("stop", true) }?.invoke(null)
            if (hadXrayTunnel) engine.methods.firstOrNull { it.name.equals("stopXray", true) }?.invoke(null)
            if (hadBlockedTunnel) engine.methods.firstOrNull { it.name.equals("stopTun2Socks", true) }?.invoke(null)
        } catch (_: Throwable) { /* ignore */ }
        tun2SocksThread = null
    }

    private fun stopWbRelay() { wbRelay?.stop(); wbRelay = null }

    /**
     * Every error path ends here: it tears down like disconnect, then posts an error notification
     * after stopForeground has removed the ongoing one.
     */
    private fun fail(message: String) {
        Log.e(LOG_TAG, message); stopWbRelay(); disconnectEngineOnly(); VpnStateStore.update("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE); updateNotification("Ошибка подключения"); stopSelf()
    }

    /**
     * Tapping the notification opens the app's launch activity when one exists; FLAG_IMMUTABLE is
     * required for apps targeting Android 12 or later.
     */
    private fun notification(text: String): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("ВДостатке VPN").setContentText(text).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) { val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT; builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags)) }
        return builder.build()
    }

    private fun updateNotification(text: String) { getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text)) }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN connection", NotificationManager.IMPORTANCE_LOW))
        }
    }
}
