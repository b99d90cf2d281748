package com.renlebex.hd501.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.renlebex.hd501.dto.AngConfig
import com.renlebex.hd501.util.AngConfigManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import proxycore.ProxyCore

/**
 * Builds the VPN interface for the selected server and hands it, with the server's config, to the
 * tunnel core. Each change of state is broadcast (ACTION_STATE, extra "running") for MainActivity;
 * stopService ends the connection.
 */
class AngVpnService : VpnService() {
    companion object {
        const val ACTION_STATE = "com.renlebex.hd501.action.VPN_STATE"

        @Volatile
        var running = false
            private set
    }

    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bean = AngConfigManager.selected()
        if (tun != null || bean == null) return START_NOT_STICKY
        // "0" global, "3" smart: the interface takes all traffic either way; in smart mode the
        // core's routing sends mainland traffic out directly.
        val mode = AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", "3")
        tun = Builder().setSession(bean.remarks)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDisallowedApplication(packageName)
            .establish()
        if (tun == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        ProxyCore.start(tun!!, coreConfig(bean, mode))
        setRunning(true)
        return START_STICKY
    }

    override fun onDestroy() {
        if (tun != null) {
            ProxyCore.stop()
            tun!!.close()
            tun = null
            setRunning(false)
        }
        super.onDestroy()
    }

    private fun setRunning(value: Boolean) {
        running = value
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("running", value))
    }

    /**
     * The tunnel core's config for the server: a custom config as it is; else a vmess outbound,
     * with, in smart mode, mainland addresses and sites routed direct.
     */
    private fun coreConfig(bean: AngConfig.VmessBean, mode: String): String {
        if (bean.configType == AngConfig.TYPE_CUSTOM) return bean.custom
        val user = JSONObject().put("id", bean.id).put("alterId", bean.alterId)
        val server = JSONObject().put("address", bean.address).put("port", bean.port)
            .put("users", JSONArray().put(user))
        val stream = JSONObject().put("network", bean.network).put("security", bean.streamSecurity)
            .put("host", bean.requestHost).put("path", bean.path).put("headerType", bean.headerType)
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        val rules = JSONArray()
        if (mode != "0") {
            rules.put(JSONObject().put("type", "field").put("outboundTag", "direct")
                .put("ip", JSONArray().put("geoip:cn").put("geoip:private")))
            rules.put(JSONObject().put("type", "field").put("outboundTag", "direct")
                .put("domain", JSONArray().put("geosite:cn")))
        }
        return JSONObject().put("outbounds", JSONArray().put(proxy).put(direct))
            .put("routing", JSONObject().put("rules", rules)).toString()
    }
}
