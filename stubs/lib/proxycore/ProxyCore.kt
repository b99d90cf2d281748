/*
 * Stand-in for the tunnel core, the native proxy engine that the VPN service hands its interface
 * and its config to. That engine is a device-level part that can't be had here, so this plain
 * replacement only takes the config (refusing one that is not JSON), keeps it, and drains the
 * interface's packets on a thread of its own until stop() is called.
 */
package proxycore

import android.os.ParcelFileDescriptor
import org.json.JSONObject
import java.io.FileInputStream
import java.io.IOException
import kotlin.concurrent.thread

object ProxyCore {
    @Volatile
    var running = false
        private set

    /** The config of the last start. */
    var config = ""
        private set

    fun start(tun: ParcelFileDescriptor, config: String) {
        JSONObject(config)
        this.config = config
        running = true
        val packets = FileInputStream(tun.fileDescriptor)
        thread(isDaemon = true, name = "proxy-core") {
            val packet = ByteArray(32767)
            try {
                while (running && packets.read(packet) >= 0) {
                    // the stand-in carries no traffic: each packet is dropped
                }
            } catch (e: IOException) {
                // the interface was closed
            }
        }
    }

    fun stop() {
        running = false
    }
}
