/*
 * Launches the relay executable as a child process with the stream URI and port 18808, and turns
 * its start-up and exit into the onReady and onError callbacks. start spawns it and two threads:
 * one copies its merged output to the log line by line, and the other checks the port every 200 ms
 * for up to 30 s. stop sets stopped before it kills the process. The watcher thread shares process
 * and stopped, so it stays silent on an exit that stop caused.
 */
package expo.modules.hysteriavpn

import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

private const val LOG_TAG = "WBStreamRelay"
private const val RELAY_PORT = 18808
private const val READY_TIMEOUT_MS = 30_000L

/**
 * Runs the WB Stream relay shipped as libwbrelay.so in the app's native library folder; it serves
 * SOCKS5 on 127.0.0.1:18808. onReady runs once that port accepts; onError runs when the relay exits
 * or does not open the port in time, unless stop() was called.
 */
class WBStreamRelayController(
    private val nativeLibraryDir: String?,
    private val streamUri: String,
    private val onReady: () -> Unit,
    private val onError: (String) -> Unit,
) {
    @Volatile private var process: Process? = null
    @Volatile private var stopped = false

    fun start() {
        val binary = File(nativeLibraryDir ?: throw IllegalStateException("Native library folder is unknown"), "libwbrelay.so")
        if (!binary.canExecute()) throw IllegalStateException("WB Stream relay is not bundled")
        val relay = ProcessBuilder(binary.path, streamUri, RELAY_PORT.toString()).redirectErrorStream(true).start()
        process = relay
        Thread({ relay.inputStream.bufferedReader().forEachLine { Log.i(LOG_TAG, it) } }, "elrevia-wbrelay-log").start()
        Thread({ watch(relay) }, "elrevia-wbrelay").start()
    }

    fun stop() {
        stopped = true
        process?.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
    }

    private fun watch(relay: Process) {
        val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
        while (relay.isAlive && !stopped) {
            if (portAccepts()) { onReady(); break }
            if (System.currentTimeMillis() > deadline) {
                relay.destroy()
                if (!stopped) onError("WB Stream relay did not open port $RELAY_PORT")
                return
            }
            Thread.sleep(200)
        }
        // After onReady the watcher still blocks here until the relay exits, so a relay that dies
        // later still raises onError.
        val code = relay.waitFor()
        if (!stopped) onError("WB Stream relay exited with code $code")
    }

    private fun portAccepts() = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", RELAY_PORT), 500) }
    }.isSuccess
}
