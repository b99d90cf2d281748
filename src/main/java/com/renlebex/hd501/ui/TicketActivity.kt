/*
 * Shows the signed-in user's order list on a screen built in code over a base layout. onCreate
 * adds a header, a list and a hidden loading overlay, in that order, then shows the overlay and
 * starts TicketListTask on the thread pool. The task reads a stored token, fetches the orders
 * through CommUrlApi.getAction and parses the JSON "data" array into TicketItem rows. Back on the
 * main thread it hands the rows to ticketAdapter and calls updateUI, which binds the list, hides
 * the overlay and stretches the list to the bottom marker. Sizes are worked out in dp from the
 * screen size, then turned back into pixels with applyDimension.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.renlebex.hd501.R

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TicketActivity: BaseActivity() {

    private lateinit var head_bg: FrameLayout
    private lateinit var bottom_line: TextView
    private lateinit var nodeList: ListView
    /**
     * Created empty in head_layout and refilled by TicketListTask.onPostExecute, so head_layout
     * must run before any fetch can finish.
     */
    lateinit var ticketAdapter: TicketAdapter
    private lateinit var loading_node_bg: FrameLayout

    /**
     * Returns "" when the key is absent; because the default passed to getString is non-null, the
     * result is non-null and the !! does not throw for a missing key.
     */
    fun getLocalKV(context: Context, key: String): String {
        val config: SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", MODE_PRIVATE)
        return config.getString(key, "")!!
    }

    /**
     * commit writes synchronously and blocks until the value is stored; its boolean result is not
     * checked.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val config: SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = config.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Builds the top bar at 7% of screen height, with a square back button and a centred title.
     * For example, a 1080x2160 px screen at density 3 gives 360x720 dp, a 50.4 dp bar and a 50.4
     * dp button.
     */
    fun head_layout(){
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        var params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        // The dp width turned back into pixels is the full screen width, truncated to an int.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, params)

        var back_img = ImageView(this)
        back_img.setImageResource(R.drawable.back)
        back_img.setOnClickListener {
            finish()
        }
        var btn_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        btn_params.gravity = Gravity.LEFT
        btn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        btn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(back_img, btn_params)

        var head_txt = TextView(this)
        head_txt.text = "我的订单"
        head_txt.setTextColor(Color.parseColor("#FCF1DE"))
        head_txt.gravity = Gravity.CENTER
        // setTextSize with no unit is in sp, so 360 dp wide gives 16.2 sp.
        head_txt.setTextSize((width * 0.045).toFloat())
        var txt_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        txt_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        // With a 126 dp margin and a 108 dp width (35% and 30% of 360), the title's centre is at
        // 180 dp, the middle of the bar.
        txt_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.35).toFloat(), resources.displayMetrics).toInt()
        txt_params.gravity = Gravity.LEFT
        txt_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.3).toFloat(), resources.displayMetrics).toInt()
        txt_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.08).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(head_txt, txt_params)

        ticketAdapter = TicketAdapter(this)
        ticketAdapter.setList(ArrayList<TicketItem>(0))
    }

    /**
     * Request 10087 triggers a full reload with the overlay shown; the result code and data are
     * not looked at.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 10087){
            showLoading()
            TicketListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        }
    }

    /**
     * Adds a zero-height marker pinned to the bottom of the content area, then a list below the
     * header. updateList later compares the two bottoms to fill any gap.
     */
    fun list_layout(){
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        bottom_line = TextView(this)
        var bottom_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        bottom_params.gravity = Gravity.BOTTOM
        bottom_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        bottom_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        addContentView(bottom_line, bottom_params)

        nodeList = ListView(this)
        nodeList.dividerHeight = 0
        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))
        val _navigation_bar_height = "navigation_bar_height"
        val _status_bar_height = "status_bar_height"
        val resourceId = resources.getIdentifier(_navigation_bar_height, "dimen", "android")
        val resourceId2 = resources.getIdentifier(_status_bar_height, "dimen", "android")
        resources.getDimensionPixelSize(resourceId)
        // Status bar height in dp, taken away from the list height so the list fits below the bar.
        val status_bar_height: Float = resources.getDimensionPixelSize(resourceId2) / resources.displayMetrics.density

        var list_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        list_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height*0.07).toFloat(), resources.displayMetrics).toInt()
        list_params.gravity = Gravity.TOP
        list_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        // For 720 dp with a 24 dp status bar: top margin 50.4 dp, height 0.93*720 - 24 = 645.6 dp.
        list_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((height*0.93) - status_bar_height).toFloat(), resources.displayMetrics).toInt()
        addContentView(nodeList, list_params)
    }

    /**
     * Builds the full-screen "loading" overlay, starting GONE. Because it is added after the
     * header and the list, it draws above them.
     */
    fun loading_layout(){
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundResource(R.drawable.bg)
        loading_node_bg.visibility = View.GONE
        // Being clickable, the overlay takes the touches that would otherwise reach the list
        // beneath while it is visible.
        loading_node_bg.setClickable(true)
        var loading_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_bg_params.gravity = Gravity.CENTER
        addContentView(loading_node_bg, loading_bg_params)

        val loading_layout = FrameLayout(this)
        loading_layout.setBackgroundColor(Color.argb(128, 0, 0 ,0))
        var loading_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_layout_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        // The box is half the screen width by 40% of it, e.g. 180x144 dp on a 360 dp wide screen.
        loading_layout_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width*0.5).toFloat(), resources.displayMetrics).toInt()
        loading_layout_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width*0.4).toFloat(), resources.displayMetrics).toInt()
        loading_layout_params.gravity = Gravity.CENTER
        val corner = GradientDrawable()
        // toInt().toFloat() rounds the corner radius down to whole pixels, e.g. 7.2 dp at density
        // 3 gives 21 px.
        corner.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width*0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        corner.setColor(Color.parseColor("#2D3344"))
        loading_layout.background = corner
        loading_node_bg.addView(loading_layout, loading_layout_params)

        var loading_img = ProgressBar(this)
        loading_img.setIndeterminate(true)
        loading_img.setIndeterminateDrawable(resources.getDrawable(R.drawable.loading_profile))
        var img_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The negative margin lifts the spinner above the centre (-19.8 dp at 360 dp), and the
        // text's positive margin below sets it under the spinner.
        img_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * -0.055).toFloat(), resources.displayMetrics).toInt()
        img_params.gravity = Gravity.CENTER
        img_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(), resources.displayMetrics).toInt()
        img_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(), resources.displayMetrics).toInt()
        loading_layout.addView(loading_img, img_params)

        var text = TextView(this)
        text.text = "数据载入中..."
        text.setTextColor(Color.rgb(255, 255, 255))
        text.setTextSize((height*0.015).toFloat())
        text.gravity = Gravity.CENTER
        var text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        text_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.095).toFloat(), resources.displayMetrics).toInt()
        text_params.gravity = Gravity.CENTER
        text_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.displayMetrics).toInt()
        text_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.displayMetrics).toInt()
        loading_layout.addView(text, text_params)

    }

    /**
     * Overlay toggles: showLoading and hideLoading are the only places in this class that change
     * its visibility after creation.
     */
    fun showLoading(){
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading(){
        loading_node_bg.visibility = View.GONE
    }

    /**
     * Runs on the main thread after every fetch. It rebinds the adapter each time, refreshes it,
     * removes the overlay and then adjusts the list height.
     */
    fun updateUI(){
        nodeList.setAdapter(ticketAdapter)
        // The logged count is what the adapter reports for the list just handed to it.
        Log.e("TAG", "setAdapter..."+nodeList.getAdapter().getCount().toString())

        ticketAdapter.notifyDataSetChanged()

        hideLoading()

        updateList()
    }

    /**
     * Grows the list when its bottom sits above the bottom marker, so the list reaches the bottom
     * of the content area. For example, marker bottom 2160 px and list bottom 2088 px at density 3
     * gives 24 dp, and the list becomes 645.6 + 24 = 669.6 dp tall.
     */
    fun updateList(){
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        var bottom_line_y = IntArray(2)
        bottom_line.getLocationOnScreen(bottom_line_y) //获取在屏幕上的绝对坐标
        var list_view_y = IntArray(2)
        nodeList.getLocationOnScreen(list_view_y)
        // These two logs are diagnostic only and take no part in the resize.
        Log.e("TAG", "list_layout: "+bottom_line_y[1].toString()+" , "+list_view_y[1].toString())
        Log.e("TAG", "list_layout: "+bottom_line.getBottom()+" , "+nodeList.getBottom())

        val _navigation_bar_height = "navigation_bar_height"
        val _status_bar_height = "status_bar_height"
        val resourceId = resources.getIdentifier(_navigation_bar_height, "dimen", "android")
        val resourceId2 = resources.getIdentifier(_status_bar_height, "dimen", "android")
        resources.getDimensionPixelSize(resourceId)
        val status_bar_height: Float = resources.getDimensionPixelSize(resourceId2) / resources.displayMetrics.density
        // getBottom is in the parent's coordinates and is 0 until a layout pass has run. If
        // neither view has been laid out yet, the gap is 0 and nothing changes.
        var btn_show_height: Float = (bottom_line.getBottom() - nodeList.getBottom()) / resources.displayMetrics.density

        // A zero or negative gap keeps the current layout, so the list never shrinks here.
        if(btn_show_height > 0) {
            var list_params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Same top margin and width as in list_layout, so only the height changes.
            list_params.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (height * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            list_params.gravity = Gravity.TOP
            list_params.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                width,
                resources.displayMetrics
            ).toInt()
            list_params.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                ((height * 0.93) - status_bar_height + btn_show_height).toFloat(),
                resources.displayMetrics
            ).toInt()
            nodeList.setLayoutParams(list_params)
        }
    }

    /**
     * setContentView must come before addContentView. The order head, list, loading puts the
     * overlay on top and creates ticketAdapter before the task can post its result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        head_layout()
        list_layout()
        loading_layout()

        // If starting the task throws, the trace is printed and the overlay stays visible, since
        // only updateUI hides it.
        try {
            showLoading()
            TicketListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        }catch (e: Exception){
            e.printStackTrace()
        }

        // Both CommUrlApi calls receive this activity as their context.
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * The system back key is ignored; the header's back image, which calls finish, is the way out
     * of this screen.
     */
    override fun onBackPressed() {
        return
    }

    fun showLines(line_str: String){

    }

    /**
     * A nested, not inner, class, so it has no implicit activity reference. It gets the activity
     * as the single execute parameter.
     */
    class TicketListTask : AsyncTask<Context, Void, String>() {
        /**
         * context and _this are the same object, assigned in doInBackground before getTicketList
         * uses them.
         */
        lateinit var context: Context
        lateinit var _this: TicketActivity
        lateinit var jsonObj: JSONObject
        /**
         * The orders fetched here, handed to the adapter on the main thread in onPostExecute,
         * where the list reads it; null while the adapter is to be left untouched.
         */
        var rows: ArrayList<TicketItem>? = null

        /**
         * Uses the same preferences file as the activity's helpers, so both see the same stored
         * values.
         */
        fun getLocalKV(context: Context, key: String): String {
            val config: SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            return config.getString(key, "")!!
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val config: SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = config.edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Returns "" when no token is stored or the response is not valid JSON; rows then stays
         * null and the adapter keeps its previous list. Otherwise it returns the raw response,
         * which onPostExecute does not use.
         */
        fun getTicketList(context: Context):String{
            // The token is read from the "api_tickets" key; an empty value means nothing is
            // requested.
            var auth_token: String = getLocalKV(_this, "api_tickets")
            if(auth_token == ""){
                return ""
            }
            var res = CommUrlApi.getAction(context, auth_token)

            if(res.length > 0) {
                try {
                    jsonObj = JSONObject(res)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }

                // 从JSONObject中获取你所需要的数据
                rows = ArrayList()

                Log.e("TAG", "getNodeList...")
                if (jsonObj.has("data")) {
                    if (jsonObj.get("data").toString() != "") {
                        // "data" is expected to be a JSONArray whose elements are JSONObjects.
                        var data = jsonObj.get("data") as JSONArray
                        Log.e("TAG", "getNodeList...res"+data.length().toString())
                        for (i in 0 until data.length()) {
                            var node = data.get(i) as JSONObject
                            var ticket = TicketItem()
                            // Each field is copied as its string form only when the key is
                            // present; absent keys leave TicketItem's own defaults.
                            if (node.has("id")) {
                                ticket.id = node.get("id").toString()
                            }
                            if (node.has("ordno")) {
                                ticket.ordno = node.get("ordno").toString()
                            }
                            if (node.has("time")) {
                                ticket.time = node.get("time").toString()
                            }
                            if (node.has("status")) {
                                ticket.status = node.get("status").toString()
                            }
                            if (node.has("statustxt")) {
                                ticket.statustxt = node.get("statustxt").toString()
                            }
                            if (node.has("rela_money")) {
                                ticket.rela_money = node.get("rela_money").toString()
                            }
                            if (node.has("despt")) {
                                ticket.despt = node.get("despt").toString()
                            }
                            Log.e("TAG","node..."+i.toString())
                            rows!!.add(ticket)
                        }

                        // Both return paths give back the same raw response string.
                        return res
                    }
                }
            }
            return res
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Runs on a pool thread. The cast requires the execute parameter to be a TicketActivity.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as TicketActivity
            return getTicketList(context)
        }

        /**
         * Runs on the main thread. updateUI is called even when rows is null, so the overlay is
         * hidden after failed or skipped fetches too.
         */
        override fun onPostExecute(result: String) {

            rows?.let { _this.ticketAdapter.setList(it) }
            _this.updateUI()

        }

    }

}
