package com.renlebex.hd501.util

import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket

object Utils {

    /**
     * Decodes base64 text, standard or URL-safe; "" when it is neither.
     */
    fun decode(text: String): String {
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            try {
                return String(Base64.decode(text.trim(), flags), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // try the next alphabet
            }
        }
        return ""
    }

    /**
     * The time a TCP connect to address:port takes, as "123ms", or "连接失败" when it fails
     * within three seconds. Blocks: call it off the UI thread.
     */
    fun tcping(address: String, port: Int): String {
        val start = System.currentTimeMillis()
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
            "${System.currentTimeMillis() - start}ms"
        } catch (e: Exception) {
            "连接失败"
        }
    }
}
