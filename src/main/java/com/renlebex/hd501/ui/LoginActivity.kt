/*
 * Builds a sign-in and sign-up screen in code on top of an XML content layout, checks the typed
 * account and password, and sends them to the server on a background thread. onCreate calls
 * head_layout, account_layout and loading_layout in that order. The last two fill the lateinit
 * fields that the button handlers, showLoading and both tasks read later. A button tap runs
 * doLogin or doRegister, which validate the input, show the loading overlay and start LoginTask or
 * RegisterTask with the activity as argument. The task hides the overlay on the UI thread, then
 * either stores the returned user fields and closes the activity or shows an alert.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd501.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Every size and position is a fraction of the screen measured in dp, then turned back into pixels
 * with TypedValue.applyDimension. The layout therefore scales with the display instead of using
 * fixed values.
 */
class LoginActivity : BaseActivity()
{
    var _this: LoginActivity = this

    private var phone_bg: FrameLayout? = null
    private lateinit var head_bg: FrameLayout
    /**
     * Reads a string from the app's private SharedPreferences file. Because the default is "", a
     * key that was never written yields "" rather than null, so the !! does not throw for a
     * missing key.
     */
    fun getLocalKV(context: Context, key: String): String
    {
        val SP = context.getSharedPreferences("com.renlebex.hd501",
            Context.MODE_PRIVATE)
        val result: String = SP.getString(key, "")!!
        return result
    }

    /**
     * Writes one string into the same preferences file. commit() writes synchronously and returns
     * only when the value is stored, so a following read sees it.
     */
    fun setLocalKV(context: Context, key: String, value: String)
    {
        val SP = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        val edit = SP.edit()
        edit.putString(key, value)
        edit.commit()
    }

    /**
     * head_layout sets these to 30% of the screen width and 6% of its height, both in dp.
     */
    private var segHeight = 0f
    private var segWidth = 0f


    /**
     * Adds an empty header strip and a back image directly to the window content, above the XML
     * layout.
     */
    fun head_layout()
    {
        // Screen size in dp, for example 1080 x 2340 px at density 3 gives 360 x 780 dp. Each
        // fraction below is taken of these values and converted back to pixels.
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        segWidth = (width * 0.3).toFloat()
        segHeight = (height * 0.06).toFloat()

        // The background goes on the decor view, so it shows behind the XML layout and every view
        // added with addContentView.
        window.decorView.setBackgroundResource(R.drawable.bg)

        val ctx: Context = this
        head_bg = FrameLayout(ctx)
        var layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.gravity = Gravity.LEFT
        // With 780 dp of height, the strip starts 132.6 dp down, spans the full width and is 54.6
        // dp tall. That is 163 px at density 3 after toInt truncates.
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.17).toFloat(), resources.displayMetrics).toInt()
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, layparms)
        val back_btn = ImageView(ctx)
        back_btn.setImageResource(R.drawable.back)
        // onBackPressed is empty, so this image is the only user action that closes the screen
        // without a successful login or registration.
        back_btn.setOnClickListener { v: View? -> finish() }
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.gravity = Gravity.LEFT
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(), resources.displayMetrics).toInt()
        // Both sides come from the screen height, so the button stays square whatever the aspect
        // ratio.
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(back_btn, layparms)

    }


    private lateinit var account_bg: FrameLayout
    private lateinit var accountEdit: EditText
    private lateinit var passwdEdit: EditText

    /**
     * Shows at most one alert and returns false when the password is empty or outside 6 to 30
     * characters. Otherwise it returns true.
     */
    fun isValidPasswd(): Boolean {
        val passwd = passwdEdit.getText()
        if (passwd.length == 0) {
            val msg = String.format("密码不能为空")
            CommUrlApi.build_alert(this, "提示", msg, "确定") {}
            return false
        }

        // Lengths are counted in chars of the field's text. For example, 5 or 31 characters fail,
        // while 6 and 30 pass.
        if (passwdEdit.getText().length > 30 || passwdEdit.getText().length < 6) {
            val msg = String.format("密码格式错误，密码须为6-30个字符")
            CommUrlApi.build_alert(this, "提示", msg, "确定") {}
            return false
        }
        return true

    }

    /**
     * Applies the same rules as isValidPasswd to the account field: empty, or outside 6 to 30
     * characters, gives an alert and false.
     */
    fun isValidAccount(): Boolean {
        val acct = accountEdit.getText()
        if (acct.length == 0) {
            val msg = String.format("账号不能为空")
            CommUrlApi.build_alert(this, "提示", msg, "确定") {}
            return false
        }

        if (accountEdit.getText().length > 30 || accountEdit.getText().length < 6) {
            val msg = String.format("账号格式错误，账号须为6-30个字符")
            CommUrlApi.build_alert(this, "提示", msg, "确定") {}
            return false
        }
        return true
    }

    /**
     * The account is checked before the password, so a user with both fields wrong sees only the
     * account alert. No request is sent unless both checks pass.
     */
    fun doRegister() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }

        // The overlay is shown before the task starts, and only the task's onPostExecute hides it
        // again. While it is visible, its clickable background takes taps meant for the buttons
        // below.
        showLoading("注册中..")
        val reg_task = RegisterTask()
        // The activity itself is passed as the task's single Context argument. The task casts it
        // back to LoginActivity to read the text fields.
        reg_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
    }

    fun doLogin() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }
        // The account is saved before the request, so account_layout pre-fills it next time even
        // if this login fails.
        CommUrlApi.setLocalKV(this, "account_default", accountEdit.getText().toString())
        showLoading("登录中..")
        val login_task = LoginTask()
        login_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
    }

    /**
     * Builds the account and password rows and three buttons inside account_bg. The rows are
     * placed by top margins, all measured from the top of account_bg.
     */
    fun account_layout() {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val ctx: Context = this


        // account_bg starts 8% of the screen height down, spans the full width and is 80% of the
        // height tall. Every offset that follows is relative to this box.
        account_bg = FrameLayout(ctx)
        var layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.gravity = Gravity.LEFT
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (height * 0.08).toFloat(), resources.displayMetrics).toInt()
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.8).toFloat(),
            resources.displayMetrics).toInt()
        addContentView(account_bg, layparms)

        // The first row is 70% of the width, centred by a 15% left margin, and 7% of the height
        // tall.
        var account_layout = FrameLayout(ctx)
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(),
            resources.displayMetrics).toInt()
        account_bg.addView(account_layout, layparms)

        var icon_view = ImageView(ctx)
        icon_view.setImageResource(R.drawable.sign_account)

        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.02).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(),
            resources.displayMetrics).toInt()

        // The transparent background and zero padding leave only the hint or typed text and the
        // divider line visible.
        accountEdit = EditText(ctx)
        accountEdit.setHint("输入账号")
        accountEdit.setHintTextColor(Color.parseColor("#626875"))
        accountEdit.setTextColor(Color.rgb(255, 255, 255))
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"))
        // setTextSize with a plain float uses sp units. With 780 dp of height, this is 19.5 sp.
        accountEdit.setTextSize((height * 0.025).toFloat())
        accountEdit.setGravity(Gravity.CENTER_VERTICAL)
        accountEdit.setSingleLine()
        accountEdit.setPadding(0,0,0,0)
        var account_default = CommUrlApi.getLocalKV(ctx,"account_default")
        Log.e("TAG", account_default)
        // An empty stored value leaves the field blank, so the hint shows instead.
        if(account_default != ""){
            accountEdit.setText(account_default.toString())
        }
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.5).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(),
            resources.displayMetrics).toInt()
        account_layout.addView(accountEdit, layparms)

        var partition = TextView(ctx)
        partition.setBackgroundColor(Color.parseColor("#2D3344"))
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // The 1 dp line starts 1 dp above the row's bottom edge, so it marks the row's lower
        // boundary. With a 54.6 dp row, it sits at 53.6 dp.
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07 - 1).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
            resources.displayMetrics).toInt()
        account_layout.addView(partition, layparms)

        // The variable is reused for the password row. Its 10% top margin leaves a 3% gap below
        // the 7% tall account row.
        account_layout = FrameLayout(ctx)
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.1).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(),
            resources.displayMetrics).toInt()
        account_bg.addView(account_layout, layparms)

        partition = TextView(ctx)
        partition.setBackgroundColor(Color.parseColor("#2D3344"))
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07 - 1).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
            resources.displayMetrics).toInt()
        account_layout.addView(partition, layparms)

        icon_view = ImageView(ctx)
        icon_view.setImageResource(R.drawable.sign_password)

        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.02).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(),
            resources.displayMetrics).toInt()


        passwdEdit = EditText(ctx)
        passwdEdit.setHint("输入密码")
        passwdEdit.setHintTextColor(Color.parseColor("#626875"))
        passwdEdit.setTextColor(Color.rgb(255, 255, 255))
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"))
        passwdEdit.setTextSize((height * 0.025).toFloat())
        passwdEdit.setGravity(Gravity.CENTER_VERTICAL)
        passwdEdit.setSingleLine()
        // The password variation masks the typed characters.
        passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwdEdit.setPadding(0,0,0,0)
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.5).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(),
            resources.displayMetrics).toInt()
        account_layout.addView(passwdEdit, layparms)

        //btn register
        var register_btn = TextView(ctx)
        // The three buttons are stacked at 20%, 28% and 35% of the height, and each is 6% tall.
        // With 780 dp, that gives tops at 156, 218.4 and 273 dp, with 15.6 and 7.8 dp gaps between
        // them.
        register_btn.setText("注册并登录")
        register_btn.setGravity(Gravity.CENTER)
        register_btn.setTextSize((height * 0.022).toFloat())
        register_btn.setTextColor(Color.parseColor("#FFFFFF"))
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.2).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(),
            resources.displayMetrics).toInt()
        val drawable = GradientDrawable()
        // The radius is half the 6% button height, which gives fully rounded ends. With 780 dp of
        // height, that is a 23.4 dp radius on a 46.8 dp tall button.
        drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat() // 设置圆角
        drawable.setColor(Color.parseColor("#15BE78")) // 设置背景颜色
        register_btn.setBackground(drawable)
        // Registering validates the input and starts RegisterTask. On success, that task stores
        // the same user keys as login and closes the screen.
        register_btn.setOnClickListener { doRegister() }
        account_bg.addView(register_btn, layparms)

        //btn login
        register_btn = TextView(ctx)
        register_btn.setText("登     录")
        register_btn.setGravity(Gravity.CENTER)
        register_btn.setTextSize((height * 0.022).toFloat())
        register_btn.setTextColor(Color.parseColor("#FFFFFF"))
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.28).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.15).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(),
            resources.displayMetrics).toInt()
        val drawable2 = GradientDrawable()
        drawable2.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat() // 设置圆角
        // This button has no fill, only a 1 px outline in the register button's colour. setStroke
        // takes its width in pixels, not dp.
        drawable2.setStroke(1, Color.parseColor("#15BE78"))
        register_btn.setBackground(drawable2)
        register_btn.setOnClickListener { doLogin() }
        account_bg.addView(register_btn, layparms)

        //btn forget
        register_btn = TextView(ctx)
        register_btn.setText("忘记密码?")
        // Unlike the other buttons, this text size comes from the width. With 360 dp of width, it
        // is 16.2 sp.
        register_btn.setTextSize((width * 0.045).toFloat())
        register_btn.setGravity(Gravity.CENTER)
        register_btn.setTextColor(Color.parseColor("#FFFFFF"))
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.35).toFloat(),
            resources.displayMetrics).toInt()
        layparms.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(),
            resources.displayMetrics).toInt()
        layparms.gravity = Gravity.LEFT
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width).toFloat(),
            resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(),
            resources.displayMetrics).toInt()
        // The link is read from preferences at tap time, not at layout time, so a value stored
        // after the screen opens is still used. An empty value makes the tap do nothing.
        register_btn.setOnClickListener {
            var api_forgot = CommUrlApi.getLocalKV(ctx,"api_forgot")
            if (api_forgot != "") {
                CommUrlApi.openCustomUrl(this@LoginActivity,api_forgot)
            }
        }
        account_bg.addView(register_btn, layparms)


    }

    /**
     * The full-screen overlay and its text, created by loading_layout. showLoading and hideLoading
     * must not run before that.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var _progress_tip_text: TextView
    /**
     * Builds a dimmed full-screen overlay with a rounded box in the middle holding a spinning
     * image and a status text. The overlay starts hidden.
     */
    fun loading_layout()
    {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val ctx: Context = this
        loading_node_bg = FrameLayout(ctx)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // Being clickable, the overlay consumes touches, so the views beneath it get no clicks
        // while it is visible.
        loading_node_bg.setClickable(true)
        var layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layparms.gravity = Gravity.CENTER
        // loading_layout runs last in onCreate, so this view is added after the header and form
        // and draws on top of them.
        addContentView(loading_node_bg, layparms)

        val loading_background = FrameLayout(ctx)
        loading_background.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_background.setClickable(true)
        loading_background.setVisibility(View.VISIBLE)
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        // The MATCH_PARENT sizes are overwritten here, leaving a square box 24% of the screen
        // width on each side, centred. With 360 dp of width, it is 86.4 dp.
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(),resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(),resources.displayMetrics).toInt()
        layparms.gravity = Gravity.CENTER
        var drawable = GradientDrawable()
        drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat() // 设置圆角
        drawable.setColor(Color.parseColor("#678797")) // 设置背景颜色
        loading_background.setBackground(drawable)
        loading_node_bg.addView(loading_background, layparms)




        val loading_img = ImageView(ctx)
        // The image is 10% of the width square and centred in the box.
        loading_img.setBackgroundResource(R.drawable.loading)

        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        layparms.gravity = Gravity.CENTER
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.displayMetrics).toInt()

        // The pivot is at 0.5/0.5 of the image's own size, so it turns around its centre, one
        // turn each 500 ms for as long as the overlay shows.
        val anim = RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        anim.setDuration(500)
        anim.setFillAfter(true)
        anim.setRepeatCount(Animation.INFINITE)
        loading_img.startAnimation(anim)
        loading_background.addView(loading_img, layparms)

        _progress_tip_text = TextView(ctx)
        _progress_tip_text.setText("数据载入中...")
        _progress_tip_text.setTextColor(Color.rgb(255, 255, 255))
        _progress_tip_text.setTextSize((height * 0.015).toFloat())
        _progress_tip_text.setGravity(Gravity.CENTER)
        layparms = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both the image and the text are centred, and this top margin moves the text down below
        // the image. With 360 dp of width, it moves 34.2 dp down, and the image is 36 dp tall.
        layparms.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.095).toFloat(), resources.displayMetrics).toInt()
        layparms.gravity = Gravity.CENTER
        layparms.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.displayMetrics).toInt()
        layparms.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.displayMetrics).toInt()
        loading_background.addView(_progress_tip_text, layparms)
    }

    /**
     * Replaces the status text and shows the overlay. The overlay stays up until hideLoading is
     * called.
     */
    fun showLoading(str: String) {
        _progress_tip_text.setText(str)
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * The order matters: account_layout and loading_layout set lateinit fields that button taps
     * and showLoading use. The views added later draw above the ones added earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)


        head_layout()

        account_layout()

        loading_layout()


    }

    /**
     * The system back action is ignored on this screen.
     */
    override fun onBackPressed() {}


    fun showLines(line_str: String) {}



    /**
     * Being a nested class rather than an inner one, it has no link to the activity. It takes the
     * activity from its execute argument, which must therefore be a LoginActivity, or the cast
     * throws.
     */
    class LoginTask:AsyncTask<Context, Void, String>() {

        lateinit var context:Context
        lateinit var jsonObj :JSONObject
        /**
         * Set on the background thread in doInBackground, then used again on the UI thread in
         * onPostExecute.
         */
        lateinit var _this : LoginActivity

        /**
         * Sends the account, an empty second argument and the password to CommUrlApi.doLogin. It
         * returns that call's raw string, which may be empty.
         */
        fun doRequest(context : Context ):String{
            val acct = _this.accountEdit.getText().toString()
            val recode = CommUrlApi.doLogin(context, acct,"",_this.passwdEdit.getText().toString())
            if(recode.length > 0){
                return recode
            }
            return recode
        }

        override fun onPreExecute()
        {

        }

        /**
         * Runs off the UI thread, so the text of both EditText fields is read here, after the user
         * tapped.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }
        /**
         * Runs on the UI thread and always hides the overlay first. Only an exit with code 0, or a
         * nonzero code that comes with msg, returns early. Every other path ends in the generic
         * busy alert.
         */
        override fun onPostExecute(result: String)
        {
            _this.hideLoading()
            if(result.length > 0){
                try {
                    jsonObj = JSONObject(result)
                    if(jsonObj.has("code")){
                        // The code is parsed from its string form, so both 0 and "0" in the JSON
                        // count as success.
                        var err_code = Integer.parseInt(jsonObj.get("code").toString())
                        if(err_code == 0){
                            // Each field is stored only when present, so a missing key leaves any
                            // earlier stored value in place. For example, a reply with token but
                            // no level keeps the previous user_level.
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this, "user_token", jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this, "user_level", jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this, "user_nick", jsonObj.get("username").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this, "level_name", jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this, "user_endtime", jsonObj.get("endtime").toString())
                            }
                            if(jsonObj.has("code_info")){
                                // The code_info value is handed over as a string, whatever its
                                // JSON type.
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }

                            // optString gives "" when msg is missing, so success still shows an
                            // alert, possibly an empty one, before the activity finishes.
                            CommUrlApi.build_alert(_this,"提示", jsonObj.optString("msg") , "确定", fun() {})
                            _this.finish()
                            return
                        }else{
                            // A failure reply without msg falls through to the generic busy alert
                            // below.
                            if(jsonObj.has("msg")) {
                                CommUrlApi.build_alert(_this, "提示", jsonObj.get("msg").toString(), "确定", fun() {})
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Reached on an empty result, JSON without code, a JSONException, or a failure code
            // without msg.
            CommUrlApi.build_alert(_this,"提示", "服务器繁忙，请稍后再试" , "确定", fun() {})
        }
    }


    /**
     * Works like LoginTask, but calls CommUrlApi.doRegister. On success it stores the same keys,
     * in a different order.
     */
    class RegisterTask:AsyncTask<Context, Void, String>() {

        lateinit var context:Context
        lateinit var jsonObj :JSONObject
        lateinit var _this : LoginActivity

        fun doRequest(context : Context ):String{
            val acct = _this.accountEdit.getText().toString()
            // The same arguments as the login request: account, an empty second value and
            // password.
            val recode = CommUrlApi.doRegister(context, acct,"",_this.passwdEdit.getText().toString())
            if(recode.length > 0){
                return recode
            }
            return recode
        }

        override fun onPreExecute()
        {

        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }
        /**
         * Has the same result handling as LoginTask. Code 0 stores the fields and finishes, a
         * nonzero code with msg shows it, and anything else ends in the busy alert.
         */
        override fun onPostExecute(result: String)
        {
            _this.hideLoading()
            if(result.length > 0){
                try {
                    jsonObj = JSONObject(result)
                    if(jsonObj.has("code")){
                        var err_code = Integer.parseInt(jsonObj.get("code").toString())
                        if(err_code == 0){
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this, "user_token", jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this, "user_level", jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this, "level_name", jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this, "user_endtime", jsonObj.get("endtime").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this, "user_nick", jsonObj.get("username").toString())
                            }
                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }

                            CommUrlApi.build_alert(_this,"提示", jsonObj.optString("msg") , "确定", fun() {})
                            _this.finish()
                            return
                        }else{
                            if(jsonObj.has("msg")) {
                                CommUrlApi.build_alert(_this, "提示", jsonObj.get("msg").toString(), "确定", fun() {})
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Also reached when the reply parses but has no code field.
            CommUrlApi.build_alert(_this,"提示", "服务器繁忙，请稍后再试" , "确定", fun() {})
        }
    }
    private var indicator : TextView? = null
    private var lineTip : TextView? = null

    var selectIndex = 0
}
