/*
 * Shows a VIP plan purchase screen built entirely in code: head_layout, list_layout and
 * loading_layout each stack views onto the content frame with addContentView, sized as fractions
 * of the screen measured in dp. onCreate shows the loading overlay and starts ListTask, which
 * fetches the plan list from the URL stored under "api_vips" on a pool thread, parses it and
 * builds a VipAdapter. Back on the main thread, ListTask fills itemList, binds the grid and hides
 * the overlay. Tapping a row or the pay button goes through doPay, which checks login and opens
 * the chosen plan's pay URL with request code 10086. onActivityResult reacts to the pay, login and
 * order-history screens by retrying, asking about payment or reloading the list.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
 * selectIndex and _position are the shared selection state: ListTask sets selectIndex to the
 * default plan, a row tap overwrites it, and doPay copies it into _position for openWebRetry.
 */
class VipActivity : BaseActivity() {
    /**
     * Set to 1 by showLoading and to 0 by hideLoading, so it mirrors whether the overlay is
     * visible.
     */
    private var loading = 0
    /**
     * Created empty in onCreate, then cleared and refilled in place by ListTask.onPostExecute.
     * VipAdapter is built over this same list object, so the refilled contents are what the grid
     * shows after notifyDataSetChanged.
     */
    private lateinit var itemList:ArrayList<VipItem>

    private lateinit var vipGridView: GridView
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var buyVipBtn: TextView
    /**
     * Rebuilt by ListTask for every response with a non-empty "result". It stays uninitialized
     * until then, which onPostExecute checks before binding it.
     */
    lateinit var vipAdapter: VipAdapter
    /**
     * Index into itemList of the plan that doPay buys. It starts at 0, ListTask moves it to the
     * last row with issale 1, and a row tap moves it to that row.
     */
    private var selectIndex = 0
    /**
     * Copy of selectIndex taken at the start of each doPay call, so openWebRetry reopens the plan
     * that was last sent to payment.
     */
    private var _position=0
    /**
     * Holds the activity itself; get_this and set_this read and replace it.
     */
    private  var _this = this

    /**
     * Reads a string from the private preferences file "com.renlebex.hd501" and gives "" when the
     * key is absent.
     */
    fun getLocalKV(context: Context, key:String):String{
        var sp : SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        return sp!!.getString(key,"")!!
    }

    /**
     * Writes one string into the same preferences file; commit stores it synchronously before
     * returning.
     */
    fun setLocalKV(context: Context,key:String,value:String){
        var sp : SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        var editor:SharedPreferences.Editor = sp.edit()
        editor.putString(key,value)
        editor.commit()
    }

    /**
     * Builds the header bar, the VIP banner, the benefit lines, the pay button and the notice
     * text. Each size is the screen size in dp (pixels divided by density) times a fraction,
     * turned back into pixels with applyDimension. For a 1080 x 2340 px screen at density 3 that
     * is 360 x 780 dp, so the header height of 780 x 0.07 = 54.6 dp becomes 163.8 px, truncated to
     * 163.
     */
    fun head_layout(){

        // Screen size in dp. Because applyDimension with COMPLEX_UNIT_DIP multiplies by density
        // again, a fraction of these values maps to the same fraction of the physical pixels.
        val scrennWidth:Float = (this.resources.displayMetrics.widthPixels/this.resources.displayMetrics.density)
        val scrennHeight:Float = (this.resources.displayMetrics.heightPixels/this.resources.displayMetrics.density)

        var view_bg: View = this.window.decorView
        var mParent: FrameLayout.LayoutParams
        // Paints the window background; every view added afterwards sits on top of it.
        view_bg.setBackgroundColor(Color.parseColor("#F3F8FA"))


        head_bg = FrameLayout(this)
        // Transparent header container holding the back icon and the two titles, each placed by
        // its left margin.
        head_bg.setBackgroundColor(Color.parseColor("#00000000"))
        mParent = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        mParent.gravity = Gravity.LEFT
        // Full screen width: 360 dp times density 3 gives back 1080 px.
        mParent.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth,this.resources.displayMetrics)).toInt()
        mParent.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.07.toFloat(),this.resources.displayMetrics)).toInt()
        addContentView(head_bg, mParent)



        val mBack = ImageView(this)
        mBack.setImageResource(R.drawable.back)
        // This back image is the way out of the screen, since onBackPressed is overridden to do
        // nothing.
        mBack.setOnClickListener {
            finish()
        }
        mParent = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        mParent.gravity = Gravity.LEFT
        mParent.topMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.01.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth*0.05.toFloat(),this.resources.displayMetrics)).toInt()
        // Both width and height come from the screen height, which keeps the icon square: 780 x
        // 0.06 = 46.8 dp on each side.
        mParent.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.06.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.06.toFloat(),this.resources.displayMetrics)).toInt()
        head_bg.addView(mBack, mParent)

        var mHeadTitle:TextView = TextView(this)
        mHeadTitle.text = "VIP套餐购买"
        mHeadTitle.setTextColor(Color.parseColor("#FCF1DE"))
        mHeadTitle.gravity = Gravity.CENTER
        // textSize is in sp, so it scales with the screen width: 360 dp x 0.04 = 14.4 sp.
        mHeadTitle.textSize = (scrennWidth*0.04).toFloat()

        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(),this.resources.displayMetrics)).toInt()
        // A left margin of 35% and a width of 30% center the title, because its middle lies at
        // 0.35 + 0.15 = 50% of the width.
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.35).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth*0.3.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.08.toFloat(),this.resources.displayMetrics)).toInt()
        head_bg.addView(mHeadTitle, mParent)

        var mRuleTitle:TextView = TextView(this)
        mRuleTitle.text = "历史订单"
        mRuleTitle.setTextColor(Color.parseColor("#FCF1DE"))
        mRuleTitle.gravity = Gravity.CENTER
        mRuleTitle.textSize = (scrennWidth*0.04).toFloat()

        // Opens order history only when an "api_tickets" URL is stored; with an empty value the
        // tap does nothing. A logged-out user gets a prompt whose second button opens
        // LoginActivity with code 10087, and returning from it reloads the list.
        mRuleTitle.setOnClickListener {
            var tHistoryUrl = CommUrlApi.getLocalKV(this,"api_tickets")

            if( tHistoryUrl != ""){
                if( CommUrlApi.isLogin(this)){

                    var mTicket = Intent(this, TicketActivity::class.java)
                    // With code 10088, onActivityResult asks whether the order was paid once the
                    // history screen returns.
                    this.startActivityForResult(mTicket, 10088)

                }else{
                    CommUrlApi.build_alert2(this,"提示","需要登录后才能查看"
                        ,"取消","立即登录",{

                        },{
                            var loginIntent = Intent(this, LoginActivity::class.java)
                            this.startActivityForResult(loginIntent, 10087)
                        })

                }
            }
        }

        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(),this.resources.displayMetrics)).toInt()
        // A left margin of 70% plus a width of 30% puts this label flush against the right edge.
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.7).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth*0.3.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.08.toFloat(),this.resources.displayMetrics)).toInt()
        head_bg.addView(mRuleTitle, mParent)

        var mVipTitle = TextView(this)
        // The flat colour set here is replaced a few lines down by the rounded drawable assigned
        // as the banner's background.
        mVipTitle.setBackgroundColor(Color.parseColor("#33000000"))
        mVipTitle.setTextColor(Color.parseColor("#F2AA36"))
        mVipTitle.gravity = Gravity.CENTER
        mVipTitle.textSize = (scrennWidth*0.055).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.12).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.1).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth*0.8.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.13).toFloat(),this.resources.displayMetrics)).toInt()

        val drawable = GradientDrawable()
        // The radius is truncated to whole pixels before it is stored as a float.
        drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            scrennWidth * 0.05.toFloat(),
        this.resources.displayMetrics).toInt().toFloat()
        drawable.setColor(Color.parseColor("#33000000"))
        mVipTitle.background = drawable

        // Added straight to the content frame rather than into head_bg, so its 12% top margin is
        // measured from the top of the content area.
        this.addContentView(mVipTitle, mParent)

        var mLiveRole = TextView(this)
        mLiveRole.text = "开通黑洞VIP会员"
        mLiveRole.setTextColor(Color.parseColor("#FCF1DE"))
        mLiveRole.gravity = Gravity.LEFT
        mLiveRole.textSize = (scrennWidth*0.04).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.2).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.05).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((scrennWidth) * 0.5).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.08.toFloat(),this.resources.displayMetrics)).toInt()

        var mLiveRole2 = TextView(this)
        mLiveRole2.text = "VIP会员权益"
        mLiveRole2.setTextColor(Color.parseColor("#FCF1DE"))
        mLiveRole2.gravity = Gravity.LEFT
        mLiveRole2.textSize = (scrennWidth*0.04).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.5).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.05).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((scrennWidth) * 0.5).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.08.toFloat(),this.resources.displayMetrics)).toInt()

        var mYes1 = ImageView(this)
        mYes1.setBackgroundResource(R.drawable.yes)
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Each check mark is vertically centered on its benefit line: this mark's center is at
        // 0.145 + 0.0125 = 0.1575 of the height, and the first line's center is at 0.14 + 0.0175 =
        // 0.1575. The same holds for the second pair at 0.195 and 0.19.
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.145).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.15).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.025).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.025).toFloat(),this.resources.displayMetrics)).toInt()

        this.addContentView(mYes1, mParent)

        var mYes2 = ImageView(this)
        mYes2.setBackgroundResource(R.drawable.yes)
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.195).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.15).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.025).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.025).toFloat(),this.resources.displayMetrics)).toInt()
        this.addContentView(mYes2, mParent)


        //全球VIP线路，可自由选择切换
        var mYes1_title = TextView(this)
        mYes1_title.text = "全球VIP线路，可自由选择切换"
        mYes1_title.setTextColor(Color.parseColor("#FCF1DE"))
        mYes1_title.gravity = Gravity.CENTER_VERTICAL
        // This text is sized from the screen height rather than the width: 780 dp x 0.015 = 11.7
        // sp.
        mYes1_title.textSize = (scrennHeight*0.015).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.14).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.24).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.65).toFloat(),this.resources.displayMetrics)).toInt()

        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.035).toFloat(),this.resources.displayMetrics)).toInt()
        this.addContentView(mYes1_title, mParent)


        //所有线路不限速度，不限流量
        var mYes2_title = TextView(this)
        mYes2_title.text = "所有线路不限速度，不限流量"
        mYes2_title.setTextColor(Color.parseColor("#FCF1DE"))
        mYes2_title.gravity = Gravity.CENTER_VERTICAL
        mYes2_title.textSize = (scrennHeight*0.015).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.19).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.24).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.65).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight*0.035).toFloat(),this.resources.displayMetrics)).toInt()
        this.addContentView(mYes2_title, mParent)

        buyVipBtn = TextView(this)
        buyVipBtn.text = "立即支付开通"
        buyVipBtn.setBackgroundColor(Color.parseColor("#F3A925"))
        buyVipBtn.setTextColor(Color.parseColor("#FFFFFF"))
        buyVipBtn.gravity = Gravity.CENTER
        buyVipBtn.textSize = (scrennWidth*0.055).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)

        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.715).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.05).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth*0.9.toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennHeight*0.07.toFloat(),this.resources.displayMetrics)).toInt()

        val buyBtnBackground = GradientDrawable()
        buyBtnBackground.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            scrennHeight * 0.035.toFloat(),
            this.resources.displayMetrics
        ).toInt().toFloat()
        buyBtnBackground.setColor(Color.parseColor("#F3A925"))
        buyVipBtn.background = buyBtnBackground

        // Pays for whatever selectIndex holds, which is the default plan chosen by ListTask unless
        // a row was tapped.
        buyVipBtn.setOnClickListener (){

            Log.e("TAG","buy vip...")

            doPay()

        }

        var mNoticeTitle = TextView(this)
        mNoticeTitle.text = "购买前提示"
        mNoticeTitle.setTextColor(Color.parseColor("#FCF1DE"))
        mNoticeTitle.gravity = Gravity.CENTER_HORIZONTAL
        mNoticeTitle.textSize = (scrennWidth*0.04).toFloat()
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Places the heading just below the grid. The grid starts at 29% of the height and is 86%
        // of the width tall, so 0.86 W + 0.30 H leaves a gap of 1% of the height.
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.86 + scrennHeight*0.3).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.25).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.5).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.08).toFloat(),this.resources.displayMetrics)).toInt()

        this.addContentView(mNoticeTitle, mParent)

        //API_VIPS_Text
        var apiVipsText = CommUrlApi.getLocalKV(this,"api_vips_text")

        var mNoticeText_view = TextView(this)
        mNoticeText_view.text = apiVipsText
        mNoticeText_view.setTextColor(Color.parseColor("#FCF1DE"))
        mNoticeText_view.textSize = (scrennHeight * 0.018).toFloat()
        mNoticeText_view.isSingleLine = false
        mNoticeText_view.gravity = Gravity.LEFT
        mNoticeText_view.setLineSpacing((scrennHeight * 0.01).toFloat(), 1.toFloat())
        mParent = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The notice body starts 5% of the height below its heading.
        mParent.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.86 + scrennHeight*0.35).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.leftMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.05).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.gravity = Gravity.LEFT
        mParent.width =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.9).toFloat(),this.resources.displayMetrics)).toInt()
        mParent.height =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.12).toFloat(),this.resources.displayMetrics)).toInt()

        // Replaces the plain text set above with the HTML-rendered version. API 24 and up pass the
        // compact-mode flag, while older versions use the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNoticeText_view.text = Html.fromHtml(apiVipsText,Html.FROM_HTML_MODE_COMPACT)
        } else {
            mNoticeText_view.text = Html.fromHtml(apiVipsText)
        }

        this.addContentView(mNoticeText_view, mParent)

    }

    /**
     * Builds the one-column GridView that lists the plans and sends each row tap to selectItem.
     */
    fun list_layout(){

        val scrennWidth:Float = (this.resources.displayMetrics.widthPixels/this.resources.displayMetrics.density)
        val scrennHeight:Float = (this.resources.displayMetrics.heightPixels/this.resources.displayMetrics.density)

        var lp:FrameLayout.LayoutParams
        vipGridView = GridView(this)
        vipGridView.setBackgroundColor(Color.parseColor("#00000000"))

        // With one column and STRETCH_COLUMN_WIDTH, the column fills the grid's width in any case.
        vipGridView.setColumnWidth((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrennWidth.toFloat(),this.resources.displayMetrics)).toInt()); // 设置列表项宽
        vipGridView.setNumColumns(1); // 设置列数量
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); // 设置拉伸模式
        vipGridView.setHorizontalSpacing(5);
        vipGridView.setVerticalSpacing(5)

        lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        // The grid sits below the banner, which ends at 25% of the height. Its height is tied to
        // the width (86% of it), and the notice views in head_layout rely on that when they
        // position themselves.
        lp.topMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennHeight * 0.29).toFloat(),this.resources.displayMetrics)).toInt()
        lp.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 1.toFloat()),this.resources.displayMetrics)).toInt()
        lp.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.86).toFloat(),this.resources.displayMetrics)).toInt()
        this.addContentView(vipGridView, lp)
        // The adapter is attached later by ListTask; until then the grid has no rows to tap.
        vipGridView.setOnItemClickListener { _, _, position, _ ->
            selectItem(position)
        }
    }

    /**
     * Builds the dimming overlay shown while the list loads: a full-screen layer, hidden at first,
     * holding a centered rounded box with a spinning icon and a caption.
     */
    fun loading_layout(){

        val scrennWidth:Float = (this.resources.displayMetrics.widthPixels/this.resources.displayMetrics.density)
        val scrennHeight:Float = (this.resources.displayMetrics.heightPixels/this.resources.displayMetrics.density)

        var lp: FrameLayout.LayoutParams

        // 页面全局加载中
        loading_node_bg = FrameLayout(this)
        // An alpha of 0xA0 is 160 of 255, so the black layer is about 63% opaque.
        loading_node_bg.setBackgroundColor(Color.argb(0xA0, 0x00, 0x00, 0x00))
        loading_node_bg.setVisibility(View.GONE)
        // Being clickable, the overlay swallows touches while visible, so the grid and buttons
        // underneath don't react.
        loading_node_bg.isClickable = true
        lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.CENTER
        // In onCreate this runs after the header and grid are built, so the overlay is drawn on
        // top of them.
        addContentView(loading_node_bg, lp)

        val popupView = FrameLayout(this)
        popupView.setBackgroundColor(Color.argb(0xA0, 0x00, 0x00, 0x00))
        popupView.isClickable = true
        popupView.visibility = View.VISIBLE
        lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        lp.topMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(),this.resources.displayMetrics)).toInt()
        // A square 24% of the screen width on each side, centered in the overlay.
        lp.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.24).toFloat(),this.resources.displayMetrics)).toInt()
        lp.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.24).toFloat(),this.resources.displayMetrics)).toInt()
        lp.gravity = Gravity.CENTER


        val popup_bg = GradientDrawable()
        popup_bg.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            scrennWidth * 0.02.toFloat(), this.resources.displayMetrics
        ).toInt().toFloat()
        popup_bg.setColor(Color.parseColor("#678797"))

        popupView.background = popup_bg

        loading_node_bg.addView(popupView, lp)

        val mLoading = ImageView(this)
        mLoading.setBackgroundResource(R.drawable.loading)
        lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin =(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(),this.resources.displayMetrics)).toInt()
        lp.gravity = Gravity.CENTER
        lp.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.1).toFloat(),this.resources.displayMetrics)).toInt()
        lp.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.1).toFloat(),this.resources.displayMetrics)).toInt()
        val rotateAnimation : RotateAnimation = RotateAnimation(0f, 360f,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 500
        rotateAnimation.fillAfter = true
        rotateAnimation.repeatCount = RotateAnimation.INFINITE
        // Turns from 0 to 360 degrees each 500 ms, for as long as the overlay shows.
        mLoading.startAnimation(rotateAnimation)
        popupView.addView(mLoading, lp)

        val mLoadingTitle = TextView(this)
        mLoadingTitle.text = "数据载入中..."
        mLoadingTitle.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        mLoadingTitle.textSize = (scrennHeight * 0.015).toFloat()
        mLoadingTitle.gravity = Gravity.CENTER
        lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Moves the caption down from the box center by 9.5% of the width, which places it below
        // the icon, whose half-height is 5% of the width.
        lp.topMargin =  (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.095).toFloat(),this.resources.displayMetrics)).toInt()
        lp.gravity = Gravity.CENTER
        lp.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.25).toFloat(),this.resources.displayMetrics)).toInt()
        lp.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (scrennWidth * 0.1).toFloat(),this.resources.displayMetrics)).toInt()
        popupView.addView(mLoadingTitle, lp)
    }

    /**
     * Accessors for _position; doPay writes the field directly.
     */
    fun get_position():Int {
        return this._position
    }

    fun set_position(position:Int) {
        this._position=position
    }

    /**
     * Reopens the plan at _position through openUrl. Its URL is built with empty extra parameters,
     * so the weixin and alipay flags that doPay adds are left out. doPay checked _position against
     * itemList.size when it set it.
     */
    fun openWebRetry(){

        var vipItem :VipItem = itemList[this._position]

        var pay_url:String = CommUrlApi.build_url(this,vipItem.apiurl,"")
        CommUrlApi.openUrl(this,pay_url)
    }

    // 10086: payment page, 10087: login, 10088: order history
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("TAG", "requestCode : " + requestCode.toString() + ", resultCode : " + resultCode.toString());

        // A pay page that returns a result is reopened; WebActivity returns 0, which asks instead.
        if(requestCode == 10086 || requestCode == 10088){
            // For example, a result of 1 from code 10086 retries, while a result of 0 from 10086,
            // or any result from 10088, shows the question below.
            if(requestCode == 10086 && resultCode != 0){
                openWebRetry()
            }else{
                // Coming back from the pay page or order history asks whether the order was paid.
                CommUrlApi.build_alert2(this,"支付提示","是否已完成订单支付?"
                    ,"未支付","支付完成",{

                    },{

                        // Choosing the paid button starts CommUrlApi.InfoTask on the thread pool
                        // with this activity and then closes the screen without waiting for the
                        // task.
                        CommUrlApi.InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
                        this.finish()

                    })

            }

        }else if(requestCode == 10087){
            // Returning from login, whatever the result code, reloads the plans behind the
            // overlay.
            this.showLoading()
            ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)

        }


    }

    /**
     * Shows the overlay built by loading_layout. It must run after loading_layout, because
     * loading_node_bg is lateinit until then.
     */
    fun showLoading(){
        this.loading = 1
        loading_node_bg.setVisibility(View.VISIBLE)
        Log.e("TAG","VipTask showLoading")
    }

    /**
     * Called from ListTask.onPostExecute on the main thread once loading ends.
     */
    fun hideLoading(){
        this.loading = 0

        loading_node_bg.setVisibility(View.GONE)
        Log.e("TAG","VipTask hideLoading")
    }
    /**
     * Accessors for the _this field.
     */
    fun get_this():VipActivity {
        return this._this
    }

    fun set_this(in_this:VipActivity){
        this._this = in_this
    }

    /**
     * Fetches the plan list off the main thread, then fills the activity's itemList, attaches the
     * adapter and hides the overlay on the main thread.
     */
    class ListTask: AsyncTask<Context, Void, String>() {

        /**
         * Set from the single execute argument in doInBackground.
         */
        lateinit var context:Context
        /**
         * Holds the last parsed response; it is assigned only when the body parses as JSON.
         */
        lateinit var jsonObj:JSONObject
        lateinit var _this:VipActivity
        /**
         * The plans fetched here, put in place of the activity's itemList on the main thread in
         * onPostExecute, where the grid reads it; null while no request was made.
         */
        var items:ArrayList<VipItem>? = null

        /**
         * Same preference helpers as the activity's, reading and writing the same file.
         */
        fun getLocalKV(context: Context, key:String):String{
            var sp : SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            return sp!!.getString(key,"")!!
        }

        fun setLocalKV(context: Context,key:String,value:String){
            var sp : SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            var editor:SharedPreferences.Editor = sp.edit()
            editor.putString(key,value)
            editor.commit()
        }

        /**
         * Runs on the pool thread. Returns the raw response body, or "" when no "api_vips" URL is
         * stored or the body is not JSON. The parsed rows go into items, while selectIndex and
         * vipAdapter are written on the activity directly from this thread.
         */
        fun getVipList(context: Context):String{

            // The list URL comes from the stored "api_vips" value.
            var _api:String = CommUrlApi.getLocalKV(context,"api_vips")
            Log.e("TAG","_api:"+_api)
            if(_api == ""){
                return ""
            }

            // The rows start empty before the request. An empty response, bad JSON or a missing
            // "result" therefore leaves the list empty rather than holding the previous entries. A
            // missing "api_vips" key returns earlier and keeps the old list.
            items = ArrayList()

            var data:String = CommUrlApi.getAction(context,_api)

            // An empty body skips parsing and is returned as is, leaving items empty.
            if(data.length > 0){
                try {
                    jsonObj = JSONObject(data)
                }catch (e:JSONException){
                    e.printStackTrace()
                    return ""
                }
                if( jsonObj.has("result")){
                    // A "result" that is the empty string is skipped. Any other value must be a
                    // JSON array, or this cast throws ClassCastException.
                    if( jsonObj.get("result").toString() != ""){
                        var jsonArr:JSONArray = jsonObj.get("result") as JSONArray
                        // An empty array gives the range 0..-1, which runs no iterations, so items
                        // stays empty while the adapter is still built.
                        for (childPos in 0..(jsonArr.length()-1)){
                            var jsonObjectChild = jsonArr.get(childPos) as JSONObject
                            var vipItem = VipItem()
                            vipItem.typeindex = 0

                            if(jsonObjectChild.has("id")){
                                // Numbers go through Integer.parseInt on their string form, so
                                // they must be whole: "12" parses, while 12.5 becomes "12.5" and
                                // throws NumberFormatException, which this method does not catch.
                                vipItem.id = Integer.parseInt(jsonObjectChild.get("id").toString())

                            }

                            if(jsonObjectChild.has("apiurl")){
                                vipItem.apiurl = jsonObjectChild.get("apiurl").toString()

                            }

                            if(jsonObjectChild.has("enable")){
                                vipItem.enable = Integer.parseInt(jsonObjectChild.get("enable").toString())

                            }

                            if(jsonObjectChild.has("enable_desc")){
                                vipItem.enable_desc = jsonObjectChild.get("enable_desc").toString()

                            }

                            if(jsonObjectChild.has("level")){
                                vipItem.level = Integer.parseInt(jsonObjectChild.get("level").toString())

                            }


                            // Each row is expected to carry a "ps" object. Every field below is
                            // copied only when present and otherwise keeps VipItem's default.
                            var jsonChildPs:JSONObject = jsonObjectChild.get("ps") as JSONObject

                            if(jsonChildPs.has("title")){
                                vipItem.name = jsonChildPs.get("title").toString()

                            }

                            if(jsonChildPs.has("isprom")){
                                vipItem.isprom = Integer.parseInt(jsonChildPs.get("isprom").toString())

                            }

                            if(jsonChildPs.has("issale")){
                                vipItem.insale = Integer.parseInt(jsonChildPs.get("issale").toString())

                            }

                            if(jsonChildPs.has("sale_left")){
                                // sale_left and sale_time are multiplied by 100 when stored, so a
                                // value of 3 becomes 300.
                                vipItem.insale_left = Integer.parseInt(jsonChildPs.get("sale_left").toString())*100
                            }

                            if(jsonChildPs.has("sale_time")){
                                vipItem.sale_time = Integer.parseInt(jsonChildPs.get("sale_time").toString())*100
                            }

                            if(jsonChildPs.has("price")){
                                vipItem.sale_price = Integer.parseInt(jsonChildPs.get("price").toString())

                            }

                            if(jsonChildPs.has("o_price")){
                                vipItem.old_price = Integer.parseInt(jsonChildPs.get("o_price").toString())

                            }

                            if(jsonChildPs.has("mid_desc")){
                                vipItem.mid_desc = jsonChildPs.get("mid_desc").toString()

                            }

                            if(jsonChildPs.has("right_desc")){
                                vipItem.right_desc = jsonChildPs.get("right_desc").toString()

                            }

                            if(jsonChildPs.has("days")){
                                vipItem.days = Integer.parseInt(jsonChildPs.get("days").toString())

                            }

                            // Each row with issale 1 overwrites selectIndex, so the last such row
                            // becomes the default: with issale values 0, 1, 1 the default is index
                            // 2. When no row has it, selectIndex keeps its earlier value.
                            if ( vipItem.insale == 1){
                                _this.selectIndex = childPos
                            }

                            items!!.add(vipItem)

                        }

                        // The adapter is built over the activity's itemList, which still holds the
                        // previous rows at this point. onPostExecute refills that same list before
                        // binding, so the adapter ends up showing the new rows.
                        _this.vipAdapter = VipAdapter(_this,R.layout.grid_item,_this.itemList)
                        // Tells the adapter which row to mark when it first shows.
                        _this.vipAdapter.defaultIndex = _this.selectIndex
                    }
                }

            }
            return data
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The task's only argument must be the VipActivity itself, otherwise this cast throws.
            // Being nested, the task writes straight into that activity's private itemList (in
            // onPostExecute), selectIndex and vipAdapter.
            _this = context as VipActivity
            return getVipList(context)
        }

        /**
         * Runs on the main thread, where itemList and the grid are changed. It hides the overlay
         * after an empty response or bad JSON as well as after a good load.
         */
        override fun onPostExecute(result: String) {
            Log.e("TAG","VipTask onPostExecute "+ _this.selectIndex)
            // Copies into the existing list instead of swapping the reference, which keeps the
            // adapter's list current.
            items?.let { _this.itemList.clear(); _this.itemList.addAll(it) }
            // the adapter only exists once a list has been loaded
            if (_this::vipAdapter.isInitialized) {
                _this.vipGridView.adapter = _this.vipAdapter
                _this.vipAdapter.notifyDataSetChanged()
            }
            _this.hideLoading()
        }

        override fun onPreExecute() {

        }
    }

    /**
     * The order of the layout calls sets the drawing order: header and banner first, then the
     * grid, then the loading overlay on top.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_line)
        this.head_layout()
        this.list_layout()
        this.loading_layout()

        // itemList must exist before ListTask starts, because the task clears and fills it. The
        // three layout calls above do not touch it.
        itemList = ArrayList(0)

        try {
            this.showLoading()
            // A new ListTask is created each time, since an AsyncTask instance can execute only
            // once.
            ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * With this empty override the system back key does nothing, which leaves the header's back
     * image as the way to leave the screen.
     */
    override fun onBackPressed() {

    }

    /**
     * A row tap selects that row and starts payment right away, without a separate press of the
     * pay button.
     */
    fun selectItem(position: Int){
        this.selectIndex = position
        doPay()
    }

    /**
     * Pays for itemList[selectIndex]. A logged-out user is offered LoginActivity (code 10087).
     * Otherwise, a non-empty enable_desc is shown first, and its button opens the pay URL only
     * when enable is 1; an empty enable_desc opens the URL at once whatever enable holds. The pay
     * page is opened with code 10086 so that onActivityResult can retry or ask about payment.
     */
    fun doPay(){

        Log.e("TAG","doPay....")

        // Copied before the bounds check, so _position changes even when the call returns early.
        this._position = selectIndex

        // At least selectIndex + 1 items must be loaded. With an empty list, for example after a
        // failed load, there is nothing to pay for.
        if (selectIndex >= itemList.size) return
        var vipItem :VipItem = itemList[selectIndex]

        var has_wx_key:Int = 0
        var has_alipay_key = 0

        if(CommUrlApi.canOpenUrl(this,"weixin://")){
            has_wx_key = 1
        }

        if(CommUrlApi.canOpenUrl(this,"alipay://")){
            has_alipay_key = 1
        }

        // For example, with only the alipay scheme available this yields "&weixin=0&alipay=1",
        // which is passed to build_url along with the plan's apiurl.
        var params:String = "&weixin="+has_wx_key.toString()+
                    "&alipay="+has_alipay_key.toString()

        if(!CommUrlApi.isLogin(this)){
            CommUrlApi.build_alert2(this,"提示","需要登录后才能购买"
                ,"取消","立即登录",{

                },{
                    var loginIntent = Intent(this, LoginActivity::class.java)
                    this.startActivityForResult(loginIntent, 10087)
                })


        }else{
            if ( vipItem.enable_desc != ""){
                CommUrlApi.build_alert(this,"提示"
                    ,vipItem.enable_desc
                    ,"确定",{
                        // enable is checked inside the dialog callback; for any value other than
                        // 1, pressing the button opens nothing.
                        if( vipItem.enable == 1){
                            CommUrlApi.openCustomUrlnew(this,CommUrlApi.build_url(this,vipItem.apiurl,params),10086)
                        }
                    })
            }else{

                Log.e("TAG",CommUrlApi.build_url(this,vipItem.apiurl,params))

                CommUrlApi.openCustomUrlnew(this,CommUrlApi.build_url(this,vipItem.apiurl,params),10086)
            }
        }
    }
}
