/*
 * Drives the VPN module end to end under Robolectric through AndroidHost, which calls its
 * functions, answers the VPN dialog and delivers the started service intents. ShadowSynora,
 * ShadowVpnBuilder and ShadowDetachableParcelFileDescriptor record what the engine got, how the
 * tunnel was set up and which descriptors were handed over, while VpnStateStore and host.events
 * show the path the state took. The WB Stream tests run the real relay and probe its port 18808.
 */
package expo.modules.hysteriavpn

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import host.AndroidHost
import host.ShadowDetachableParcelFileDescriptor
import host.ShadowSynora
import host.ShadowVpnBuilder
import java.io.IOException
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ExpoHysteriaVpnModuleTest {
    private val host = AndroidHost()

    @After
    fun tearDown() {
        // host.call waits for the state to settle, so the engine, the relay and the service are
        // stopped before the module is torn down.
        if (VpnStateStore.state != "disconnected") host.call("disconnect")
        host.close()
    }

    @Test
    fun getStateAndEventsFollowTheStoreWhileTheModuleLives() {
        VpnStateStore.update("connecting")
        assertEquals("connecting", host.expo.call("getState").get())
        // After close the module's teardown has run, so the later update must not reach events;
        // only connecting, sent while the module lived, is listed.
        host.close()
        VpnStateStore.update("disconnected")
        assertEquals(listOf("connecting"), host.events)
    }

    @Test
    fun showKeyboardShowsTheSoftKeyboardForTheFocusedViewAfter100Ms() {
        val field = EditText(host.activity)
        host.activity.setContentView(field)
        shadowOf(host.activity).setCurrentFocus(field)
        val imm = shadowOf(host.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        host.expo.call("showKeyboard").get()
        // Idling 99 ms and then 1 ms pins the delay at exactly 100 ms, because the keyboard is
        // still hidden one millisecond early.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS)
        assertFalse(imm.isSoftInputVisible)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(imm.isSoftInputVisible)
    }

    @Test
    fun connectHysteriaAfterTheDialogIsAllowed() {
        // The prepare result is not null by default, so the dialog opens and host.call answers it
        // with allow.
        host.call("connect", "hysteria2://pw@127.0.0.1:8443")
        assertEquals("connecting", host.events.first())
        assertEquals("connected", host.events.last())
        assertEquals(listOf(ShadowVpnBuilder.establishedFd.toLong(), "hysteria2://pw@127.0.0.1:8443", "127.0.0.1"), ShadowSynora.hysteria)
        assertTrue(ShadowVpnBuilder.tunnel.containsAll(listOf("address 10.77.0.2/32", "route 0.0.0.0/0")))
        // A Hysteria tunnel leaves no app out, unlike the VLESS and WB Stream tunnels, which
        // exclude the app's own package.
        assertTrue(ShadowVpnBuilder.tunnel.none { it.startsWith("disallowed") })
        assertEquals("VPN подключён", host.notificationText())
    }

    @Test
    fun connectVlessWithPermissionGrantedLeavesTheAppOutOfTheTunnel() {
        ShadowVpnService.setPrepareResult(null)
        host.call("connect", "vless://id@127.0.0.1:443")
        assertEquals("vless://id@127.0.0.1:443", ShadowSynora.xray[1])
        assertTrue(ShadowVpnBuilder.tunnel.contains("disallowed ${host.app.packageName}"))
        assertEquals("connected", VpnStateStore.state)
    }

    @Test
    fun deniedPermissionFailsAndStartsNoService() {
        val error = assertThrows(IllegalStateException::class.java) {
            // allowVpn false answers the dialog with RESULT_CANCELED, and host.call unwraps the
            // failed future, so the module's own exception arrives here.
            host.call("connect", "hysteria2://pw@127.0.0.1:8443", allowVpn = false)
        }
        assertEquals("VPN permission was denied", error.message)
        assertNull(host.service)
    }

    @Test
    fun wrongSchemeIsRefusedAndAnUnresolvableHostEndsDisconnected() {
        // A refused scheme raises no event: the two events checked below come only from the hy2
        // link, which is accepted as Hysteria 2.
        val error = assertThrows(IllegalArgumentException::class.java) { host.call("connect", "ftp://example.com") }
        assertEquals("Expected a Hysteria 2 or VLESS URI", error.message)
        // A host under .invalid never resolves, so this connect goes from connecting back to
        // disconnected without ever reaching connected.
        host.call("connect", "hy2://pw@nowhere.invalid:443")
        assertEquals(listOf("connecting", "disconnected"), host.events)
        assertEquals("Ошибка подключения", host.notificationText())
    }

    @Test
    fun anEngineThatCannotStartClosesTheTunnelItWasGiven() {
        // With startError set, every engine start throws. The Hysteria connect ends at
        // disconnected, and the WB Stream connect passes through connected before it drops.
        ShadowSynora.startError = "engine failed"
        host.call("connect", "hysteria2://pw@127.0.0.1:8443")
        host.call("connectBlocked", "wbstream://demo42")
        assertEquals(listOf("connecting", "disconnected", "connecting", "connected", "disconnected"), host.events)
        assertEquals(2, ShadowDetachableParcelFileDescriptor.detached.size)
        assertTrue(ShadowDetachableParcelFileDescriptor.detached.none { it.fileDescriptor.valid() })
    }

    @Test
    fun disconnectAndRevokeStopTheEngineAndTheService() {
        host.call("connect", "hysteria2://pw@127.0.0.1:8443")
        host.events.clear()
        host.call("disconnect")
        assertEquals(listOf("disconnecting", "disconnected"), host.events)
        assertNull(ShadowSynora.hysteria)
        assertTrue(shadowOf(host.service).isStoppedBySelf)

        host.call("connect", "hysteria2://pw@127.0.0.1:8443")
        host.events.clear()
        // onRevoke is called directly, as the system does when VPN permission is withdrawn, so
        // settle is needed to wait for the state.
        host.service!!.onRevoke()
        host.settle()
        assertEquals(listOf("disconnecting", "disconnected"), host.events)
        assertNull(ShadowSynora.hysteria)
        assertNull(host.notificationText())
    }

    @Test
    fun connectBlockedRunsTheTunnelThroughTheRelayUntilDisconnect() {
        host.call("connectBlocked", "https://stream.wb.ru/room/demo42?from=app")
        assertEquals("wbstream://demo42", host.serviceIntents.single().getStringExtra(SynoRaService.EXTRA_URI))
        Socket("127.0.0.1", 18808).close()
        assertTrue(ShadowVpnBuilder.tunnel.contains("disallowed ${host.app.packageName}"))
        assertEquals(18808L, ShadowSynora.tun2SocksPort)
        assertEquals("connected", VpnStateStore.state)
        assertEquals("Интернет через WB Stream подключён", host.notificationText())

        host.call("disconnect")
        assertThrows(IOException::class.java) { Socket("127.0.0.1", 18808).close() }
        assertNull(ShadowSynora.tun2SocksPort)
        assertEquals("disconnected", VpnStateStore.state)
    }

    @Test
    fun streamLinksAreNormalisedToTheRoom() {
        ShadowVpnService.setPrepareResult(null)
        // Calls the module directly, without settling, and reads the URI extra of the next started
        // service; the null prepare result keeps the dialog closed.
        fun started(link: String): String? {
            host.expo.call("connectBlocked", link).get()
            return shadowOf(host.app).nextStartedService.getStringExtra(SynoRaService.EXTRA_URI)
        }
        assertEquals("wbstream://demo42", started("wbstream://demo42#x"))
        assertEquals("wbstream://last", started("https://eu.stream.wb.ru/join/last"))
        for (link in listOf("http://example.com/room/demo42", "wbstream://")) {
            val error = assertThrows(ExecutionException::class.java) { host.expo.call("connectBlocked", link).get() }
            assertEquals("Expected a WB Stream URI", error.cause?.message)
        }
    }

    @Test
    fun aRelayThatDiesOrIsMissingEndsDisconnected() {
        host.call("connectBlocked", "wbstream://demo42")
        // Kills the relay process from outside, so the controller sees it exit and the tunnel ends
        // disconnected.
        ProcessHandle.allProcesses().filter { it.info().commandLine().orElse("").contains("libwbrelay.so") }.forEach { it.destroy() }
        host.settle()
        assertEquals(listOf("connecting", "connected", "disconnected"), host.events)
        assertNull(ShadowSynora.tun2SocksPort)

        host.events.clear()
        // An empty folder holds no libwbrelay.so, so the relay cannot start and the state never
        // reaches connected.
        host.app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("nolib").toString()
        host.call("connectBlocked", "wbstream://demo42")
        assertEquals(listOf("connecting", "disconnected"), host.events)
    }
}
