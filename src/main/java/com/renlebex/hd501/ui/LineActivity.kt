/*
 * Builds a screen listing selectable lines entirely in code, loads the list in the background, and
 * saves the chosen entry before switching to it. onCreate builds the header, the list and the
 * loading overlay in that order, then starts NodeListTask. That task fills lineAdapter from JSON
 * fetched with the stored "api_lines" id, then calls updateUI. A tap does one of three things:
 * prompts for login or VIP, expands or collapses a region's children in place, or saves area_id,
 * area_name and country_id and runs SwitchNodeTask. Both prompts return through request code
 * 10087, which reloads the list. SwitchNodeTask closes the screen once it gets a non-empty result.
 * showLoading and hideLoading toggle one shared overlay around each background task.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renlebex.hd501.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LineActivity : BaseActivity() {

    /**
     * Created empty in head_layout and filled by NodeListTask through its _this reference. It is
     * attached to nodeList only in updateUI, so head_layout must run before the first task starts.
     */
    lateinit var lineAdapter: LineAdapter
    /**
     * Assigned in list_layout. onItemClick casts its adapter to LineAdapter, which holds only once
     * updateUI has set it.
     */
    private lateinit var nodeList: ListView

    /**
     * Full-screen overlay toggled by showLoading and hideLoading. Being lateinit, both must only
     * be called after loading_layout has run.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var head_bg: FrameLayout
    /**
     * Zero-height view pinned to the bottom edge. updateList compares its bottom with the list's
     * bottom to find the gap left under the list.
     */
    private lateinit var bottom_line: TextView

    /**
     * Reads from the "com.renlebex.hd501" preferences file in private mode, giving "" when
     * the key is absent. NodeListTask has its own copy of this helper, which reads the same file.
     */
    fun getLocalKV(context: Context, key: String): String {
        var sharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        var s = sharedPreferences.getString(key,"")
        return s;
    }

    /**
     * commit() writes synchronously before returning. The area values saved from onItemClick are
     * therefore stored before SwitchNodeTask is started.
     */
    fun setLocalKV(context: Context ,key:String , value:String) {
        var sharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        var edit = sharedPreferences.edit()
        edit.putString(key,value)
        edit.commit()
    }

    /**
     * Lays out the header bar over the content. Every size is a fraction of the screen in dp,
     * converted back to pixels. For example, 1080x2340 px at density 3 gives displayWidth 360dp
     * and displayHeight 780dp. The bar is then 1080 px wide and 780*0.07=54.6dp tall, which is
     * 163.8 px, truncated to 163 by toInt.
     */
    fun head_layout()
    {
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels / displayMetrics.density
        val displayHeight = displayMetrics.heightPixels / displayMetrics.density
        // The window background goes on the decor view, so it shows behind every view added with
        // addContentView.
        window.decorView.setBackgroundResource(R.drawable.bg)
        head_bg = FrameLayout(this@LineActivity)
        val layoutParams1 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams1.gravity= Gravity.LEFT
        layoutParams1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,displayWidth.toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams1.height=  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.07).toFloat(),resources.displayMetrics).toInt()//dp转px
        // addContentView stacks the bar over the views from setContentView instead of replacing
        // them.
        addContentView(head_bg,layoutParams1)

        val img_back = ImageView(this@LineActivity)
        img_back.setImageResource(R.drawable.back)
        img_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // onBackPressed does nothing, so besides a successful switch in SwitchNodeTask,
                // this icon is the on-screen way to leave.
                finish()
            }
        })
        val layoutParams2 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams2.gravity= Gravity.LEFT
        layoutParams2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.02).toFloat(),resources.displayMetrics).toInt()
        // Width and height both equal 7% of the screen height, making the icon a square as tall as
        // the bar.
        layoutParams2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.07).toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams2.height=  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.07).toFloat(),resources.displayMetrics).toInt()
        head_bg.addView(img_back,layoutParams2)

        val textView_id = TextView(this@LineActivity)
        textView_id.setText("VIP线路列表")
        textView_id.setTextColor(Color.parseColor("#FCF1DE"))
        textView_id.setGravity(Gravity.CENTER)
        // The float overload of setTextSize uses sp. A 360dp-wide screen gives 360*0.045=16.2sp.
        textView_id.setTextSize((displayWidth*0.045).toFloat())
        val layoutParams3 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams3.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,resources.displayMetrics).toInt()
        // Starting 35% across and spanning 30% leaves 35% on each side, so the title sits centred
        // horizontally.
        layoutParams3.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.35).toFloat(),resources.displayMetrics).toInt()
        layoutParams3.gravity = Gravity.LEFT
        layoutParams3.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.3).toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams3.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.08).toFloat(),resources.displayMetrics).toInt()//dp转px
        head_bg.addView(textView_id,layoutParams3)

	// The adapter exists from here on with an empty list. NodeListTask can therefore hand it
	// its rows before updateUI attaches it to nodeList.
	lineAdapter = LineAdapter(this@LineActivity)
	var itemlist = ArrayList<LineItem>()
	lineAdapter.setList(itemlist)
    }

    /**
     * Both the login and VIP screens are started with 10087. Returning from either reloads the
     * whole list, whatever the result code or data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 10087){
            showLoading()
	    NodeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this@LineActivity)
        }
    }

    /**
     * Adds the bottom marker and the list below the header, and wires the tap handling that drives
     * login prompts, expand/collapse and line switching.
     */
    fun list_layout()
    {
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels / displayMetrics.density
        val displayHeight = displayMetrics.heightPixels / displayMetrics.density

        // Height 0 with Gravity.BOTTOM makes this view mark the bottom edge of the content area
        // without taking space.
        bottom_line = TextView(this@LineActivity)
        val layoutParams0 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams0.gravity = Gravity.BOTTOM
        layoutParams0.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,displayWidth.toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams0.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,resources.displayMetrics).toInt()
        addContentView(bottom_line,layoutParams0)

        nodeList = ListView(this@LineActivity)
        nodeList.dividerHeight = 0
        // Alpha 00 makes the list background fully transparent, so the window background set in
        // head_layout shows through.
        nodeList.setBackgroundColor(Color.parseColor("#001D222E"))
        // These platform dimensions are looked up by name because they are not exposed as public R
        // constants.
        val resourceId1: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val resourceId2: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        //像素
        val navigationBarHeight: Int = resources.getDimensionPixelSize(resourceId1)
        val statusBarHeight: Int = resources.getDimensionPixelSize(resourceId2)
        // Converted to dp so it can be subtracted from the dp-based height below.
        val statusBarHeightdp: Float = statusBarHeight/resources.displayMetrics.density

        val layoutParams1 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.07).toFloat(),resources.displayMetrics).toInt()
        layoutParams1.gravity = Gravity.TOP
        layoutParams1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,displayWidth.toFloat(),resources.displayMetrics).toInt()//dp转px
        // The list takes 93% of the dp height minus the status bar, below a 7% top margin matching
        // the header. For 780dp with a 24dp status bar this is 725.4-24=701.4dp, or 2104 px at
        // density 3.
        layoutParams1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.93-statusBarHeightdp).toFloat(),resources.displayMetrics).toInt()//dp转px
        addContentView(nodeList,layoutParams1)

        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The row object comes from the adapter at the tapped position and is cast to
                // LineItem.
                var t = nodeList.getItemAtPosition(position)
                var it = t as LineItem
                // The login check comes before everything else, so even expanding a region prompts
                // for login first. The prompt text is the row's enable_desc.
                if(!CommUrlApi.isLogin(this@LineActivity)){
                    CommUrlApi.build_alert2(this@LineActivity,"提示", it.enable_desc,"取消","立即登录",
                        {
                        },
                        {
                            var intent = Intent(this@LineActivity,LoginActivity::class.java)
                            // Request code 10087 makes onActivityResult reload the list when the
                            // login screen returns.
                            startActivityForResult(intent,10087)
                    })
                }else {
                    // An empty childs list marks a selectable node. NodeListTask gives every child
                    // an empty list, so a region whose "data" array was empty is also treated as a
                    // node here.
                    if (it.childs.isEmpty()) { // 节点
                        // enable 0 means the node is locked. The VIP screen is offered and, on
                        // return, the list reloads through 10087.
                        if (it.enable == 0) {
                            CommUrlApi.build_alert2(this@LineActivity, "提示", it.enable_desc, "取消", "开通VIP",
                                {
                                },
                                {
                                    var intent = Intent(this@LineActivity, VipActivity::class.java)
                                    startActivityForResult(intent, 10087)
                                })
                        }else {
                            //选线
			    setLocalKV(this@LineActivity,"area_id",it.id.toString())
			    setLocalKV(this@LineActivity,"area_name",it.cname)
			    setLocalKV(this@LineActivity,"country_id",it.cid.toString())
			    
                            showLoading()
                            SwitchNodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this@LineActivity)
                        }
                    } else { // region
                        // state 0 means collapsed. The children are inserted right after the
                        // region row in order: a region at position 2 with three children puts
                        // them at 3, 4 and 5.
                        if (it.state == 0) {
                            var tad = nodeList.adapter as LineAdapter
                            // state is flipped before the adapter changes, so the next tap on this
                            // row takes the other branch.
                            it.state = 1
                            for (i in 0..it.childs.size - 1) {
                                tad.addData(position + i + 1, it.childs.get(i))
                            }
                            tad.notifyDataSetChanged()
                        } else {
                            var tad = nodeList.adapter as LineAdapter
                            it.state = 0
                            // Every child carries its region's cid, set in NodeListTask, and that
                            // cid is the key passed to delData here.
                            tad.delData(it.cid)
                            tad.notifyDataSetChanged()
                        }
                    }
                }
            }

        })
    }

    /**
     * Fetches the node string for the line just saved and, if it is non-empty, switches to it and
     * closes the screen. It must be executed with the LineActivity itself as its only parameter.
     */
    class SwitchNodeTask : AsyncTask<Context, Void, String>(){
        lateinit var context :Context
        lateinit var jsonObj:JSONObject

        lateinit var _this:LineActivity
        /**
         * Returns the string from CommUrlApi.getNode as it is. onPostExecute treats an empty
         * string as failure.
         */
        fun getNodeList(context:Context): String {

            var tempStr  =  CommUrlApi.getNode(context)
            if(tempStr.length>0) {
                return tempStr
            }

            return tempStr
        }

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast ties this task to LineActivity. Executing it with any other Context throws
            // ClassCastException on the worker thread.
            _this = context as LineActivity
            return getNodeList(context)
        }

        /**
         * Runs on the UI thread. The overlay is hidden in every case. Only a non-empty result
         * switches the node, stores init_node as "2" and closes the screen. On an empty result the
         * screen stays open, with the area values already saved.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                CommUrlApi.switchNode(context, result)
                CommUrlApi.setLocalKV(context,"init_node","2")
                _this.finish()
            }
        }

    }

    /**
     * Downloads the line list and rebuilds lineAdapter from it on the worker thread, then hands
     * control back to updateUI on the UI thread.
     */
    class NodeListTask : AsyncTask<Context, Void, String>(){
        lateinit var context :Context
        lateinit var jsonObj:JSONObject
        /**
         * The rows fetched here, handed to the adapter on the main thread in onPostExecute, where
         * the list reads it; null while the adapter is to be left untouched.
         */
        var rows: ArrayList<LineItem>? = null

        lateinit var _this:LineActivity

        /**
         * Same preferences file as the activity's helper, so the two read and write shared values.
         */
        fun getLocalKV(context: Context, key: String): String {
            var sharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            var s = sharedPreferences.getString(key,"")
            return s;
        }

        fun setLocalKV(context: Context ,key:String , value:String) {
            var sharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            var edit = sharedPreferences.edit()
            edit.putString(key,value)
            edit.commit()
        }

        /**
         * Returns "" when no "api_lines" id is stored or the response is not valid JSON. Otherwise
         * it returns the raw response after rebuilding the adapter.
         */
        fun getNodeList(context:Context): String {

            // _this is set in doInBackground just before this call, so it is available here.
            var alid = getLocalKV(_this,"api_lines")
            if (alid == ""){
                return "";
            }
            var tempStr  =  CommUrlApi.getAction(context,alid)
            if(tempStr.length>0) {
                try {
                    jsonObj = JSONObject(tempStr)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // New rows start only after the JSON parsed, so a failed parse keeps the previous
                // rows. They replace the old ones, so a reload through 10087 duplicates no entries.
                rows = ArrayList()
                Log.e("TAG","getNodeList...")
                if(jsonObj.has("res")){
                    // A "res" value that prints as an empty string is skipped, leaving the adapter
                    // empty.
                    if(jsonObj.get("res").toString()!="") {
                        var res = jsonObj.get("res") as JSONArray
                        Log.e("TAG","getNodeList..."+"res"+res.length().toString())
                        for (i in 0..res.length() - 1) {
                            var row = res[i] as JSONObject
                            var region =  LineItem()
                            if(row.has("cid")){
                                // Going through toString().toInt() accepts both JSON numbers and
                                // numeric strings.
                                region.cid = row.get("cid").toString().toInt()
                            }
                            if(row.has("cname")){
                                region.cname = row.get("cname").toString()
                                region.name = region.cname
                            }
                            if(row.has("open")){
                                region.open = row.get("open").toString().toInt()
                            }
                            // Regions start collapsed and with enable 0. A region that has no
                            // children is therefore offered as a locked node.
                            region.state=0
                            region.enable=0
                            region.childs =  ArrayList<LineItem>()
                            var data = row.get("data") as JSONArray
                            for (d in 0..data.length() - 1) {

                                var subrow = data[d] as JSONObject
                                var sub = LineItem()
                                if(subrow.has("id")){
                                    sub.id = subrow.get("id").toString().toInt()
                                }
                                // Each child copies its region's cid, open and cname. This is what
                                // lets onItemClick store country_id and area_name from a child row
                                // alone.
                                sub.cid = region.cid
                                sub.region = region.cid
                                sub.open=region.open
                                sub.cname=region.cname
                                if(subrow.has("name")){
                                    sub.name = subrow.get("name").toString()
                                }

                                if(subrow.has("enable")){
                                    sub.enable = subrow.get("enable").toString().toInt()
                                }
                                if(subrow.has("enable_desc")){
                                    sub.enable_desc = subrow.get("enable_desc").toString()
                                }
                                sub.state = 0
                                sub.childs = ArrayList<LineItem>()
                                region.childs.add(sub)
                            }

                            // A region's id is always its cid.
                            region.id = row.get("cid").toString().toInt()

                            Log.e("TAG","node..."+i.toString())

                            // open picks how the region appears. With 1 it is added expanded
                            // (state 1) with its children below it, so two children make three
                            // rows. With 2 only the children are added, with no header row. Any
                            // other value adds one collapsed row, whose children are inserted when
                            // tapped.
                            if(region.open==1) {
                                region.open=1
                                region.state=1
                                rows!!.add(region)
                                for (i in 0..region.childs.size - 1) {
                                    rows!!.add(region.childs.get(i))
                                }
                            }else if(region.open==2) {
                                for(i in 0..region.childs.size-1) {
                                    rows!!.add(region.childs.get(i))
                                }
                            }else{
                                rows!!.add(region)
                            }
                        }
                    }
                }
            }
            // The returned string is not used by onPostExecute, which always calls updateUI.
            return tempStr
        }

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LineActivity
            return getNodeList(context)
        }

        /**
         * Runs on the UI thread even after an empty result. The adapter is then attached and the
         * overlay hidden anyway.
         */
        override fun onPostExecute(result: String) {
            rows?.let { _this.lineAdapter.setList(it) }
            _this.updateUI()
        }

    }

    /**
     * Builds the loading overlay: a full-screen layer at alpha 160 of 255 black, clickable so taps
     * do not reach the list beneath. It starts GONE. onCreate calls this last, so the overlay sits
     * above the header and the list.
     */
    fun loading_layout()
    {
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels / displayMetrics.density
        val displayHeight = displayMetrics.heightPixels / displayMetrics.density

        loading_node_bg = FrameLayout(this@LineActivity)
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT)
        layoutParams.gravity = Gravity.CENTER
        addContentView(loading_node_bg,layoutParams)


        // A rounded square 24% of the dp width on each side, for example 86.4dp on a 360dp-wide
        // screen, centred in the overlay.
        var bl = FrameLayout(this@LineActivity)
        bl.setBackgroundColor(Color.argb(160,0,0,0))
        bl.setClickable(true)
        bl.setVisibility(View.VISIBLE)
        var layoutParamsbl = FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT)
        layoutParamsbl.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,resources.displayMetrics).toInt()
        layoutParamsbl.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.24).toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParamsbl.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.24).toFloat(),resources.displayMetrics).toInt()
        layoutParamsbl.gravity = Gravity.CENTER
        var bg0 = GradientDrawable()
        // The radius is truncated to whole pixels before being turned back into a float.
        bg0.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.02).toFloat(),resources.displayMetrics).toInt().toFloat()
        bg0.setColor(Color.parseColor("#678797"));
        bl.setBackground(bg0)
        loading_node_bg.addView(bl,layoutParamsbl)

        var iv_loading = ImageView(this@LineActivity)
        iv_loading.setBackgroundResource(R.drawable.loading)
        val layoutParams_iv_loading = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams_iv_loading.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,resources.displayMetrics).toInt()
        layoutParams_iv_loading.gravity = Gravity.CENTER
        layoutParams_iv_loading.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.1).toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams_iv_loading.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.1).toFloat(),resources.displayMetrics).toInt()//dp转px
        // Spins the image one full turn about its own centre each 500 ms, for as long as the
        // overlay shows.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 500
        rotate.fillAfter = true
        rotate.repeatCount = Animation.INFINITE
        iv_loading.startAnimation(rotate)
        bl.addView(iv_loading,layoutParams_iv_loading)

        var iv_loading_tips = TextView(this@LineActivity)
        iv_loading_tips.setText("数据载入中...")
        iv_loading_tips.setTextColor(Color.rgb(255,255, 255))
        iv_loading_tips.setTextSize((displayHeight*0.015).toFloat())
        iv_loading_tips.setGravity(Gravity.CENTER)
        val layoutParams_iv_loading_tips  = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams_iv_loading_tips.topMargin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.095).toFloat(),resources.displayMetrics).toInt()
        layoutParams_iv_loading_tips.gravity = Gravity.CENTER
        layoutParams_iv_loading_tips.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.25).toFloat(),resources.displayMetrics).toInt()//dp转px
        layoutParams_iv_loading_tips.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayWidth*0.1).toFloat(),resources.displayMetrics).toInt()//dp转px
        bl.addView(iv_loading_tips, layoutParams_iv_loading_tips)

    }

    /**
     * Requires loading_layout to have run, since loading_node_bg is lateinit.
     */
    public fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    public fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }

    fun showLines(line_str: String) {

    }

    /**
     * The adapter is attached here rather than at creation, so the ListView first shows rows after
     * NodeListTask finishes. The list height is then corrected by updateList.
     */
    fun updateUI(){
        nodeList.adapter = lineAdapter
        Log.e("TAG","setAdapter..."+nodeList.adapter.count.toString())
        lineAdapter.notifyDataSetChanged()
        hideLoading()
        updateList()
    }

    /**
     * Stretches the list down to the bottom marker when a gap is left. The gap is the difference
     * of the two bottom edges, in dp. For example, bottom_line.bottom 2280 and nodeList.bottom
     * 2268 at density 3 add 4dp. Before the first layout pass both bottoms are 0, so nothing
     * changes.
     */
    fun updateList()
    {
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels / displayMetrics.density
        val displayHeight = displayMetrics.heightPixels / displayMetrics.density
        var nn = IntArray(2)
        bottom_line.getLocationOnScreen(nn)
        var lv = IntArray(2)
        nodeList.getLocationOnScreen(lv)
        Log.e("TAG","list_layout: "+nn[1]  +" , "+ lv[1])
        Log.e("TAG","list_layout: "+bottom_line.bottom  +" , "+ nodeList.bottom)

        val resourceId1: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val resourceId2: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        //像素
        val navigationBarHeight: Int = resources.getDimensionPixelSize(resourceId1)
        val statusBarHeight: Int = resources.getDimensionPixelSize(resourceId2)
        val statusBarHeightdp: Float = statusBarHeight/resources.displayMetrics.density

        // Both views share one parent, so their bottom values are directly comparable.
        var paddBottom = (bottom_line.bottom-nodeList.bottom)/resources.displayMetrics.density
        if(paddBottom>0){
            val layoutParams1 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            layoutParams1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.07).toFloat(),resources.displayMetrics).toInt()
            layoutParams1.gravity = Gravity.TOP
            layoutParams1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,displayWidth.toFloat(),resources.displayMetrics).toInt()//dp转px
            // Same params as in list_layout, with the measured gap added to the height.
            layoutParams1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(displayHeight*0.93-statusBarHeightdp+paddBottom).toFloat(),resources.displayMetrics).toInt()//dp转px
            nodeList.setLayoutParams(layoutParams1)

        }

    }
    /**
     * Order matters here. head_layout creates lineAdapter, which NodeListTask fills. list_layout
     * creates nodeList and bottom_line. loading_layout must run before showLoading and adds the
     * overlay on top of the rest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        head_layout()
        list_layout()
        loading_layout()

        // The try only covers starting the task. Exceptions inside doInBackground are not caught
        // here.
        try {
            showLoading()
            NodeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@LineActivity)
        }catch (e:Exception){
            e.printStackTrace()
        }

        // Both are started on every creation of this screen, after the list load has been queued.
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    override fun onBackPressed() {
        // The back key is ignored on this screen
    }
}
