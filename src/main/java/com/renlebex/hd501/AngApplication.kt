/*
 * Keeps track of whether the app is in the foreground or the background through activity lifecycle
 * callbacks. On those changes it refreshes notices, user info and update prompts, and it may open
 * an ad loading screen. onCreate records a first-run flag, injects the config and then registers
 * the callbacks. Counting started and stopped activities sets isRunInBackground, so back2App runs
 * only on a return from the background. NoticeTask fetches notice JSON off the main thread, stores
 * its fields as preference strings and sets the shared isNeedShowNotice flag when a new notice id
 * arrives.
 */
package com.renlebex.hd501

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import com.renlebex.hd501.ui.CommUrlApi
import com.renlebex.hd501.ui.LoadingActivity
import com.renlebex.hd501.util.AngConfigManager
import me.dozen.dpreference.DPreference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Set to true by NoticeTask when the fetched notice id differs from the stored one; nothing in
 * this file sets it back to false.
 */
var isNeedShowNotice: Boolean = true
var isInitElva: Boolean = false
/**
 * Read by back2App as epoch seconds and added to the reload interval.
 */
var lastReloadAd: Int = 0
var lastDownloadAd: Int = 0

class AngApplication : Application() {
    companion object {
        const val PREF_LAST_VERSION = "pref_last_version"
    }

    /**
     * Number of started activities; zero means the app went to the background.
     */
    private var appCount = 0
    /**
     * Set by leaveApp and cleared by back2App, so onActivityStarted calls back2App only on the
     * first start after the app goes to the background.
     */
    private var isRunInBackground = false
    /**
     * Epoch seconds of the last NoticeTask launch, shared by onActivityCreated and back2App so
     * that both keep the same 300-second gap; the starting value of 0 lets the first check pass.
     */
    private var lastLoadNotice = 0

    var firstRun: Boolean = false
        private set

    /**
     * Lazy, so the store is built on first use rather than while the Application is being
     * constructed.
     */
    val defaultDPreference: DPreference by lazy {
        DPreference(this, "${packageName}_preferences")
    }

    override fun onCreate() {
        super.onCreate()

        // Check for first run after update
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // True whenever the stored int differs from 5050100, including a fresh install, where the
        // default 0 is read.
        firstRun = pref.getInt(PREF_LAST_VERSION, 0) != 5050100

        if (firstRun) {
            with(PreferenceManager.getDefaultSharedPreferences(this)) {
                // Once this value is saved, later launches read it back and firstRun stays false.
                edit().putInt(PREF_LAST_VERSION, 5050100).apply()
            }
        }

        AngConfigManager.inject(this)  ///初始化server 列表


        initBackgroundCallBack()
    }

    private fun initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                val now = (System.currentTimeMillis() / 1000).toInt()

                // Example: with lastLoadNotice at 1000, an activity created at now 1299 skips the
                // fetch, and one created at 1300 starts it.
                if (lastLoadNotice + 300 <= now) {  ///5分钟更新一次公告
                    lastLoadNotice = now
                    NoticeTask().execute(activity)
                }

            }

            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityStarted(activity: Activity) {
                // During a normal switch between activities the new one starts before the old one
                // stops, so the count stays above zero and no background transition is detected.
                appCount++
                if (isRunInBackground) {
                    // back2App runs first, so isRunInBackground is already cleared before the
                    // CommUrlApi calls.
                    back2App(activity)
                    CommUrlApi.getMyInfoInterval(activity)  //更新个人信息(上线)
                    CommUrlApi.getUpdateInterval(activity)  //更新升级提示
                }
            }

            override fun onActivityStopped(activity: Activity) {
                appCount--
                if (appCount == 0) {
                    leaveApp(activity)
                    CommUrlApi.getMyInfoInterval(activity)  //更新个人信息(下线)
                    CommUrlApi.getUpdateInterval(activity)  //更新升级提示
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

        })
    }

    private fun back2App(activity: Activity) {
        isRunInBackground = false

        CommUrlApi.setLocalKV(this, "show_expired", "1")

        //更新公告提示
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (lastLoadNotice + 300 <= now) {  ///5分钟更新一次公告
            lastLoadNotice = now
            NoticeTask().execute(activity)
        }

        //提示广告
        if (CommUrlApi.isVip(this))  return

        var reloadInterval = CommUrlApi.getLocalKV(this, "reload_interval")

        //当前时间大于上一次加载时间时才会触发广告加载页
        val v = if (reloadInterval != "") reloadInterval.toInt() else 60
        // Example: with lastReloadAd 0 and v 60, any current epoch time passes; the method returns
        // only while now is less than lastReloadAd + v.
        if (lastReloadAd + v > now)   return

        //加载广告数据
        val reload_ad =  CommUrlApi.getLocalKV(this, "reload_ad")
        Log.e("TAG", "reload:"+reload_ad)
        // ads_mode is written before the reload_ad check, so it is set even when ad reloading is
        // turned off.
        CommUrlApi.setLocalKV(this, "ads_mode", "1")  ///设置广告模式为循环模式

        if(reload_ad == "" || reload_ad.toInt() == 0)  return
        var id = ""
        val jsonAll = CommUrlApi.getLocalKV(this, "ads_loops")
        // ads_loops must hold a JSON array string; if it is empty, the JSONArray constructor
        // throws JSONException.
        val arr = JSONArray(jsonAll)
        if(arr.length() > 0){
            // Picks the first entry whose cached file cacheDir/blackhole/ads_<id> exists; later
            // matches are ignored.
            for(i in 0..arr.length() - 1){
                val t = JSONObject(arr.get(i).toString())
                //判断广告文件存在
                val ads_file = cacheDir.toString() + File.separator + "blackhole" + File.separator + "ads_" + t.get("id")
                if(File(ads_file).exists()){
                    id = t.get("id").toString()
                    break
                }
            }
        }
        // LoadingActivity opens only when a cached file matched; the id is logged but not passed
        // in the intent.
        if(id != ""){
            val intent = Intent(activity, LoadingActivity::class.java)
            activity.startActivity(intent)
        }
        Log.e("TAG", "back2app id:"+id)
    }

    private fun leaveApp(activity: Activity) {
        // Marks the app as backgrounded so that the next onActivityStarted triggers back2App.
        isRunInBackground = true
        CommUrlApi.getMyInfoInterval(activity)
        CommUrlApi.getUpdateInterval(activity)
    }


    /**
     * Run with execute(context): doInBackground does the blocking network read on a worker thread,
     * and the result is ignored on the main thread.
     */
    class NoticeTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context;
        lateinit var jsonObj :JSONObject

        @Throws(PackageManager.NameNotFoundException::class)
        fun getVersionName(context: Context): String {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        }

        /**
         * Builds the id once from ANDROID_ID followed by Build.SERIAL, caches it under
         * SUB_UNICODE, and commit writes it synchronously; later calls return the cached value.
         */
        fun getUniqueId(context: Context): String {
            val SUB_UNICODE = "SUB_UNICODE"
            val prefs_name = "com.renlebex.hd501"
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            var unicode = sharedPrefs.getString(SUB_UNICODE, "")
            if (unicode.toString() == "") {
                unicode = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + Build.SERIAL
                val eD: SharedPreferences.Editor = sharedPrefs.edit()
                eD.putString(SUB_UNICODE, unicode)
                eD.commit()
            }
            return unicode!!
        }

        /**
         * Returns "" when no install time has been saved; setInstallTime writes the same key.
         */
        fun getInstallTime(context: Context): String {
            val val_key = "SUB_INSTALL_TIME"
            val prefs_name = "com.renlebex.hd501"
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            return sharedPrefs.getString(val_key, "")!!
        }

        fun setInstallTime(context: Context, install_time: String) {
            val v_key = "SUB_INSTALL_TIME"
            val prefs_name = "com.renlebex.hd501"
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            val eD: SharedPreferences.Editor = sharedPrefs.edit()
            eD.putString(v_key, install_time)
            eD.commit()
        }

        /**
         * These helpers all use the "com.renlebex.hd501" preferences file, and a missing key reads
         * as "".
         */
        fun getLocalKV(context: Context, key: String): String {
            val prefs_name = "com.renlebex.hd501"
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            return sharedPrefs.getString(key, "")!!
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val prefs_name = "com.renlebex.hd501"
            val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
            val eD: SharedPreferences.Editor = sharedPrefs.edit()
            eD.putString(key, value)
            eD.commit()
        }

        /**
         * The API 24+ branch zero-pads the month and day, for example "03", while the older branch
         * writes "3".
         */
        fun getToady(): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // above 7.0
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                val date = Date()
                return simpleDateFormat.format(date)
            } else {
                val calendar = Calendar.getInstance()
                return calendar.get(Calendar.YEAR).toString() + "-" + (calendar.get(Calendar.MONTH) + 1).toString() + "-" + calendar.get(Calendar.DAY_OF_MONTH).toString()
            }
        }

        fun getUpdate(context: Context, update_domain:String): String {
            val inst_time = getInstallTime(context)
            // Builds a GET URL from the notice address plus the version name, device id, code,
            // recomm_code and install time as query parameters.
            val url = update_domain + "?platform=android&ver=" + getVersionName(context) + "&" +
                    "deviceid=" + getUniqueId(context) + "&code=" + getLocalKV(context, "code") + "&recomm_code=" + getLocalKV(context, "recomm_code") + "&f=" + inst_time

            Log.e("TAG", url)
            var text = ""
            try {
                // readText blocks until the whole response arrives; any failure is caught and
                // leaves text empty, so nothing is stored.
                text = URL(url).readText()
                Log.e("TAG", text)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (text.length > 0) {
                try {
                    // A body that is not valid JSON makes the method return "" before any
                    // preference is written.
                    jsonObj = JSONObject(text)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }

                // A missing "result", "id", "action" or "message" reads as "", so only that key's
                // write is skipped.
                if( jsonObj.optString("result") !="" ) setLocalKV(context, "notice_result", jsonObj.optString("result"))
                if(jsonObj.optString("id") !="") {     ///最后一条公告
                    val lastNoticeId =  getLocalKV(context, "notice_id")
                    if(lastNoticeId != jsonObj.optString("id")) {  //不相等则输出
                        isNeedShowNotice = true
                        Log.e("TAG", "needShowNotice")
                    }

                    // The id is saved after the comparison, so fetching the same id again does not
                    // set the flag.
                    setLocalKV(context, "notice_id", jsonObj.optString("id"))
                }
                if(jsonObj.optString("action") !="") setLocalKV(context, "notice_action", jsonObj.optString("action"))
                // This write goes through CommUrlApi.setLocalKV, unlike the other notice keys,
                // which use this task's own setLocalKV on the "com.renlebex.hd501" preferences
                // file.
                if(jsonObj.optString("message") !="") CommUrlApi.setLocalKV(context, "notice_message", jsonObj.optString("message"))

            }
            return text
        }

        override fun onPreExecute(){

        }

        override fun doInBackground(vararg params: Context): String {
            // Requires at least one Context argument; params[0] is also kept in the lateinit
            // field.
            context = params[0]

            var api_url = getLocalKV(context, "api_notice") //获取公告api
            Log.e("TAG", "api_notice:" + api_url)
            // Skipped while api_notice is unset; the fetched text is discarded, and the method
            // always returns "".
            if (api_url != "") getUpdate(params[0], api_url) //获取最新公告
            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }
}
