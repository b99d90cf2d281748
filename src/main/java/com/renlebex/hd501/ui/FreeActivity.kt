/*
 * Builds an exchange screen in code: a header with a back icon and a link to ShareActivity, a
 * one-column list of exchange items, an exchange button, HTML rule text from preferences, and a
 * loading overlay stacked on top. onCreate lays out the views, then starts ListTask, which fetches
 * the item list off the main thread, fills itemList and attaches FreeAdapter to the grid. Tapping
 * a row goes through selectItem, which restyles the rows and records selectIndex. The button runs
 * doAction, which may send the user to log in or start ExchangeTask for the selected row.
 * selectIndex and itemList are shared by the activity and both tasks.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.renlebex.hd501.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view is created in code and added with addContentView over the R.layout.layout_line
 * content. Each added view stacks above the ones added before it, which is why the loading overlay
 * is built last.
 */
class FreeActivity :BaseActivity() {
    private lateinit var buyVipBtn : TextView
    private lateinit var vipGridView : GridView
    private lateinit var head_bg:FrameLayout
    private lateinit var loading_node_bg :FrameLayout
    /**
     * Set to 1 by showLoading and to 0 by hideLoading, so it mirrors whether the overlay is
     * visible.
     */
    private var loading : Int = 0
    /**
     * Index into itemList of the current row. ListTask sets it while parsing, selectItem updates
     * it, and ExchangeTask reads it on a background thread to pick the item to exchange.
     */
    private var selectIndex : Int = 0
    /**
     * Created in onCreate after the views are built and before ListTask starts. ListTask's
     * onPostExecute refills it in place, so FreeAdapter, which holds this same instance, sees the
     * new rows.
     */
    private lateinit var itemList : ArrayList<FreeItem>

    /**
     * Assigned only by ListTask once a response has a non-empty "result". onPostExecute checks
     * isInitialized before attaching it to the grid.
     */
    lateinit var vipAdapter : FreeAdapter
    var _this: FreeActivity = this

    fun getLocalKV(context: Context, key: String): String {
        val sharedPreference = context.getSharedPreferences(
            "com.renlebex.hd501",
            Context.MODE_PRIVATE
        )
        // Reads from the same "com.renlebex.hd501" preferences file used throughout. A missing
        // key returns "".
        return sharedPreference.getString(key, "")
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is stored before this
     * returns.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPreference = context.getSharedPreferences(
            "com.renlebex.hd501",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreference.edit()
        editor.putString(key, value)
        editor.commit()
    }


    /**
     * Sizes every view as a fraction of the screen measured in dp. Each fraction is then turned
     * back into pixels with applyDimension, so the layout scales with the screen and not with
     * fixed sizes.
     */
    fun head_layout() {
        // Screen size in dp. For example, 1080 px wide at density 3 gives 360 dp, and 2340 px tall
        // gives 780 dp.
        val widthDp = this.resources.displayMetrics.widthPixels.toFloat() / this.resources.displayMetrics.density
        val heightDp = this.resources.displayMetrics.heightPixels.toFloat() / this.resources.displayMetrics.density
        head_bg = FrameLayout(this@FreeActivity)
        head_bg.setBackgroundColor(Color.parseColor("#00000000"))
        var head_bg_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        head_bg_params.gravity = Gravity.LEFT
        // widthDp turned back into pixels is the full screen width, 1080 px in the example. The
        // header height is 7% of the screen height, 54.6 dp, which is 163 px.
        head_bg_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp, this.resources.displayMetrics
        ).toInt()
        head_bg_params.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp*0.07.toFloat(), this.resources.displayMetrics)
                .toInt()
        // The header goes straight into the content frame. The back icon and the two header labels
        // below are its children, so they are positioned inside it.
        this.addContentView(head_bg, head_bg_params)

        val btnBack  = ImageView(this@FreeActivity)
        btnBack.setImageResource(R.drawable.back)
        btnBack.setOnClickListener {
            finish()
        }
        var btnBack_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        btnBack_params.gravity = Gravity.LEFT
        btnBack_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.01.toFloat(), this.resources.displayMetrics
        ).toInt()
        btnBack_params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.02.toFloat(), this.resources.displayMetrics
        ).toInt()
        btnBack_params.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp*0.06.toFloat(), this.resources.displayMetrics)
                .toInt()
        btnBack_params.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp*0.06.toFloat(), this.resources.displayMetrics)
                .toInt()
        head_bg.addView(btnBack, btnBack_params)

        val tvQuanyiCenter = TextView(this@FreeActivity)
        tvQuanyiCenter.setText("兑换中心")
        tvQuanyiCenter.setTextColor(Color.parseColor("#FCF1DE"))
        tvQuanyiCenter.setGravity(Gravity.CENTER)
        // setTextSize with a plain float uses sp. At 360 dp wide this is 14.4 sp, so the text
        // grows with screen width.
        tvQuanyiCenter.setTextSize(widthDp* 0.04.toFloat())
        var headtv_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        headtv_params.topMargin = 0
        headtv_params.leftMargin =  TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.25.toFloat(), this.resources.displayMetrics
        ).toInt()
        headtv_params.gravity = Gravity.LEFT
        headtv_params.width =TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.5.toFloat(), this.resources.displayMetrics
        ).toInt()
        headtv_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.08.toFloat(), this.resources.displayMetrics
        ).toInt()
        head_bg.addView(tvQuanyiCenter, headtv_params)

        val tvGetGuangzhi = TextView(this@FreeActivity)
        tvGetGuangzhi.setText("获取光子")
        tvGetGuangzhi.setTextColor(Color.parseColor("#15BE78"))
        tvGetGuangzhi.setGravity(Gravity.CENTER)
        tvGetGuangzhi.setTextSize(widthDp* 0.04.toFloat())
        var ggz_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        ggz_params.topMargin = 0
        ggz_params.leftMargin =TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.75.toFloat(), this.resources.displayMetrics
        ).toInt()
        ggz_params.gravity = Gravity.LEFT
        ggz_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.25.toFloat(), this.resources.displayMetrics
        ).toInt()
        ggz_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.08.toFloat(), this.resources.displayMetrics
        ).toInt()
        tvGetGuangzhi.setOnClickListener {
            val intent = Intent(this@FreeActivity, ShareActivity::class.java)
            this@FreeActivity.startActivity(intent)
        }
        head_bg.addView(tvGetGuangzhi, ggz_params)

       // Read once while laying out. tvGzTotal is a local view, so nothing in this class updates
       // the count it shows after this.
       val share_mz = CommUrlApi.getLocalKV(this@FreeActivity,"share_mz")

        var tvGzTotal = TextView(this@FreeActivity)
        tvGzTotal.setText("目前拥有" + share_mz + "个光子")
        tvGzTotal.setTextColor(Color.parseColor("#F2AA36"))
        tvGzTotal.setGravity(Gravity.CENTER)
        tvGzTotal.setTextSize(widthDp* 0.04.toFloat())
        var tvgz_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The count line sits at 5% of the height and is 8% tall, so it ends at 13%. That is the
        // top margin list_layout gives the grid.
        tvgz_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.05.toFloat(), this.resources.displayMetrics
        ).toInt()
        tvgz_params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), this.resources.displayMetrics
        ).toInt()
        tvgz_params.gravity = Gravity.LEFT
        tvgz_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,  widthDp.toFloat(), this.resources.displayMetrics
        ).toInt()
        tvgz_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.08.toFloat(), this.resources.displayMetrics
        ).toInt()
        this.addContentView(tvGzTotal, tvgz_params)


        buyVipBtn =  TextView(this@FreeActivity)
        buyVipBtn.setText("立即使用光子兑换")
        buyVipBtn.setBackgroundColor(Color.parseColor("#15BE78"))
        buyVipBtn.setTextColor(Color.parseColor("#FFFFFF"))
        buyVipBtn.setGravity(Gravity.CENTER)
        buyVipBtn.setTextSize(widthDp*0.055.toFloat())
        var buyVipBtn_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // The button starts below the grid, which ends at 0.13·height + 0.75·width, with a further
        // 0.05·height gap. With 360×780 dp that is 270 + 140.4 = 410.4 dp from the top.
        buyVipBtn_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,( widthDp*0.75.toFloat()+heightDp*0.18.toFloat()), this.resources.displayMetrics
        ).toInt()
        buyVipBtn_params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.1.toFloat(), this.resources.displayMetrics
        ).toInt()
        buyVipBtn_params.gravity = Gravity.LEFT
        buyVipBtn_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.8.toFloat(), this.resources.displayMetrics
        ).toInt()
        buyVipBtn_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.06.toFloat(), this.resources.displayMetrics
        ).toInt()


        // The radius is 3.5% of the height, more than half of the button's 6% height, so both ends
        // of the button are fully rounded.
        var shape = GradientDrawable()   //创建drawable
        shape.cornerRadius  = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.035.toFloat(), this.resources.displayMetrics
        ).toInt().toFloat()
        shape.setColor(Color.parseColor("#15BE78"))
        buyVipBtn.setBackground(shape)

        // The button's label starts as fixed text, but selectItem replaces it with the name of the
        // selected row.
        buyVipBtn.setOnClickListener {

            Log.e("TAG","buy vip...")
            doAction()
        }

        this.addContentView(buyVipBtn, buyVipBtn_params)


        var simply = TextView(this@FreeActivity)
        simply.setText("兑换规则说明")
        simply.setTextColor(Color.parseColor("#FCF1DE"))
        simply.setGravity(Gravity.CENTER_HORIZONTAL)
        simply.setTextSize(widthDp* 0.04.toFloat())
        var simply_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The rule title and the rule text reuse the grid-bottom offset (0.75·width), at 0.26 and
        // 0.30 of the height. That puts them below the button, which ends at 0.24.
        simply_params.topMargin =  TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.75.toFloat()+heightDp*0.26.toFloat(), this.resources.displayMetrics
        ).toInt()
        simply_params.leftMargin =   TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), this.resources.displayMetrics
        ).toInt()
        simply_params.gravity = Gravity.LEFT
        simply_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp.toFloat(), this.resources.displayMetrics
        ).toInt()
        simply_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.06.toFloat(), this.resources.displayMetrics
        ).toInt()
        this.addContentView(simply, simply_params)


        // The rule text comes from preferences and is rendered as HTML below. The fromHtml result
        // replaces the plain text set first.
        val api_free_text = CommUrlApi.getLocalKV(this@FreeActivity, "api_free_text")



        var simply_text = TextView(this@FreeActivity)
        simply_text.setText(api_free_text)
        simply_text.setTextColor(Color.parseColor("#FCF1DE"))  //设置TextView内部的文字颜色
        simply_text.setTextSize(heightDp*0.018.toFloat())
        simply_text.setSingleLine(false)
        simply_text.setGravity(Gravity.LEFT)
        simply_text.setLineSpacing(heightDp*0.01.toFloat(), 1.0f)

        var simply_text_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        simply_text_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,( widthDp*0.75.toFloat()+heightDp*0.30.toFloat()), this.resources.displayMetrics
        ).toInt()
        simply_text_params.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.05.toFloat(), this.resources.displayMetrics
        ).toInt()
        simply_text_params.gravity = Gravity.LEFT
        simply_text_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.9.toFloat(), this.resources.displayMetrics
        ).toInt()
        simply_text_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.12.toFloat(), this.resources.displayMetrics
        ).toInt()

        // FROM_HTML_MODE_COMPACT needs the fromHtml overload added in API 24. Older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            simply_text.setText(Html.fromHtml(api_free_text, Html.FROM_HTML_MODE_COMPACT))// for 24 api and more
        } else {
            simply_text.setText(Html.fromHtml(api_free_text))// or for older api
        }
        this.addContentView(simply_text, simply_text_params)


        // Tapping the rule text opens ShareActivity, the same target as the header link.
        simply_text.setOnClickListener {
            val intent = Intent(this@FreeActivity, ShareActivity::class.java)
            this@FreeActivity.startActivity(intent)
        }


    }

    /**
     * A GridView with one column that is stretched to full width, so it behaves as a vertical
     * list. Its rows come from FreeAdapter once ListTask attaches it.
     */
    fun list_layout() {
        val widthDp = this.resources.displayMetrics.widthPixels.toFloat() / this.resources.displayMetrics.density
        val heightDp = this.resources.displayMetrics.heightPixels.toFloat() / this.resources.displayMetrics.density
        vipGridView =  GridView(this)

        vipGridView.setBackgroundColor(Color.parseColor("#00000000"))
        vipGridView.setColumnWidth(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,  widthDp.toFloat(), this.resources.displayMetrics
        ).toInt()) //设置大小
        vipGridView.setNumColumns(1)   // 设置每行列数
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)   // 设置拉伸模式
        vipGridView.setHorizontalSpacing(5)  // 设置水平间距
        vipGridView.setVerticalSpacing(5)
        var gridView_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The grid starts at 13% of the height, under the count line. Its height is 75% of the
        // width, 270 dp at 360 dp wide, which the views below are placed against.
        gridView_params.topMargin =  TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp*0.13.toFloat(), this.resources.displayMetrics
        ).toInt()
        gridView_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.75.toFloat(), this.resources.displayMetrics
        ).toInt()
        this.addContentView(vipGridView, gridView_params)

        // Row taps only change the selection. The exchange itself starts from the button.
        vipGridView.setOnItemClickListener { _, _, position, _ ->
            selectItem(position)
        }
    }

    /**
     * Full-screen dimmed overlay with a centred box that holds a spinning image and a caption. It
     * starts GONE and is toggled by showLoading and hideLoading, so it must be built before either
     * is called.
     */
    fun loading_layout() {
        val widthDp = this.resources.displayMetrics.widthPixels.toFloat() / this.resources.displayMetrics.density
        val heightDp = this.resources.displayMetrics.heightPixels.toFloat() / this.resources.displayMetrics.density
        loading_node_bg = FrameLayout(this@FreeActivity)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        // Being clickable, the visible overlay takes every tap, so the grid and the buttons
        // underneath cannot be used while a task runs.
        loading_node_bg.isClickable = true
        var loading_bg_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_bg_params.gravity = Gravity.CENTER
        this.addContentView(loading_node_bg, loading_bg_params)

        val loadingbackground = FrameLayout(this@FreeActivity )
        loadingbackground.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loadingbackground.setClickable(true)
        loadingbackground.setVisibility(View.VISIBLE)
        val loadingbg_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loadingbg_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), this.resources.displayMetrics
        ).toInt()
        // Square box 24% of the screen width, centred in the overlay: 86.4 dp at 360 dp wide.
        loadingbg_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.24.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingbg_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.24.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingbg_params.gravity = Gravity.CENTER
        val bgdrawable = GradientDrawable()
        bgdrawable.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.02.toFloat(), this.resources.displayMetrics
        ).toInt().toFloat());
        bgdrawable.setColor(Color.parseColor("#678797"));
        loadingbackground.setBackground(bgdrawable)
        this.loading_node_bg.addView(loadingbackground, loadingbg_params)



        val loadingimg = ImageView(this@FreeActivity)
        loadingimg.setBackgroundResource(R.drawable.loading)

        val loadingimg_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        loadingimg_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingimg_params.gravity = Gravity.CENTER

        loadingimg_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.1.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingimg_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.1.toFloat(), this.resources.displayMetrics
        ).toInt()
        // One full turn about the image's own centre every 500 ms, repeated without end. fillAfter
        // keeps the rotation's end state between frames.
        val animation =
            RotateAnimation(
                0.toFloat(), 360.toFloat(), RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            )
        animation.setDuration(500)
        animation.setFillAfter(true)
        animation.setRepeatCount(RotateAnimation.INFINITE)
        loadingimg.startAnimation(animation)
        loadingbackground.addView(loadingimg, loadingimg_params)

        val loadingtext = TextView(this)
        loadingtext.setText("数据载入中...")
        loadingtext.setTextColor(Color.rgb(255, 255, 255))
        loadingtext.setTextSize(heightDp*0.015.toFloat())
        loadingtext.setGravity(Gravity.CENTER)

        val loadingtext_params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Pushes the caption down by 9.5% of the width inside the centred box, below the 10%
        // spinner.
        loadingtext_params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.095.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingtext_params.gravity = Gravity.CENTER
        loadingtext_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.25.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingtext_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp*0.10.toFloat(), this.resources.displayMetrics
        ).toInt()
        loadingbackground.addView(loadingtext, loadingtext_params)

    }


    /**
     * Runs the exchange request for the selected row. The activity is passed as the only execute()
     * argument and doInBackground casts it, so this task must only be started with a FreeActivity.
     */
    class ExchangeTask : AsyncTask<Context, Void, String>() {
        lateinit var  context : Context
        lateinit var  _this : FreeActivity
        lateinit var jsonObj : JSONObject

        /**
         * Takes the row at selectIndex and calls its apiurl through CommUrlApi.getAction.
         * selectIndex is read when the background thread runs, not when the button was tapped.
         */
        public fun doExchange(mContext: Context): String {
            var res = ""
            val fItem =  _this.itemList.get(_this.selectIndex)
            val url    : String = fItem.apiurl

            res = CommUrlApi.getAction(mContext,url)
            if(res.length > 0){

            }

            return res
        }

        override fun doInBackground(vararg params: Context?): String? {
            context = params[0] as Context
            _this  = context as FreeActivity
            return doExchange(context)

        }

        /**
         * The overlay is always hidden first. An empty result ends here with no dialog shown.
         */
        override fun onPostExecute(result: String) {
            Log.e("TAG" , "VipTask onPostExecute " + _this.selectIndex)
            _this.hideLoading()
            if(result.length > 0) {
                try {
                    val jsonObj = JSONObject(result)
                    // A response that has a non-empty "code" is handled and returns early. If
                    // "msg" is non-empty it is shown first, and the account info refresh
                    // (InfoTask) runs only on confirm and only when code is 0. Otherwise the
                    // refresh runs at once when code is 0.
                    if (jsonObj.has("code")) {
                        if (jsonObj.get("code").toString() != "") {
                            if (jsonObj.has("msg")) {
                                if(jsonObj.get("msg").toString() != ""){
                                    CommUrlApi.build_alert(_this, "提示", jsonObj.get("msg").toString(), "确定",
                                        {
                                            if(jsonObj.get("code").toString().toInt() == 0){
                                                CommUrlApi.InfoTask().execute(_this)
                                            }
                                        });
                                }else{
                                    if(jsonObj.get("code").toString().toInt() == 0){
                                        CommUrlApi.InfoTask().execute(_this)
                                    }
                                }
                            } else {
                                if(jsonObj.get("code").toString().toInt() == 0){
                                    CommUrlApi.InfoTask().execute(_this)
                                }
                            }
                            return
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Reached when the JSON does not parse, or when "code" is missing or empty. It
                // shows a generic network-error alert.
                CommUrlApi.build_alert(_this, "提示", "网络链接错误，请稍后再试", "确定",{

                });
            }

        }

        override fun onPreExecute() {

        }
    }




    /**
     * Loads the exchange item list. The background thread fills items and builds the adapter, and
     * onPostExecute copies the rows into the activity's list on the main thread.
     */
    class ListTask : AsyncTask<Context, Void, String>() {
        lateinit var  context : Context
        lateinit var  _this : FreeActivity
        lateinit var jsonObj : JSONObject
        /**
         * The rows fetched here, put in place of the activity's itemList on the main thread in
         * onPostExecute, where the grid reads it; null while no request was made.
         */
        var items : ArrayList<FreeItem>? = null
        fun getLocalKV(context: Context, key: String): String {
            val sharedPreference = context.getSharedPreferences(
                "com.renlebex.hd501",
                Context.MODE_PRIVATE
            )
            return sharedPreference.getString(key, "")
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val sharedPreference = context.getSharedPreferences(
                "com.renlebex.hd501",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreference.edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Returns the raw response, or "" when there is no "api_free" URL or the body is not JSON.
         * In the no-URL case items stays null, so onPostExecute leaves the current itemList
         * unchanged.
         */
        fun getVipList(mContext: Context): String {
            var res = ""
            val _api = CommUrlApi.getLocalKV(mContext, "api_free")
            Log.e("TAG","_api:" + _api)
            if(_api == "") return res
            // The rows start empty before the request, so a failed fetch leaves the list empty
            // rather than holding stale rows.
            items = ArrayList()
            res =  CommUrlApi.getAction(mContext,_api)
            if(res.length > 0){
                try {
                    jsonObj = JSONObject(res)
                }catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                if (jsonObj.has("result")) {
                    if (jsonObj.get("result").toString()  != "") {
                        // Each array element becomes one FreeItem. Fields missing from a row keep
                        // FreeItem's defaults, but the nested "ps" object is read for title,
                        // prices and sale data.
                        val result = jsonObj.get("result") as JSONArray
                        for( index in 0..result.length()-1  ) {
                            val jsonOb = result[index] as JSONObject
                            val _m = FreeItem()
                            _m.typeindex = 0

                            if(jsonOb.has("id")){
                                _m.id = jsonOb.get("id").toString().toInt()
                            }
                            if(jsonOb.has("apiurl")){
                                _m.apiurl = jsonOb.get("apiurl").toString()
                            }
                            if(jsonOb.has("enable")){
                                _m.enable = jsonOb.get("enable").toString().toInt()
                            }
                            if(jsonOb.has("enable_desc")){
                                _m.enable_desc = jsonOb.get("enable_desc").toString()
                            }
                            if(jsonOb.has("level")){
                                _m.level = jsonOb.get("level").toString().toInt()
                            }
                            val ps = jsonOb.get("ps") as JSONObject
                            if(ps.has("title")){
                                _m.name = ps.get("title").toString()
                            }
                            if(ps.has("isprom")){
                                _m.isprom = ps.get("isprom").toString().toInt()
                            }
                            if(ps.has("issale")){
                                _m.insale = ps.get("issale").toString().toInt()
                            }
                            if(ps.has("sale_left")){
                                // sale_left and sale_time are scaled by 100 when stored. For
                                // example, 5 is stored as 500.
                                _m.insale_left = ps.get("sale_left").toString().toInt()*100
                            }
                            if(ps.has("sale_time")){
                                _m.sale_time = ps.get("sale_time").toString().toInt()*100
                            }
                            if(ps.has("price")){
                                _m.sale_price = ps.get("price").toString().toInt()
                            }

                            if(ps.has("o_price")){
                                _m.old_price = ps.get("o_price").toString().toInt()
                            }
                            if(ps.has("mid_desc")){
                                _m.mid_desc = ps.get("mid_desc").toString()
                            }
                            if(ps.has("right_desc")){
                                _m.right_desc = ps.get("right_desc").toString()
                            }

                            // Each row with issale 1 overwrites selectIndex, so the last such row
                            // becomes the default. If no row has it, selectIndex keeps its earlier
                            // value, 0 on first load.
                            if(_m.insale == 1){
                                _this.selectIndex = index
                            }
                            items!!.add(_m)
                        }

                        // The adapter is given the same itemList instance, not a copy.
                        // defaultIndex tells it which row starts selected.
                        _this.vipAdapter = FreeAdapter(_this,R.layout.grid_item,_this.itemList)
                        _this.vipAdapter.defaultIndex = _this.selectIndex
                    }
                }

            }
            return  res
        }

        override fun doInBackground(vararg params: Context?): String? {
            context = params[0] as Context
            _this  = context as FreeActivity
            return getVipList(context)

        }

        /**
         * Runs on the main thread. Replacing itemList's contents here, rather than on the
         * background thread, keeps the adapter's list unchanged except on this thread.
         */
        override fun onPostExecute(result: String) {
            Log.e("TAG" , "VipTask onPostExecute " + _this.selectIndex)

            items?.let { _this.itemList.clear(); _this.itemList.addAll(it) }
            // The adapter is attached here, on the main thread, once a list has been loaded, and
            // then selectItem syncs the button text with the default row, when there is one.
            if (_this::vipAdapter.isInitialized) {
                _this.vipGridView.setAdapter( _this.vipAdapter )
                _this.vipAdapter.notifyDataSetChanged()
            }
            // Guards against an empty list. Right after setAdapter the rows may not be laid out
            // yet, in which case selectItem only updates the button text and the index.
            if (_this.selectIndex < _this.itemList.size) _this.selectItem(_this.selectIndex)
            _this.hideLoading()

        }

        override fun onPreExecute() {

        }
    }

    /**
     * For 10086 it asks whether payment finished; confirming refreshes account info and closes the
     * screen. For 10087, the code doAction uses for login, it reloads the list whatever resultCode
     * is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10086) {
            CommUrlApi.build_alert2(this, "提示", "是否已完成订单支付?", "未支付", "支付完成",
                {

                },
                {
                    CommUrlApi.InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this@FreeActivity )
                    this@FreeActivity.finish()
                });
        }
        else if(requestCode == 10087){
            this.showLoading( )
            ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this )
        }

    }


    /**
     * Both methods touch loading_node_bg, so they depend on loading_layout having run. hideLoading
     * is called from the tasks' onPostExecute, on the main thread.
     */
    fun showLoading(){
        loading = 1
       loading_node_bg.setVisibility(View.VISIBLE)
        Log.e("TAG" , "VipTask showLoading")
    }
    fun hideLoading(){
        loading = 0
        loading_node_bg.setVisibility(View.GONE)
        Log.e("TAG" , "VipTask hideLoading")
    }
    /**
     * Moves the highlight from selectIndex to position. The old row gets a grey border and
     * yes_black, the new row a green border and yes. Then the button shows the new row's name and
     * selectIndex is updated.
     */
    fun selectItem(position: Int){

        val widthDp = this.resources.displayMetrics.widthPixels.toFloat() / this.resources.displayMetrics.density

        val visibleFirstPosi = this.vipGridView.firstVisiblePosition

        // GridView keeps child views only for visible rows, so a list position becomes a child
        // index by subtracting the first visible position. For example, first visible 3 and
        // selectIndex 4 gives child 1. Off-screen rows give null.
        val _selectV: View? = this.vipGridView.getChildAt(selectIndex - visibleFirstPosi)
        val _newV: View? = this.vipGridView.getChildAt(position - visibleFirstPosi)
        // Rows are restyled only when both are on screen and carry their ViewHolder tag. Otherwise
        // only the text and the index change. When position equals selectIndex, the same row turns
        // grey and then green, ending green.
        if(_selectV != null && _selectV.tag != null && _newV !=null && _newV.tag != null)
        {
            val holder = _selectV.tag as FreeAdapter.ViewHolder
            var shape = GradientDrawable()   //创建drawable
            shape.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, widthDp*0.025.toFloat(), this.resources.displayMetrics
            ).toInt().toFloat()
            shape.setStroke(2, Color.parseColor("#CCCCCC"));
            shape.setColor(Color.parseColor("#203D52"))
            holder.mBlockView.setBackground(shape)
            holder.mCheckView.setImageResource(R.drawable.yes_black)

            val _newHolder = _newV.tag as FreeAdapter.ViewHolder
            var _newShape = GradientDrawable()   //创建drawable
            _newShape.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, widthDp*0.025.toFloat(), this.resources.displayMetrics
            ).toInt().toFloat()
            _newShape.setStroke(2, Color.parseColor("#15BE78"));
            _newShape.setColor(Color.parseColor("#203D52"))
            _newHolder.mBlockView.setBackground(_newShape)
            _newHolder.mCheckView.setImageResource(R.drawable.yes)
        }
        var mItem = itemList.get(position)
        buyVipBtn.setText(mItem.name)
        selectIndex = position
    }


    /**
     * Starts an exchange of the selected row. Without a login it offers LoginActivity instead.
     * With a login, a non-empty enable_desc is shown first and the exchange runs only when enable
     * is 1. With an empty enable_desc the exchange runs at once.
     */
    fun doAction(){
        // Nothing to exchange while the list is empty, as after a failed load.
        if (selectIndex >= itemList.size) return
        val mItem =  itemList.get(selectIndex)

        val wx : Int = if (CommUrlApi.canOpenUrl(this@FreeActivity,"weixin://")) 1 else 0
        val zfb  :Int = if (CommUrlApi.canOpenUrl(this@FreeActivity,"alipay://")) 1 else 0
        val pays = "&weixin=" + wx.toString() + "&alipay=" + zfb.toString()

        var gourl = ""
        val islogin = CommUrlApi.isLogin(this@FreeActivity)
        if(!islogin) {
            CommUrlApi.build_alert2(this, "提示", "需要登录后才能进行兑换" , "取消", "立即登录",
                {

                },
                {
                    val intent = Intent(this@FreeActivity, LoginActivity::class.java)
                    // Request code 10087 makes onActivityResult reload the list when the user
                    // returns.
                    this@FreeActivity.startActivityForResult(intent,10087)
                });
        }else{
            gourl = mItem.apiurl
            if(mItem.enable_desc != ""){
                CommUrlApi.build_alert(this, "提示", mItem.enable_desc, "确定",
                    {
                        if(mItem.enable == 1 ) {
                            this@FreeActivity.showLoading( )
                            ExchangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this@FreeActivity )
                        }
                    });
            }else {
                // The built URL is only written to the log here. ExchangeTask reads apiurl from
                // itemList itself.
                Log.e("TAG", CommUrlApi.build_url(this@FreeActivity, gourl, pays))

                this@FreeActivity.showLoading( )
                ExchangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this@FreeActivity )
            }
        }

    }

    /**
     * The order matters: the layouts create buyVipBtn, vipGridView and loading_node_bg, which
     * showLoading, selectItem and ListTask use. itemList must exist before ListTask's
     * onPostExecute copies rows into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        head_layout()
        list_layout()
        loading_layout()

        itemList = ArrayList<FreeItem>()

        // Only an exception from starting the task is caught here. Failures inside the task are
        // handled in the task itself.
        try{
            _this.showLoading( )
            ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this )
        }catch (e: Exception){
            e.printStackTrace()
        }

    }
    /**
     * With an empty body the system back key does nothing. The header's back icon, which calls
     * finish(), closes the screen.
     */
    override fun onBackPressed() {
    }



}
