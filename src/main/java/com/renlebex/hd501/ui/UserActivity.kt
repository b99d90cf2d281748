/*
 * Builds a user-centre screen in code, sizing each view as a fraction of the screen's width or
 * height in dp and stacking it onto the layout with addContentView. onCreate builds the header,
 * the loading overlay, the account area and the link list in that order, then starts InfoTask.
 * InfoTask fetches user or general info on a pool thread and stores it, then on the main thread
 * hides the overlay and calls updateTime. updateTime redraws login state and expiry from stored
 * values. Login, logout and every screen started with the shared request code end in
 * onActivityResult, which shows the overlay and runs InfoTask again.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renlebex.hd501.R
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class UserActivity : BaseActivity() {

    /**
     * Header bar container holding the back icon and the logout button, sized to the full screen
     * width and 7% of the screen height.
     */
    private lateinit var head_bg: FrameLayout
    /**
     * Declared lateinit and never assigned in this class, so any read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottom_line: TextView
    /**
     * Created in head_layout and hidden there; only updateTime shows it, once the user is logged
     * in.
     */
    private lateinit var logoutBtn: TextView
    /**
     * Shares its position with account; updateTime always shows exactly one of the two.
     */
    private lateinit var loginBtn: TextView
    private lateinit var account: TextView
    /**
     * Built in office_init from the "user_links" preference; its rows drive the navigation in the
     * item-click handler.
     */
    private lateinit var myListView: ListView
    var _this: UserActivity = this
    /**
     * Created in head_layout with an empty list.
     */
    lateinit var lineAdapter: LineAdapter
    private lateinit var nodeList: ListView
    private lateinit var expireAccount: TextView
    /**
     * Arrow drawn beside the login text; updateTime shows and hides it together with loginBtn.
     */
    private lateinit var more: TextView

    /**
     * Reads one string from the private "com.renlebex.hd501" preferences file. An absent key
     * returns the "" default, which callers test with != "" rather than for null.
     */
    fun getLocalKV(context: Context, key: String): String {
        val settings: SharedPreferences =
            context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        val data = settings.getString(key, "")
        return data!!
    }

    /**
     * commit() writes synchronously before returning, so a read right after the call sees the new
     * value.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val settings: SharedPreferences =
            context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun head_layout() {
        // Pixel sizes are divided by density to give dp, and applyDimension multiplies by density
        // again. Each layout size is therefore in pixels and is a fraction of the real screen.
        // Example: 1080×2400 px at density 3 gives 360×800 dp, so a 7% header is 56 dp, or 168 px.
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        window.decorView.setBackgroundResource(R.drawable.bg)
        head_bg = FrameLayout(this)
        var head_bg_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        head_bg_layoutParams.gravity = Gravity.LEFT
        head_bg_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        // addContentView adds to the content frame set by setContentView, so this must run after
        // setContentView in onCreate.
        addContentView(head_bg, head_bg_layoutParams)

        var backImg = ImageView(this)
        backImg.setImageResource(R.drawable.back)
        backImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        var backImg_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        backImg_layoutParams.gravity = Gravity.LEFT
        // The back icon is square, with a side of 7% of the screen height to match the header, and
        // is inset 2% of the width from the left.
        backImg_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Width uses screenHeight, not screenWidth, so the icon stays square and equal to the
        // header height.
        backImg_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        backImg_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()

        head_bg.addView(backImg, backImg_layoutParams)


        var title = TextView(this)
        title.setText("设置中心")
        title.setTextColor(Color.parseColor("#FCF1DE"))
        title.setGravity(android.view.Gravity.CENTER)
        title.textSize = (screenWidth * 0.045).toFloat()
        var title_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        title_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_layoutParams.gravity = Gravity.LEFT
        title_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()






        logoutBtn = TextView(this)
        logoutBtn.setText("注销登录")
        logoutBtn.setTextColor(Color.parseColor("#15BE78"))
        logoutBtn.setTextSize((screenWidth * 0.045).toFloat())
        logoutBtn.setGravity(android.view.Gravity.CENTER)
        // Starts hidden so a logged-out user never sees it before the first updateTime.
        logoutBtn.setVisibility(View.GONE)
        var logoutBtn_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        logoutBtn_layoutParams.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0 * screenHeight).toFloat(),
                resources.displayMetrics
            ).toInt()

        // A left margin of 75% plus a width of 20% puts the button's right edge at 95% of the
        // screen width. On a 360 dp screen that is 270 to 342 dp.
        logoutBtn_layoutParams.leftMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.75).toFloat(),
                resources.displayMetrics
            ).toInt()

        logoutBtn_layoutParams.gravity = Gravity.LEFT
        logoutBtn_layoutParams.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.2).toFloat(),
                resources.displayMetrics
            ).toInt()

        logoutBtn_layoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeight * 0.08).toFloat(),
                resources.displayMetrics
            ).toInt()

        head_bg.addView(logoutBtn, logoutBtn_layoutParams)

        logoutBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Shows the overlay and refreshes right after the logout call. InfoTask then
                // chooses its request by whatever user_token is stored when it runs.
                CommUrlApi.logout(this@UserActivity)
                showLoading()
                InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@UserActivity)
            }
        })

        // The adapter starts with an empty list of capacity 0; items are only supplied through
        // setList.
        lineAdapter = LineAdapter(this)
        var itemlist: ArrayList<LineItem> = ArrayList<LineItem>(0)
        lineAdapter.setList(itemlist)

    }

    /**
     * resultCode and data are ignored. Any return from an activity started with this request code
     * refreshes the screen, whether that activity succeeded or was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 处理接收到的结果
        // requestCode - 发起startActivityForResult时传递的请求代码
        if (requestCode == 34952) {
            showLoading()
            InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        }
    }


    private lateinit var loading_node_bg: FrameLayout

    /**
     * Builds a full-screen dimmed overlay holding a rounded box with a spinning icon and a
     * caption. The overlay starts GONE, and showLoading and hideLoading only toggle its
     * visibility. It must run before either of those is called, because loading_node_bg is
     * lateinit.
     */
    fun loading_layout() {
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        // Alpha 160 of 255 makes the black about 63% opaque.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // Being clickable, the overlay consumes taps that land on it instead of passing them to
        // views beneath.
        loading_node_bg.setClickable(true)
        var loading_node_bg_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_node_bg_layoutParams.gravity = Gravity.CENTER
        addContentView(loading_node_bg, loading_node_bg_layoutParams)


        val loading_server = FrameLayout(this)
        loading_server.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_server.setClickable(true)
        loading_server.setVisibility(View.VISIBLE)
        var loading_server_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_server_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The box is square, 24% of the screen width on each side. On a 360 dp screen that is 86.4
        // dp.
        loading_server_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_server_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_server_layoutParams.gravity = Gravity.CENTER

        val bg = GradientDrawable()
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The corner radius is 2% of the screen width, converted to pixels before being given to
        // the drawable.
        bg.setCornerRadius(radius.toFloat());
        bg.setColor(Color.parseColor("#678797"));
        loading_server.setBackground(bg)
        loading_node_bg.addView(loading_server, loading_server_layoutParams)


        val loading = ImageView(this)
        loading.setBackgroundResource(R.drawable.loading)
        var loading_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        loading_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_layoutParams.gravity = Gravity.CENTER
        loading_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()

        // One 0–360° turn about the image centre each 500 ms, repeated for as long as the overlay
        // shows.
        val rotateAnimation = RotateAnimation(
            0f, 360f,  // 旋转角度范围
            Animation.RELATIVE_TO_SELF, 0.5f,  // 旋转中心点 X 坐标
            Animation.RELATIVE_TO_SELF, 0.5f   // 旋转中心点 Y 坐标
        )
        rotateAnimation.setDuration(500)
        // setFillAfter keeps the last rotation angle applied between repeats instead of snapping
        // back to the start.
        rotateAnimation.setFillAfter(true)
        rotateAnimation.setRepeatCount(Animation.INFINITE)
        // The animation starts while the overlay is still GONE, so it is already running whenever
        // showLoading reveals it.
        loading.startAnimation(rotateAnimation)

        loading_server.addView(loading, loading_layoutParams)

        val loadingServerText = TextView(this)
        loadingServerText.setText("数据载入中...")
        loadingServerText.setTextColor(Color.rgb(255, 255, 255))
        // Text size is a fraction of the height in dp, passed as sp. A screen 800 dp tall gives 12
        // sp.
        loadingServerText.textSize = (screenHeight * 0.015).toFloat()
        loadingServerText.setGravity(android.view.Gravity.CENTER)
        val loadingServerText_LayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // With CENTER gravity, the 9.5%-of-width top margin shifts the caption down from the box
        // centre so it sits below the 10%-wide spinner.
        loadingServerText_LayoutParams.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.095).toFloat(),
                resources.displayMetrics
            ).toInt()
        loadingServerText_LayoutParams.gravity = Gravity.CENTER
        loadingServerText_LayoutParams.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.25).toFloat(),
                resources.displayMetrics
            ).toInt()
        loadingServerText_LayoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.1).toFloat(),
                resources.displayMetrics
            ).toInt()
        loading_server.addView(loadingServerText, loadingServerText_LayoutParams)
    }

    /**
     * Touches views, so it must run on the main thread. In this class it is called from click
     * listeners and onActivityResult, which run there.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    /**
     * Called from InfoTask.onPostExecute, which runs on the main thread after each fetch, whether
     * or not the fetch returned data.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Builds the account area: the login text with its arrow, the nickname and the expiry line.
     * loginBtn and account both sit 18% of the width from the top and 5% from the left, and span
     * 90% of the width. They overlap, which works because updateTime only ever shows one of them.
     */
    fun layout_init() {

        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        window.decorView.setBackgroundResource(R.drawable.bg)
        var title = TextView(this)
        title.setText("个人中心")
        title.setSingleLine()
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        title.setTextColor(Color.parseColor("#FCF1DE"))
        title.textSize = (screenWidth * 0.055).toFloat()
        title.setGravity(android.view.Gravity.CENTER)
        var title_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        title_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        title_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.32).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()


        var bgLayout = TextView(this)
        bgLayout.setBackgroundColor(Color.parseColor("#2D3344"))
        var bgLayout_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        bgLayout_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        bgLayout_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        bgLayout_layoutParams.gravity = Gravity.LEFT
        bgLayout_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        bgLayout_layoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.3).toFloat(),
                resources.displayMetrics
            ).toInt()

        val bg = GradientDrawable()
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        bg.setCornerRadius(radius.toFloat());
        bg.setColor(Color.parseColor("#2D3344"));
        bgLayout.setBackground(bg)


        var avatar = ImageView(this)
        avatar.setBackgroundResource(R.drawable.noavatar)
        var avatar_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        avatar_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.275).toFloat(),
            resources.displayMetrics
        ).toInt()
        avatar_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.11).toFloat(),
            resources.displayMetrics
        ).toInt()
        avatar_layoutParams.gravity = Gravity.LEFT
        avatar_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        avatar_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()


        // Text is centred within a 90%-wide box, so the label sits mid-screen regardless of its
        // length.
        loginBtn = TextView(this)
        loginBtn.setText("注册/登录")
        loginBtn.setSingleLine()
        loginBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        loginBtn.setTextColor(Color.parseColor("#FFFFFF"))
        loginBtn.textSize = (screenWidth * 0.055).toFloat()
        loginBtn.setGravity(android.view.Gravity.CENTER_HORIZONTAL)
        var loginBtn_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        loginBtn_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtn_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtn_layoutParams.gravity = Gravity.LEFT
        loginBtn_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtn_layoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.2).toFloat(),
                resources.displayMetrics
            ).toInt()


        more = TextView(this)
        more.setBackgroundResource(R.drawable.arrow)
        var more_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Placed at 63% of the width and 17% from the top, one point above the login text, so the
        // arrow sits to the right of the centred label.
        more_layoutParams.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.17).toFloat(),
                resources.displayMetrics
            ).toInt()
        more_layoutParams.leftMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.63).toFloat(),
                resources.displayMetrics
            ).toInt()
        more_layoutParams.gravity = Gravity.LEFT
        more_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt()
        more_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The arrow is added before loginBtn, so the login text draws over it where they overlap.
        addContentView(more, more_layoutParams)
        addContentView(loginBtn, loginBtn_layoutParams)


        // Starting login with the shared request code means returning from it, logged in or not,
        // triggers the refresh in onActivityResult.
        loginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent = Intent(this@UserActivity, LoginActivity::class.java)
                startActivityForResult(intent, 34952)
            }
        })

        account = TextView(this)
        // Left empty until updateTime writes the stored nickname.
        account.setText("")
        account.setSingleLine()
        account.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        account.setTextColor(Color.parseColor("#FCF1DE"))
        account.textSize = (screenWidth * 0.05).toFloat()
        account.setGravity(android.view.Gravity.CENTER_HORIZONTAL)
        var account_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        account_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_layoutParams.gravity = Gravity.LEFT
        account_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_layoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.1).toFloat(),
                resources.displayMetrics
            ).toInt()
        addContentView(account, account_layoutParams)

        expireAccount = TextView(this)
        // Placeholder text shown until the first updateTime replaces it.
        expireAccount.setText("免费到期:0000-00-00 00:00:00")
        expireAccount.setSingleLine()
        expireAccount.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        expireAccount.setTextColor(Color.parseColor("#F2AA36"))
        expireAccount.textSize = (screenWidth * 0.035).toFloat()
        expireAccount.setGravity(android.view.Gravity.CENTER_HORIZONTAL)
        var expireAccount_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        expireAccount_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.26).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccount_layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccount_layoutParams.gravity = Gravity.LEFT
        expireAccount_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccount_layoutParams.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidth * 0.1).toFloat(),
                resources.displayMetrics
            ).toInt()
        addContentView(expireAccount, expireAccount_layoutParams)
    }


    /**
     * Redraws the account area from stored state only and makes no network call, so it reflects
     * whatever the last InfoTask stored. It needs the views from head_layout and layout_init to
     * exist.
     */
    fun updateTime(){
        // endtime is in seconds and is multiplied by 1000L into milliseconds for Date. For
        // example, 86400 becomes 86,400,000 ms. The Long literal keeps the product from
        // overflowing Int.
        var endtime=CommUrlApi.endtime(this)
        CommUrlApi.isLogin(this)

        // The nickname is set even when logged out; the branch below then hides the view.
        account.setText(CommUrlApi.getLocalKV(this,"user_nick"))
        // The logged-in and logged-out branches swap the same four views: login text and arrow
        // against logout button and nickname.
        if(CommUrlApi.isLogin(this)){
            loginBtn.setVisibility(View.GONE)
            more.setVisibility(View.GONE)
            logoutBtn.setVisibility(View.VISIBLE)
            account.setVisibility(View.VISIBLE)
        }else{
            loginBtn.setVisibility(View.VISIBLE)
            more.setVisibility(View.VISIBLE)
            logoutBtn.setVisibility(View.GONE)
            account.setVisibility(View.GONE)
        }

        // The pattern uses the device's default locale and time zone, so the same endtime can
        // print differently across devices.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // The checks run in order, so an account for which both isVip and isUnlimit hold shows the
        // VIP expiry line.
        if(CommUrlApi.isVip(this)){
            expireAccount.setText("VIP到期: "+format.format(Date(endtime*1000L)))
        }else if(CommUrlApi.isUnlimit(this)){
            expireAccount.setText("已兑换永久免费")
        }else{
            // Without VIP or unlimited status, the same endtime is shown under the free-expiry
            // label.
            expireAccount.setText("免费到期: "+format.format(Date(endtime*1000L)))
        }
    }


    /**
     * Parses the "user_links" preference into Office rows for the list, then adds the list and a
     * version label below the account area. Invalid JSON makes JSONArray throw JSONException. An
     * "inapp" value that is not an integer makes toInt throw NumberFormatException. Either one
     * propagates out of onCreate.
     */
    fun office_init(){
        val context: Context = this
        var userLinks=getLocalKV(context,"user_links")
        var itemlist: ArrayList<MainActivity.Office> = ArrayList<MainActivity.Office>(0)
        // With no stored links the list is simply empty.
        if(userLinks!=""){
            var jsonArray = JSONArray(userLinks);
            if(jsonArray.length()>0){
                for (i in 0..jsonArray.length()-1){
                    // Each element is turned to text and parsed again as an object. An element
                    // that is not a JSON object therefore throws JSONException.
                    var jsonObj = JSONObject(jsonArray.get(i).toString())
                    var office=MainActivity.Office()
                    // Each field is copied only when its key is present. A missing key leaves the
                    // Office default in place, which the click handler relies on when it compares
                    // url with "".
                    if(jsonObj.has("key")){
                        office.name=jsonObj.get("key").toString()
                    }
                    if(jsonObj.has("value")){
                        office.url=jsonObj.get("value").toString()
                    }
                    if(jsonObj.has("icon")){
                        office.icon=jsonObj.get("icon").toString()
                    }
                    if(jsonObj.has("inapp")){
                        office.inapp=jsonObj.get("inapp").toString().toInt()
                    }
                    if(jsonObj.has("color")){
                        office.color=jsonObj.get("color").toString()
                    }
                    itemlist.add(office)
                }
            }
        }

        myListView = ListView(context)
        myListView.setBackgroundColor(Color.parseColor("#00000000"))
        myListView.setDividerHeight(0)
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val head_bg_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The list starts 35% of the width down and is screenHeight − 0.55 × screenWidth tall. On
        // a 360×800 dp screen that is 126 dp down and 602 dp tall, ending at 728 dp and leaving
        // room for the 43.2 dp version label.
        head_bg_layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight-0.55*screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(myListView, head_bg_layoutParams)

        var now_version=TextView(this)
        // The label text is a fixed prefix followed by the app's version name from CommUrlApi.
        now_version.setText("黑洞加速器"+CommUrlApi.getVersionName(context))
        now_version.setTextColor(Color.parseColor("#FFFFFF"))
        now_version.setBackgroundColor(Color.parseColor("#00000000"))
        now_version.textSize = (screenWidth * 0.035).toFloat()
        now_version.setGravity(android.view.Gravity.CENTER)
        var now_version_layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // BOTTOM gravity pins the label to the bottom of the content area, under the list.
        now_version_layoutParams.gravity=Gravity.BOTTOM
        now_version_layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        now_version_layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.12).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(now_version, now_version_layoutParams)
        // The adapter receives the list parsed at build time. The click handler does not read from
        // it, and parses the preference again instead.
        val adapter = MainActivity.OfficeAdapter(context,R.layout.office_item,itemlist)
        myListView.adapter = adapter
        myListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The stored links are parsed again on each click, so position indexes the current
                // preference contents, not the list the adapter was given. The same JSON failures
                // as in office_init can throw here.
                var userLinks=this@UserActivity.getLocalKV(this@UserActivity,"user_links")
                var itemlist: ArrayList<MainActivity.Office> = ArrayList<MainActivity.Office>(0)
                if(userLinks!=""){
                    var jsonArray = JSONArray(userLinks);
                    if(jsonArray.length()>0){
                        for (i in 0..jsonArray.length()-1){
                            var jsonObj = JSONObject(jsonArray.get(i).toString())
                            var office=MainActivity.Office()
                            if(jsonObj.has("key")){
                                office.name=jsonObj.get("key").toString()
                            }
                            if(jsonObj.has("value")){
                                office.url=jsonObj.get("value").toString()
                            }
                            if(jsonObj.has("inapp")){
                                office.inapp=jsonObj.get("inapp").toString().toInt()
                            }
                            if(jsonObj.has("icon")){
                                office.icon=jsonObj.get("icon").toString()
                            }
                            if(jsonObj.has("color")){
                                office.color=jsonObj.get("color").toString()
                            }
                            itemlist.add(office)
                        }
                    }
                }
                // A row past the end of the stored links, which can shrink after the list was built,
                // opens nothing.
                if (itemlist.size < position + 1) return
                // Logs the tapped row's icon at error level on every click.
                Log.e("TAG","icon:"+itemlist.get(position).icon)
                // The icon value picks a built-in screen for "list_share", "list_vip" and
                // "list_faq". Any other row opens its url if it has one and does nothing if url is
                // empty. Each built-in screen uses the shared request code, so returning from it
                // refreshes the screen.
                if(itemlist.get(position).icon=="list_share"){
                    var intent=Intent(this@UserActivity,FreeActivity::class.java)
                    startActivityForResult(intent,34952)
                }else{
                    if(itemlist.get(position).icon=="list_vip"){
                        var intent=Intent(this@UserActivity,VipActivity::class.java)
                        startActivityForResult(intent,34952)
                    }else if(itemlist.get(position).icon=="list_faq"){
                        // The row's url is stored under "api_faq" before the activity is started,
                        // so the value is already saved when FaqActivity is launched.
                        CommUrlApi.setLocalKV(this@UserActivity,"api_faq",itemlist.get(position).url)
                        var intent=Intent(this@UserActivity,FaqActivity::class.java)
                        startActivityForResult(intent,34952)
                    }else if (itemlist.get(position).url!=""){
                        // Only inapp == 1 routes to openCustomUrl; any other value, including the
                        // default when the key is absent, goes to openUrl.
                        if(itemlist.get(position).inapp==1){
                            CommUrlApi.openCustomUrl(this@UserActivity,itemlist.get(position).url)
                        }else{
                            CommUrlApi.openUrl(this@UserActivity,itemlist.get(position).url)
                        }
                    }
                }
            }
        })
    }

    /**
     * The order is required. setContentView comes first so addContentView has a frame.
     * loading_layout and layout_init must run before InfoTask, whose onPostExecute calls
     * hideLoading and updateTime on those lateinit views. The overlay is not shown here, so the
     * first fetch runs without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        loading_layout()
        layout_init()
        office_init()
        // The try only covers starting the task, such as the executor rejecting it. Exceptions
        // inside doInBackground are not caught here.
        try {
            InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }


    /**
     * Not calling super means the system back key does nothing; the header's back image, which
     * calls finish(), is the way to leave.
     */
    override fun onBackPressed() {

    }


    /**
     * A nested class, not inner, so it gets the activity only through the executeOnExecutor
     * argument. It keeps that reference until onPostExecute runs.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: UserActivity
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {

        }

        /**
         * Runs on a pool thread. The first argument must be a UserActivity, or the cast throws
         * ClassCastException. A non-empty user_token selects getUserInfo and updateUserInfo,
         * otherwise getInfo and updateInfo. An empty result skips the update step, so the stored
         * data stays as it was.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as UserActivity
            var state=CommUrlApi.getLocalKV(context, "user_token")
            var results=""
            if (state is String && state != "") {
                results=CommUrlApi.getUserInfo(context)
                if(results!=""){
                    CommUrlApi.updateUserInfo(context,results)
                }
            }else{
                results=CommUrlApi.getInfo(context)
                if(results!=""){
                    CommUrlApi.updateInfo(context,results)
                }
            }
            return results
        }

        /**
         * The results value is not used. The UI is refreshed from stored values by updateTime, and
         * hideLoading runs whether or not the fetch returned anything.
         */
        override fun onPostExecute(results: String) {
            _this.hideLoading()
            _this.updateTime()
        }
    }


}
