/*
 * Builds the main screen in code, sizing each view as a fraction of the display in dp, and drives
 * the VPN from it. The connect state comes from AngVpnService: onCreate reads its running flag and
 * registers stateReceiver for its broadcasts, and updateButton redraws the button from isRunning.
 * onCreate starts InitTask, which loads the info through CommUrlApi, then refreshes the screen and
 * starts ImgDownTask, which calls showSplash when it ends. refresh runs on each onResume, reads
 * keys stored by other screens and acts on them, clearing init_node and show_expired once used.
 * ServerAdapter reads AngConfigManager.configs live, so every import or latency change needs
 * notifyDataSetChanged to show.
 */
package com.renlebex.hd501.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.renlebex.hd501.AngApplication
import com.renlebex.hd501.R
import com.renlebex.hd501.isNeedShowNotice
import com.renlebex.hd501.service.AngVpnService
import com.renlebex.hd501.util.AngConfigManager
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * The main screen: the chosen line, the proxy mode, the connect button, the notice and the
 * imported servers. At start it stores the install time once and fetches the init info, then
 * downloads the ad images and shows the splash ad.
 */
class MainActivity : BaseActivity() {
    companion object {
        /**
         * onActivityResult matches this code and starts the service only when the system VPN
         * consent dialog returns RESULT_OK.
         */
        const val REQUEST_VPN_PREPARE = 10090
        /**
         * These are the item ids added in onCreateOptionsMenu and dispatched in
         * onOptionsItemSelected.
         */
        const val MENU_TEST_LATENCY = 1
        const val MENU_IMPORT_CUSTOM = 2
    }

    /**
     * Mirrors AngVpnService.running. onCreate seeds it and only stateReceiver updates it, not
     * toggle, so the button changes once the service broadcasts its new state.
     */
    var isRunning = false
    lateinit var proxyMode: TextView
    lateinit var adapter: ServerAdapter
    private lateinit var lineName: TextView
    private lateinit var connectBtn: TextView
    private lateinit var noticePanel: TextView

    /**
     * Registered in onCreate and unregistered in onDestroy. The broadcast carries setPackage, so
     * it reaches only this app; a missing "running" extra reads as stopped.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            isRunning = intent.getBooleanExtra("running", false)
            updateButton()
        }
    }

    /** A row of the user centre (the user_links of the info). */
    class Office {
        var name = ""
        var url = ""
        var icon = ""
        var inapp = 0
        var color = ""

        override fun toString(): String = name
    }

    /** Shows each Office's name in its colour. */
    class OfficeAdapter(context: Context, resource: Int, list: ArrayList<Office>) :
        ArrayAdapter<Office>(context, resource, list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            // An Office with an empty colour is drawn in the screen's default text colour,
            // #FCF1DE.
            view.setTextColor(Color.parseColor(getItem(position)!!.color.ifEmpty { "#FCF1DE" }))
            return view
        }
    }

    /** The imported servers with their latency text; the selected one in green. */
    class ServerAdapter(val context: Context) : BaseAdapter() {
        /**
         * Reads the shared list on each call, so the count follows imports as soon as
         * notifyDataSetChanged runs.
         */
        override fun getCount(): Int = AngConfigManager.configs.vmess.size

        override fun getItem(position: Int): Any = AngConfigManager.configs.vmess[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Builds a new TextView for each call. A row reads the remarks, four spaces, then the
         * latency text, and is green when its guid equals configs.selected.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val bean = AngConfigManager.configs.vmess[position]
            val row = TextView(context)
            row.text = bean.remarks + "    " + bean.testResult
            row.setTextColor(Color.parseColor(
                if (bean.guid == AngConfigManager.configs.selected) "#15BE78" else "#FCF1DE"))
            row.gravity = Gravity.CENTER_VERTICAL
            row.minHeight = dp(48f, context)
            row.setPadding(dp(24f, context), 0, dp(24f, context), 0)
            return row
        }

        fun updateSelectedItem(position: Int) {
            notifyDataSetChanged()
        }
    }

    /**
     * width and height are the display size in dp, and each box is a fraction of them. On a
     * 360x640 dp screen the top bar is 360 by 44.8 dp. Text sizes come from the same width in sp,
     * so 0.045 of 360 gives 16.2.
     */
    private fun layout_init() {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        window.decorView.setBackgroundResource(R.drawable.bg)

        // menu and user are added after the full-width title, so in the frame they draw above it
        // at its left and right fifths and get the taps.
        val title = label(getString(R.string.app_name), "#FCF1DE", width * 0.045f)
        addContentView(title, place(0f, 0f, width, height * 0.07f))
        val menu = label("菜单", "#FCF1DE", width * 0.04f)
        menu.setOnClickListener { openOptionsMenu() }
        addContentView(menu, place(0f, 0f, width * 0.2f, height * 0.07f))
        val user = label("我的", "#15BE78", width * 0.04f)
        user.setOnClickListener { startActivity(Intent(this, UserActivity::class.java)) }
        addContentView(user, place(width * 0.8f, 0f, width * 0.2f, height * 0.07f))

        lineName = label("", "#FCF1DE", width * 0.04f)
        // rounded takes the radius in dp: 0.03 of a 360 dp width gives 10.8 dp corners.
        lineName.background = rounded("#203D52", width * 0.03f)
        lineName.setOnClickListener(LayoutInitClickListener(this))
        addContentView(lineName, place(width * 0.05f, height * 0.1f, width * 0.9f, height * 0.07f))

        proxyMode = label("", "#F2AA36", width * 0.04f)
        proxyMode.background = rounded("#203D52", width * 0.03f)
        proxyMode.setOnClickListener(LayoutInitProxyModeClickListener(this))
        addContentView(proxyMode, place(width * 0.05f, height * 0.19f, width * 0.9f, height * 0.07f))

        // Starts with no text; updateButton, called from refresh in onResume, sets its label and
        // colour.
        connectBtn = label("", "#FFFFFF", width * 0.05f)
        connectBtn.setOnClickListener { toggle() }
        addContentView(connectBtn, place(width * 0.25f, height * 0.3f, width * 0.5f, height * 0.08f))

        adapter = ServerAdapter(this)
        val serverList = ListView(this)
        serverList.adapter = adapter
        // The list spans 42% to 92% of the height. The notice panel, at 75% to 90%, covers part of
        // it while visible.
        addContentView(serverList, place(0f, height * 0.42f, width, height * 0.5f))

        // added last, so the notice lies above the rest; a tap opens its action, if any, and
        // closes it
        noticePanel = label("", "#FCF1DE", width * 0.04f)
        noticePanel.setBackgroundColor(Color.parseColor("#2D3344"))
        noticePanel.setPadding(dp(16f, this), 0, dp(16f, this), 0)
        // clipToOutline trims the panel's drawing to the outline this provider sets, which is
        // given the display width in pixels.
        noticePanel.outlineProvider = NoticeOutlineProvider(resources.displayMetrics.widthPixels.toFloat())
        noticePanel.clipToOutline = true
        noticePanel.visibility = View.GONE
        noticePanel.setOnClickListener {
            // The action is read at tap time, so the notice_action stored now applies, whatever
            // message is showing.
            val action = CommUrlApi.getLocalKV(this, "notice_action")
            if (action != "") CommUrlApi.openCustomUrl(this, action)
            noticePanel.visibility = View.GONE
        }
        addContentView(noticePanel, place(width * 0.05f, height * 0.75f, width * 0.9f, height * 0.15f))
    }

    private fun label(text: String, color: String, size: Float): TextView {
        val view = TextView(this)
        view.text = text
        view.setTextColor(Color.parseColor(color))
        view.textSize = size
        view.gravity = Gravity.CENTER
        return view
    }

    private fun rounded(color: String, radius: Float): GradientDrawable {
        val shape = GradientDrawable()
        shape.setColor(Color.parseColor(color))
        shape.cornerRadius = dp(radius, this).toFloat()
        return shape
    }

    /** Layout params at left/top, width/height in dp. */
    private fun place(left: Float, top: Float, width: Float, height: Float): FrameLayout.LayoutParams {
        // dp drops fractions: 44.8 dp at density 2.75 is 123.2 px, which becomes 123.
        val params = FrameLayout.LayoutParams(dp(width, this), dp(height, this))
        // The margins act as a position only because gravity pins the view to the top-left of the
        // content frame.
        params.gravity = Gravity.LEFT or Gravity.TOP
        params.leftMargin = dp(left, this)
        params.topMargin = dp(top, this)
        return params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // layout_init then places each view over this layout with addContentView.
        setContentView(R.layout.layout_line)
        layout_init()
        // Reads the service's flag so the button is right when the activity is recreated while
        // connected.
        isRunning = AngVpnService.running
        registerReceiver(stateReceiver, IntentFilter(AngVpnService.ACTION_STATE))

        val notice = AngApplication.NoticeTask()
        // The install date is written only the first time, when none is stored.
        if (notice.getInstallTime(this) == "") notice.setInstallTime(this, notice.getToady())
        initApp()
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // refresh runs on every return to this screen, so choices made on other screens show here.
        refresh()
    }

    /**
     * Shows the stored state; imports the line that LineActivity chose; shows a new notice once,
     * and, on a return to the app, the expiry alert when the free time has run out.
     */
    fun refresh() {
        // With no area_name stored, the label asks the user to choose a line.
        lineName.text = "当前线路: " + CommUrlApi.getLocalKV(this, "area_name").ifEmpty { "请选择线路" }
        val mode = AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", "3")
        // Any mode other than "0", the default "3" included, shows as smart. This matches
        // coreConfig, which adds the direct rules whenever the mode is not "0".
        proxyMode.text = if (mode == "0") "全局加速" else "智能加速"
        updateButton()
        adapter.notifyDataSetChanged()

        // "2" marks a freshly chosen line. The key is cleared before the import starts, so a later
        // resume does not import it again; the stored area_id goes along with the url.
        if (CommUrlApi.getLocalKV(this, "init_node") == "2") {
            CommUrlApi.setLocalKV(this, "init_node", "")
            val url = CommUrlApi.getLocalKV(this, "node_url")
            if (url != "") doAsync(ImportConfigViaSubAsyncAction(this, url, CommUrlApi.getLocalKV(this, "area_id")))
        }

        val message = CommUrlApi.getLocalKV(this, "notice_message")
        // isNeedShowNotice is cleared on the first showing, so later resumes do not show the
        // message again while the flag stays false.
        if (isNeedShowNotice && message != "") {
            isNeedShowNotice = false
            noticePanel.text = message
            noticePanel.visibility = View.VISIBLE
        }

        // show_expired is cleared even when the user has time left, so the check happens once each
        // time the flag is set.
        if (CommUrlApi.getLocalKV(this, "show_expired") == "1") {
            CommUrlApi.setLocalKV(this, "show_expired", "")
            if (isExpired()) showMainExpired()
        }
    }

    private fun updateButton() {
        // Green with a connect label when stopped, amber with a disconnect label when running.
        connectBtn.text = if (isRunning) "断开连接" else "立即连接"
        connectBtn.background = rounded(if (isRunning) "#F2AA36" else "#15BE78", 24f)
    }

    /** A free user (not VIP, not unlimit) whose time has run out. */
    private fun isExpired(): Boolean = !CommUrlApi.isVip(this) && !CommUrlApi.isUnlimit(this) &&
            CommUrlApi.endtime(this) < System.currentTimeMillis() / 1000

    private fun showMainExpired() {
        // Cancel does nothing; the VIP button opens VipActivity.
        CommUrlApi.build_alert2(this, "提示", "您的免费时长已用完，开通VIP后继续加速", "取消", "开通VIP",
            ShowMainExpiredCancelAction, { startActivity(Intent(this, VipActivity::class.java)) })
    }

    /**
     * Connected, disconnects; else connects to the selected server once the user has time left
     * and has allowed the VPN.
     */
    fun toggle() {
        if (isRunning) {
            // The button flips only when the service's onDestroy broadcasts running=false.
            stopService(Intent(this, AngVpnService::class.java))
            return
        }
        // An empty selection, or a guid no longer among the servers, counts as none.
        if (AngConfigManager.selected() == null) {
            CommUrlApi.build_alert(this, "提示", "请先选择线路", "确定", ToggleAlertConfirmAction)
            return
        }
        if (isExpired()) {
            showMainExpired()
            return
        }
        // prepare returns null when the app already holds VPN consent. Otherwise its intent shows
        // the system dialog, and onActivityResult starts the service on approval.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            startService(Intent(this, AngVpnService::class.java))
        } else {
            startActivityForResult(consent, REQUEST_VPN_PREPARE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A denied consent does nothing, and the user can tap connect again.
        if (requestCode == REQUEST_VPN_PREPARE && resultCode == RESULT_OK) {
            startService(Intent(this, AngVpnService::class.java))
        }
    }

    fun importBatchConfig(server: String, subid: String) {
        AngConfigManager.importBatchConfig(server, subid)
        adapter.notifyDataSetChanged()
    }

    fun importCustomizeConfig(server: String) {
        // The alert appears only for text that does not parse as JSON; the redraw runs either way.
        if (!AngConfigManager.importCustomizeConfig(server)) {
            CommUrlApi.build_alert(this, "提示", "配置格式错误", "确定", {})
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_TEST_LATENCY, 0, "测试延迟")
        menu.add(0, MENU_IMPORT_CUSTOM, 0, "导入自定义配置")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Starts one background action for each server index at the same time.
            MENU_TEST_LATENCY -> for (k in AngConfigManager.configs.vmess.indices) {
                doAsync(OnOptionsItemSelectedAsyncAction(this, k))
            }
            MENU_IMPORT_CUSTOM -> {
                val url = EditText(this)
                url.hint = "配置地址"
                // When import is tapped, the trimmed text goes to
                // ImportConfigCustomUrlAsyncAction; cancel only dismisses the dialog.
                AlertDialog.Builder(this).setTitle("导入自定义配置").setView(url)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("导入") { _, _ ->
                        doAsync(ImportConfigCustomUrlAsyncAction(this, url.text.toString().trim()))
                    }
                    .show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun initApp() {
        // The retry button calls this again, and it builds a fresh task, because an AsyncTask
        // instance can run only once.
        InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
    }

    /**
     * Once the ad images are cached: the splash ad for a user who isn't VIP.
     */
    fun showSplash() {
        // ads_index is set to "0" only when never stored, and this happens before the VIP check.
        if (CommUrlApi.getLocalKV(this, "ads_index") == "") CommUrlApi.setLocalKV(this, "ads_index", "0")
        if (CommUrlApi.isVip(this)) return
        val ads = JSONArray(CommUrlApi.getLocalKV(this, "ads_loops").ifEmpty { "[]" })
        for (i in 0 until ads.length()) {
            // The splash starts once at least one listed image is cached. ads_mode "0" is stored
            // before LoadingActivity starts.
            if (adFile(this, ads.getJSONObject(i)).exists()) {
                CommUrlApi.setLocalKV(this, "ads_mode", "0")
                startActivity(Intent(this, LoadingActivity::class.java))
                return
            }
        }
    }

    /**
     * Fetches and stores the init info and the notice; without them, an alert offers a retry.
     */
    class InitTask : AsyncTask<Context, Void, String>() {
        lateinit var _this: MainActivity

        override fun doInBackground(vararg params: Context): String {
            // Set on the worker thread; onPostExecute runs after doInBackground returns, so it
            // sees the value.
            _this = params[0] as MainActivity
            val result = CommUrlApi.loadInfo(_this)
            val api_notice = CommUrlApi.getLocalKV(_this, "api_notice")
            // The notice is fetched only when the info loaded and api_notice is set. loadInfo has
            // already stored the answer, so an api_notice in that answer is used at once.
            if (result != "" && api_notice != "") AngApplication.NoticeTask().getUpdate(_this, api_notice)
            return result
        }

        override fun onPostExecute(result: String) {
            // An empty body means the request failed or returned nothing, and the alert's retry
            // reruns initApp.
            if (result == "") {
                CommUrlApi.build_alert2(_this, "提示", "网络连接失败，请检查网络后重试", "取消", "重试",
                    InitAppCancelAction, { _this.initApp() })
                return
            }
            CommUrlApi.setLocalKV(_this, "init_info", "2")
            _this.refresh()
            // The images are fetched only after a successful init, because the ads_loops list that
            // ImgDownTask reads comes from the stored info.
            ImgDownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _this)
        }
    }

    /**
     * Downloads each ads_loops image not yet cached, then shows the splash.
     */
    class ImgDownTask : AsyncTask<Context, Int, String>() {
        lateinit var _this: MainActivity

        override fun doInBackground(vararg params: Context): String {
            _this = params[0] as MainActivity
            // With no ads_loops stored, the array is empty, the loop is skipped, and showSplash
            // still runs.
            val ads = JSONArray(CommUrlApi.getLocalKV(_this, "ads_loops").ifEmpty { "[]" })
            for (i in 0 until ads.length()) {
                val ad = ads.getJSONObject(i)
                val file = adFile(_this, ad)
                if (!file.exists()) {
                    try {
                        // The bytes are read in full before the file is written, so a failed
                        // download leaves no file and is tried again on the next start.
                        val image = URL(ad.getString("img")).readBytes()
                        file.parentFile!!.mkdirs()
                        file.writeBytes(image)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Percent done after each ad, in integer division: with 3 ads it gives 33, 66 and
                // 100.
                publishProgress((i + 1) * 100 / ads.length())
            }
            return ""
        }

        override fun onProgressUpdate(vararg values: Int?) {
            ImgDownTaskProgressAction(values[0]!!)
        }

        override fun onPostExecute(result: String) {
            // Runs whether or not the downloads succeeded; showSplash checks for the files itself.
            _this.showSplash()
        }
    }
}

/** Where an ad's image is cached: cacheDir/blackhole/ads_<id>. */
private fun adFile(context: Context, ad: JSONObject): File =
    File(context.cacheDir.toString() + File.separator + "blackhole" + File.separator + "ads_" + ad.get("id"))

/**
 * Converts using the display density and drops the fraction: 48 dp at density 3.0 gives 144 px,
 * and 10.5 dp at 2.75 gives 28.875, so 28.
 */
private fun dp(value: Float, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
