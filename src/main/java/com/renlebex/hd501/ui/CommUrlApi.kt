package com.renlebex.hd501.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import com.renlebex.hd501.AngApplication
import com.renlebex.hd501.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * The app's API server and the local key-value store that every screen shares.
 */
object CommUrlApi {
    private const val PREFS_NAME = "com.renlebex.hd501"
    /** Seconds between two info refreshes, and between two upgrade checks. */
    private const val INFO_INTERVAL = 60L
    private const val UPDATE_INTERVAL = 3600L

    /** The user fields of a login answer and the local keys they are stored under. */
    private val USER_KEYS = listOf("token" to "user_token", "level" to "user_level",
        "username" to "user_nick", "level_name" to "level_name", "endtime" to "user_endtime")

    fun getLocalKV(context: Context, key: String): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "")!!

    fun setLocalKV(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    fun build_alert(activity: Activity, title: String, msg: String, button: String, cb: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
            .setPositiveButton(button) { _, _ -> cb() }
            .show()
    }

    /**
     * An alert with two buttons: cb1 runs for button1, cb2 for button2.
     */
    fun build_alert2(activity: Activity, title: String, msg: String, button1: String, button2: String,
                     cb1: () -> Unit, cb2: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
            .setNegativeButton(button1) { _, _ -> cb1() }
            .setPositiveButton(button2) { _, _ -> cb2() }
            .show()
    }

    /**
     * The server's root: the local key "api_root" when set, else the api_root string resource.
     */
    private fun getRoot(context: Context): String =
        getLocalKV(context, "api_root").ifEmpty { context.getString(R.string.api_root) }

    /**
     * url with the common query (user token, device id, version, platform) and then params, which
     * start with '&'.
     */
    fun build_url(context: Context, url: String, params: String): String {
        val common = "user_token=" + encode(getLocalKV(context, "user_token")) +
                "&deviceid=" + encode(AngApplication.NoticeTask().getUniqueId(context)) +
                "&ver=" + encode(getVersionName(context)) + "&platform=android"
        return url + (if (url.contains("?")) "&" else "?") + common + params
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** A blocking GET: the body, or "" on any failure. */
    private fun get(url: String): String = try {
        URL(url).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

    fun getAction(context: Context, url: String): String = get(build_url(context, url, ""))

    fun doLogin(context: Context, account: String, vcode: String, password: String): String =
        get(build_url(context, getRoot(context) + "/api/login", accountParams(account, vcode, password)))

    fun doRegister(context: Context, account: String, vcode: String, password: String): String =
        get(build_url(context, getRoot(context) + "/api/register", accountParams(account, vcode, password)))

    private fun accountParams(account: String, vcode: String, password: String): String =
        "&account=" + encode(account) + "&vcode=" + encode(vcode) + "&password=" + encode(password)

    fun getInfo(context: Context): String = get(build_url(context, getRoot(context) + "/api/info", ""))

    fun getUserInfo(context: Context): String = get(build_url(context, getRoot(context) + "/api/user", ""))

    /** The node of the line that LineActivity stored. */
    fun getNode(context: Context): String = get(build_url(context, getRoot(context) + "/api/node",
        "&area_id=" + encode(getLocalKV(context, "area_id")) +
                "&country_id=" + encode(getLocalKV(context, "country_id"))))

    /**
     * Stores each top-level key of the info object, arrays and objects as their JSON text.
     */
    fun updateInfo(context: Context, json: String) {
        try {
            val info = JSONObject(json)
            val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            for (key in info.keys()) editor.putString(key, info.get(key).toString())
            editor.commit()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the user fields of a successful answer, as LoginActivity does, and its info; an
     * answer that arrives after its user logged out is dropped.
     */
    fun updateUserInfo(context: Context, json: String) {
        try {
            val user = JSONObject(json)
            if (user.optInt("code", -1) != 0 || user.optString("token") != getLocalKV(context, "user_token")) return
            for ((field, key) in USER_KEYS) {
                if (user.has(field)) setLocalKV(context, key, user.get(field).toString())
            }
            if (user.has("code_info")) updateInfo(context, user.get("code_info").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches and stores the user's info when logged in, else the guest info; the body or "".
     */
    fun loadInfo(context: Context): String {
        if (isLogin(context)) {
            val user = getUserInfo(context)
            if (user != "") updateUserInfo(context, user)
            return user
        }
        val info = getInfo(context)
        if (info != "") updateInfo(context, info)
        return info
    }

    fun isLogin(context: Context): Boolean = getLocalKV(context, "user_token") != ""

    /** The user's expiry in seconds, 0 when unknown. */
    fun endtime(context: Context): Long = getLocalKV(context, "user_endtime").toLongOrNull() ?: 0L

    fun isVip(context: Context): Boolean = (getLocalKV(context, "user_level").toIntOrNull() ?: 0) > 0

    fun isUnlimit(context: Context): Boolean = getLocalKV(context, "unlimit") == "1"

    fun logout(context: Context) {
        for ((_, key) in USER_KEYS) setLocalKV(context, key, "")
    }

    fun getVersionName(context: Context): String = AngApplication.NoticeTask().getVersionName(context)

    /** Whether some activity opens the url. */
    fun canOpenUrl(context: Context, url: String): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null

    /** Opens the url outside the app. */
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the url in the app's WebActivity. */
    fun openCustomUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("url", url))
    }

    fun openCustomUrlnew(activity: Activity, url: String, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, WebActivity::class.java).putExtra("url", url), requestCode)
    }

    /**
     * Keeps the subscription url of getNode's answer ("" when the server refused the line); the
     * main screen imports it.
     */
    fun switchNode(context: Context, result: String) {
        val url = try {
            JSONObject(result).optString("url")
        } catch (e: JSONException) {
            ""
        }
        setLocalKV(context, "node_url", url)
    }

    class InfoTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context): String = loadInfo(params[0])
    }

    /** Refreshes the info, at most once per INFO_INTERVAL. */
    fun getMyInfoInterval(activity: Activity) {
        if (!isDue(activity, "info_checked", INFO_INTERVAL)) return
        InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity)
    }

    /**
     * At most once per UPDATE_INTERVAL, asks the server for the newest version; a newer one than
     * this app's gives a prompt whose confirm opens its download url.
     */
    fun getUpdateInterval(activity: Activity) {
        val api = getLocalKV(activity, "api_update")
        if (api == "" || !isDue(activity, "update_checked", UPDATE_INTERVAL)) return
        activity.doAsync {
            val body = getAction(activity, api)
            uiThread {
                try {
                    val update = JSONObject(body)
                    if (isNewer(update.getString("version"), getVersionName(it))) {
                        build_alert2(it, "升级提示", update.optString("desc"), "以后再说", "立即升级",
                            {}, { openUrl(it, update.getString("url")) })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** True, and the time noted under key, when interval seconds have passed since it was noted. */
    private fun isDue(context: Context, key: String, interval: Long): Boolean {
        val now = System.currentTimeMillis() / 1000
        if ((getLocalKV(context, key).toLongOrNull() ?: 0L) + interval > now) return false
        setLocalKV(context, key, now.toString())
        return true
    }

    /** Compares dotted version numbers part by part: "1.10" is newer than "1.9". */
    private fun isNewer(version: String, current: String): Boolean {
        val a = version.split(".")
        val b = current.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x > y
        }
        return false
    }
}
