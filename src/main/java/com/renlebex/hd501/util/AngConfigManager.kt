package com.renlebex.hd501.util

import com.renlebex.hd501.AngApplication
import com.renlebex.hd501.dto.AngConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the imported servers and the selected one, saved in the app's default preferences.
 */
object AngConfigManager {
    private const val PREF_ANG_CONFIG = "pref_ang_config"
    private const val VMESS = "vmess://"

    lateinit var app: AngApplication

    var configs = AngConfig()
        private set

    /**
     * Loads the saved servers.
     */
    fun inject(app: AngApplication) {
        this.app = app
        configs = AngConfig()
        val saved = app.defaultDPreference.getPrefString(PREF_ANG_CONFIG, "")
        if (saved == "") return
        try {
            val json = JSONObject(saved)
            configs.selected = json.optString("selected")
            val list = json.getJSONArray("vmess")
            for (i in 0 until list.length()) configs.vmess.add(fromJson(list.getJSONObject(i)))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun selected(): AngConfig.VmessBean? = configs.vmess.firstOrNull { it.guid == configs.selected }

    /**
     * Imports the vmess:// links of a decoded subscription, one a line, in place of the servers
     * that subscription brought before, and selects the first. Returns how many it imported;
     * with none, the earlier servers stay.
     */
    fun importBatchConfig(servers: String, subid: String): Int {
        val beans = servers.lines().map { it.trim() }.filter { it.startsWith(VMESS) }.mapNotNull {
            try {
                fromJson(JSONObject(Utils.decode(it.substring(VMESS.length))))
            } catch (e: JSONException) {
                null
            }
        }
        if (beans.isEmpty()) return 0
        beans.forEach { it.subid = subid }
        configs.vmess.removeAll { it.subid == subid }
        configs.vmess.addAll(beans)
        configs.selected = beans[0].guid
        save()
        return beans.size
    }

    /**
     * Adds a custom config (the tunnel core's JSON) as a server of its own; its first outbound's
     * server is the address that the latency test uses. False when the text is not JSON.
     */
    fun importCustomizeConfig(server: String): Boolean {
        val json = try {
            JSONObject(server)
        } catch (e: JSONException) {
            return false
        }
        val bean = AngConfig.VmessBean(configType = AngConfig.TYPE_CUSTOM, custom = server,
            remarks = json.optString("remarks", "自定义配置"))
        val settings = json.optJSONArray("outbounds")?.optJSONObject(0)?.optJSONObject("settings")
        (settings?.optJSONArray("vnext") ?: settings?.optJSONArray("servers"))?.optJSONObject(0)?.let {
            bean.address = it.optString("address")
            bean.port = it.optInt("port")
        }
        configs.vmess.add(bean)
        if (selected() == null) configs.selected = bean.guid
        save()
        return true
    }

    private fun save() {
        val list = JSONArray()
        configs.vmess.forEach { list.put(toJson(it)) }
        val json = JSONObject().put("selected", configs.selected).put("vmess", list)
        app.defaultDPreference.setPrefString(PREF_ANG_CONFIG, json.toString())
    }

    /** A server in the JSON of a vmess:// link, with what this app adds to it. */
    private fun toJson(bean: AngConfig.VmessBean): JSONObject = JSONObject()
        .put("v", "2").put("ps", bean.remarks).put("add", bean.address).put("port", bean.port)
        .put("id", bean.id).put("aid", bean.alterId).put("net", bean.network)
        .put("type", bean.headerType).put("host", bean.requestHost).put("path", bean.path)
        .put("tls", bean.streamSecurity).put("guid", bean.guid).put("configType", bean.configType)
        .put("subid", bean.subid).put("custom", bean.custom)

    private fun fromJson(json: JSONObject): AngConfig.VmessBean {
        val bean = AngConfig.VmessBean(
            remarks = json.optString("ps"), address = json.getString("add"),
            port = json.optString("port").toIntOrNull() ?: 0, id = json.optString("id"),
            alterId = json.optString("aid").toIntOrNull() ?: 0, network = json.optString("net", "tcp"),
            headerType = json.optString("type", "none"), requestHost = json.optString("host"),
            path = json.optString("path"), streamSecurity = json.optString("tls"),
            configType = json.optInt("configType", AngConfig.TYPE_VMESS),
            subid = json.optString("subid"), custom = json.optString("custom"))
        if (json.has("guid")) bean.guid = json.getString("guid")
        return bean
    }
}
