/*
 * Builds a referral-sharing screen in code on top of the layout_line layout. It shows the user's
 * share code, a QR code of the stored share link with a logo in its center, a progress line and
 * rule text. onCreate creates the views in a fixed order and fills them from stored preferences
 * through updateQR. It then starts InfoTask, which fetches info off the main thread, hides the
 * loading overlay on the main thread and calls updateQR again. share_url remembers which link the
 * QR bitmap was last drawn for, so the code is redrawn only when the stored link changes, while
 * QRCodeUtil turns a string into a bitmap with ZXing and draws the logo over it.
 */
package com.renlebex.hd501.ui

import android.Manifest
import android.graphics.Outline
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd501.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File

import org.json.JSONObject

/**
 * Each view is placed in a FrameLayout by absolute margins and sizes computed as fractions of the
 * screen's width or height in dp, so the whole screen scales with the display.
 */
class ShareActivity : BaseActivity(){
    private lateinit var api_share:String
    private lateinit var head_bg:FrameLayout
    private lateinit var myCode:TextView
    private lateinit var qrcodeView:ImageView
    private lateinit var myShare:TextView
    private lateinit var buyTips:TextView
    /**
     * Link the QR image was last generated for. It starts empty, so the first updateQR draws a
     * code unless the stored link is also empty.
     */
    private var share_url = ""
    /**
     * Full-screen loading overlay created by loading_layout. InfoTask.onPostExecute hides it, so
     * loading_layout must have run before that task finishes.
     */
    private lateinit var loading_node_bg:FrameLayout
    /**
     * Reads a string from the private preferences file named after the package, returning the
     * empty string when the key has never been written.
     */
    fun getLocalKV(context: Context, key:String):String{
        var prefs:SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)

        var ak = prefs.getString(key, "")
        return ak
    }
    /**
     * Writes one string into the same preferences file that getLocalKV reads. commit writes
     * synchronously, so the value is stored by the time this returns.
     */
    fun setLocalKV(context: Context, key:String, value:String){
        var prefs:SharedPreferences = context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        var editor = prefs.edit()

        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Requests storage access only if write permission is not yet granted. The answer arrives
     * later through the activity's permission-result callback under request code 1, not as a
     * return value.
     */
    fun reqPermission(context: Context){

        var permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG", "ActivityCompat.requestPermissions")

            ActivityCompat.requestPermissions(this, arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE),
                    1)

        }
    }
    /**
     * Builds the top bar: a transparent strip the full screen width and 7% of its height, holding
     * a back button that closes the activity and a centered title.
     */
    fun head_layout(){
        // Screen size in dp. Passing a fraction of this back through applyDimension with DIP
        // yields that fraction of the real pixel size: 1080 px at density 3 is 360 dp, and 0.07 of
        // it comes back as 75 px.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics . heightPixels / resources.displayMetrics.density


        val decorView = window.decorView
        decorView.setBackgroundColor(Color.parseColor("#1D222E"))

        head_bg = FrameLayout(this)
        // The leading 00 alpha makes the bar fully transparent, so the decor color set above shows
        // through it.
        head_bg.setBackgroundColor(Color.parseColor("#001D222E"))
        var layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp.toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07* heightDp).toFloat(), resources.displayMetrics).toInt()

        addContentView(head_bg, layoutParams)
        var ivBack: ImageView = ImageView(this)
        ivBack.setImageResource(R.drawable.back)
        ivBack.setOnClickListener {
            finish()
        }
        var layoutBack: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutBack.gravity = Gravity.LEFT
        layoutBack.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02* widthDp).toFloat(), resources.displayMetrics).toInt()
        // Width and height both come from the bar's height, so the back icon is a square exactly
        // as tall as the bar.
        layoutBack.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutBack.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07* heightDp).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(ivBack, layoutBack)

        val topTitle = TextView(this)
        topTitle.setText("好友分享")
        topTitle.setTextColor(Color.parseColor("#FCF1DE"))
        topTitle.setGravity(Gravity.CENTER)
        // The single-argument setTextSize takes scaled pixels, so a 360 dp wide screen gives about
        // 19.8 sp.
        topTitle.setTextSize((0.055* widthDp).toFloat())
        val layoutTitle = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutTitle.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.00 * heightDp).toFloat(), resources.displayMetrics).toInt()
        // A left margin of 35% plus a width of 30% puts the title's center at half the screen
        // width.
        layoutTitle.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35*widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.gravity = Gravity.LEFT
        layoutTitle.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.30* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08* heightDp).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(topTitle, layoutTitle)

    }
    /**
     * Builds the loading overlay: a dimmed full-screen layer holding a rounded box with a spinning
     * image and a caption. It starts hidden and is added after the other content views, so when
     * shown it draws above them.
     */
    fun loading_layout(){
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics . heightPixels / resources.displayMetrics.density





        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        // Because the overlay is clickable, it consumes touches while visible, so the views
        // beneath cannot be tapped during loading.
        loading_node_bg.setClickable(true)
        var layoutNode: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutNode.gravity = Gravity.CENTER
        addContentView(loading_node_bg, layoutNode)



        val loading_dialog_bg = FrameLayout(this)
        loading_dialog_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_dialog_bg.setClickable(true)
        loading_dialog_bg.setVisibility(View.VISIBLE)
        var layoutDialog: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

        layoutDialog.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.00 *  widthDp).toFloat(), resources.displayMetrics).toInt()
        // The dialog box is a square 24% of the screen width, centered inside the overlay by its
        // gravity.
        layoutDialog.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24 * widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutDialog.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24 * widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutDialog.gravity = Gravity.CENTER

        var drawable = GradientDrawable()
        drawable?.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02*widthDp).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable?.setColor(Color.parseColor("#678797"))

        loading_dialog_bg.setBackground(drawable)
        loading_node_bg.addView(loading_dialog_bg, layoutDialog)


        var loading = ImageView(this)
        loading.setBackgroundResource(R.drawable.loading)

        var layoutLoading: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutLoading.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.00 *  widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutLoading.gravity = Gravity.CENTER
        layoutLoading.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutLoading.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * widthDp).toFloat(), resources.displayMetrics).toInt()


        // A pivot at half the view's own width and height spins the image about its center. One
        // turn takes 500 ms, repeated for as long as the overlay shows.
        val rotateAnim = RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnim.duration = 500
        // fillAfter keeps the final rotation applied if the animation ends.
        rotateAnim.fillAfter = true
        rotateAnim.repeatCount = Animation.INFINITE
        loading.startAnimation(rotateAnim)
        loading_dialog_bg.addView(loading, layoutLoading)


        var load_title = TextView(this)
        load_title.setText("数据载入中...")
        load_title.setTextColor(Color.rgb(255,255,255))
        load_title.setTextSize( (0.015*heightDp).toFloat())
        load_title.setGravity(Gravity.CENTER)
        var layoutTitle: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // With center gravity, the top margin shifts the caption down by 9.5% of the screen width,
        // away from the spinner at the box's center.
        layoutTitle.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.095 *  widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.gravity = Gravity.CENTER
        layoutTitle.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.25 * widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10 * widthDp).toFloat(), resources.displayMetrics).toInt()
        loading_dialog_bg.addView(load_title, layoutTitle)
    }
    /**
     * Changes only the overlay's visibility. loading_node_bg is lateinit, so this throws if
     * loading_layout has not run yet.
     */
    fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }
    /**
     * Like showLoading, this requires loading_layout to have assigned loading_node_bg first.
     */
    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }
    /**
     * Builds the main content: a translucent rounded panel, the share-code label and value, a
     * framed QR image, a progress line, a share button and a rule-text area. It assigns myCode,
     * qrcodeView, myShare and buyTips, which updateQR writes to, so it must run before updateQR.
     */
    fun layout_init(){


        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics . heightPixels / resources.displayMetrics.density

        val topTitle = TextView(this)
        topTitle.setText("分享推广")
        topTitle.setSingleLine(true)
        topTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        topTitle.setTextColor(Color.parseColor("#FCF1DE"))
        topTitle.setTextSize( (widthDp*0.055).toFloat())
        topTitle.setGravity(Gravity.CENTER)
        var layoutTitle: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutTitle.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.gravity = Gravity.CENTER_HORIZONTAL
        layoutTitle.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.32 * widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutTitle.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07* widthDp).toFloat(), resources.displayMetrics).toInt()



        var textBG1 = TextView(this)
        textBG1.setBackgroundColor(Color.parseColor("#2D3344"))
        var layoutBG1: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutBG1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG1.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG1.gravity = Gravity.LEFT
        layoutBG1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9 *  widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 *  heightDp).toFloat(), resources.displayMetrics).toInt()

        var drawable1 = GradientDrawable()
        drawable1?.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03*widthDp).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable1?.setColor(Color.parseColor("#2D3344"))

        textBG1.setBackground(drawable1)


        var textBG = FrameLayout(this)
        // The 64 alpha prefix makes the panel partly transparent over the dark window background.
        textBG.setBackgroundColor(Color.parseColor("#642D3344"))
        var layoutBG2: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutBG2.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG2.gravity = Gravity.LEFT
        layoutBG2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9 *  widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBG2.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5 *  heightDp).toFloat(), resources.displayMetrics).toInt()


        var drawable = GradientDrawable()
        drawable?.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03*widthDp).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable?.setColor(Color.parseColor("#642D3344"))

        textBG.setBackground(drawable)

        addContentView(textBG, layoutBG2)


        var txMyCode = TextView(this)
        txMyCode.setText("您的分享码")
        txMyCode.setSingleLine(true)
        txMyCode.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        txMyCode.setTextColor(Color.parseColor("#FCF1DE"))
        txMyCode.setTextSize((widthDp*0.04).toFloat())
        txMyCode.setGravity(Gravity.LEFT)
        var layoutMyCode: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutMyCode.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12* heightDp).toFloat(), resources.displayMetrics).toInt()
        // The label spans 30% to 53% of the width, and the code value below starts at 53%, so the
        // two read as one line.
        layoutMyCode.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.30*widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutMyCode.gravity = Gravity.LEFT
        layoutMyCode.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.23* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutMyCode.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03* heightDp).toFloat(), resources.displayMetrics).toInt()


        addContentView(txMyCode, layoutMyCode)

        myCode = TextView(this)
        myCode.setText(CommUrlApi.getLocalKV(this, "code"))
        myCode.setSingleLine(true)
        myCode.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myCode.setTextColor(Color.parseColor("#15BE78"))
        myCode.setTextSize( (0.02* heightDp).toFloat())
        myCode.setGravity(Gravity.LEFT)
        myCode.getPaint().setFakeBoldText(true)
        var layoutCode: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutCode.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutCode.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.53*widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutCode.gravity = Gravity.LEFT
        layoutCode.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutCode.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03* heightDp).toFloat(), resources.displayMetrics).toInt()


        addContentView(myCode, layoutCode)


        var qrcodeBG = FrameLayout(this)
        qrcodeBG.setBackgroundColor(Color.parseColor("#2D3344"))
        var layoutqrcodeBG: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutqrcodeBG.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16 *  heightDp).toFloat(), resources.displayMetrics).toInt()
        // Subtracting half the frame's side from half the screen width centers the square
        // horizontally. The side is tied to the height so it stays square: 360 by 640 dp gives a
        // left margin of 180 - 83.2 = 96.8 dp and a side of 166.4 dp.
        layoutqrcodeBG.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5* widthDp - 0.13*heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutqrcodeBG.gravity = Gravity.LEFT
        layoutqrcodeBG.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.26 *  heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutqrcodeBG.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.26 *  heightDp).toFloat(), resources.displayMetrics).toInt()

        var drawableqr = GradientDrawable()
        drawableqr?.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03*widthDp).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawableqr?.setColor(Color.parseColor("#64FFFFFF"))

        qrcodeBG.setBackground(drawableqr)


        addContentView(qrcodeBG, layoutqrcodeBG)


        qrcodeView = ImageView(this)
        qrcodeView.setBackgroundColor(Color.parseColor("#000000"))
        var layoutQRcode: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        layoutQRcode.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.17 *  heightDp).toFloat(), resources.displayMetrics).toInt()
        // The image is inset by 1% of the height on each side of the frame (top 0.17 versus 0.16,
        // left 0.12 versus 0.13 back from center, side 0.24 versus 0.26), leaving a thin border of
        // the frame visible.
        layoutQRcode.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*widthDp-0.12*heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutQRcode.gravity = Gravity.LEFT
        // updateQR builds the bitmap with the same 0.24 × height formula, so the image fills this
        // view pixel for pixel.
        layoutQRcode.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24 *  heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutQRcode.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24 *  heightDp).toFloat(), resources.displayMetrics).toInt()

        addContentView(qrcodeView, layoutQRcode)
        // Rounded clipping through an outline exists only from API 21; older devices show the
        // image with square corners.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            qrcodeView.setOutlineProvider(object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    outline?.setRoundRect(0, 0, view!!.getWidth(), view!!.getHeight(), (widthDp*0.03).toFloat())
                }
            })

            qrcodeView.setClipToOutline(true)
        }



        myShare = TextView(this)
        myShare.setText("")
        myShare.setSingleLine(true)
        myShare.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myShare.setTextColor(Color.parseColor("#FFFFFF"))
        myShare.setTextSize( (0.02* heightDp).toFloat())
        myShare.setGravity(Gravity.CENTER_HORIZONTAL)
        var layoutShare: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // The progress line spans the whole width, centered, just below the QR frame, which ends
        // at 42% of the height.
        layoutShare.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.45* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutShare.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.00* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutShare.gravity = Gravity.LEFT
        layoutShare.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (1.00* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutShare.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08* widthDp).toFloat(), resources.displayMetrics).toInt()

        addContentView(myShare, layoutShare)



        var txShare = TextView(this)
        txShare.setText("分享")
        txShare.setSingleLine(true)
        txShare.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        txShare.setTextColor(Color.parseColor("#FFFFFF"))
        txShare.setTextSize( (0.05* widthDp).toFloat())
        txShare.setGravity(Gravity.CENTER)
        var layoutBtn: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // A 35% margin plus a 30% width centers the button, and a top of 51% places it under the
        // progress line.
        layoutBtn.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.51* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutBtn.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35*widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBtn.gravity = Gravity.LEFT
        layoutBtn.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.3* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutBtn.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1* widthDp).toFloat(), resources.displayMetrics).toInt()

        var drawable2 = GradientDrawable()
        drawable2?.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.01*widthDp).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable2?.setColor(Color.parseColor("#15BE78"))

        txShare.setBackground(drawable2)



        // On tap, copies the stored share text and link, joined by a space, as plain text, then
        // confirms with an alert whose callback does nothing. Both values are read at click time,
        // so a link stored by InfoTask is the one that gets copied.
        txShare.setOnClickListener(View.OnClickListener {
            var api_share = getLocalKV( this, "api_share")
            var api_share_text = getLocalKV( this, "api_share_text")
            var clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var clip = ClipData.newPlainText("Label", api_share_text+" "+api_share)
            clipboard.setPrimaryClip(clip)

            var dialog_title = "提示"
            var msg = String.format("专属链接已复制，在微信和微博中与朋友一起分享")
            var confirm_btn = "确定"


            CommUrlApi.build_alert(this, dialog_title, msg, confirm_btn, {

            })
        })
        addContentView(txShare, layoutBtn)


        buyTips = TextView(this)
        buyTips.setTextColor(Color.parseColor("#FFFFFF"))
        buyTips.setTextSize( (0.018* heightDp).toFloat())
        buyTips.setSingleLine(false)
        buyTips.setGravity(Gravity.LEFT)
        // Adds extra spacing of 1% of the screen height to each line, with the multiplier left at
        // 1.
        buyTips.setLineSpacing((0.01* heightDp).toFloat(),1f)

        var layoutbuyTips: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // The rule text sits below the button at 65% of the height, in a box 12% of the height
        // tall.
        layoutbuyTips.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65* heightDp).toFloat(), resources.displayMetrics).toInt()
        layoutbuyTips.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutbuyTips.gravity = Gravity.LEFT
        layoutbuyTips.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9* widthDp).toFloat(), resources.displayMetrics).toInt()
        layoutbuyTips.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12* heightDp).toFloat(), resources.displayMetrics).toInt()


        addContentView(buyTips, layoutbuyTips)

        buyTips.setOnClickListener {

        }
    }
    /**
     * Refreshes the content views from stored values: the share code, the QR image, the progress
     * line and the rule text. onCreate calls it with whatever is already stored, and InfoTask
     * calls it again after fetching. It touches views, so it has to run on the main thread.
     */
    public fun updateQR(){

        myCode.setText(CommUrlApi.getLocalKV( this, "code"))
        var api_share = getLocalKV( this, "api_share")
        // Regenerates the QR bitmap only when the stored link differs from the last one drawn;
        // equal links, including both empty, keep the current image.
        if(share_url!=api_share) {

            // 0.24 of the height in dp converted back to pixels is 24% of heightPixels, truncated:
            // 1920 px gives 460. Width and height use the same value, so the code is square.
            var QR_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24 *  (resources.displayMetrics.heightPixels / resources.displayMetrics.density)).toFloat(), resources.displayMetrics).toInt()
            var QR_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24* (resources.displayMetrics.heightPixels / resources.displayMetrics.density)).toFloat(), resources.displayMetrics).toInt()
            var sd = Environment.getExternalStorageDirectory()
            // A path under external storage, named after the link, is passed along to
            // createQRImage.
            var path = sd.toString() + File.separator + "blackhole" + File.separator + api_share


            var logoBm = BitmapFactory.decodeResource(this.getResources(), R.drawable.avatar)

            var qrcodeBitmap = QRCodeUtil.createQRImage(api_share, QR_WIDTH, QR_HEIGHT, logoBm, path)
            qrcodeView.setImageBitmap(qrcodeBitmap)
        }
        // Recorded even when no bitmap was generated, so the comparison above always tests against
        // the latest stored link.
        share_url = api_share


        var share_num = CommUrlApi.getLocalKV( this, "share_num")
        // When CommUrlApi.isUnlimit reports true, the count is shown with the permanent-status
        // message; otherwise the number still needed is shown.
        if(CommUrlApi.isUnlimit(this)){
            myShare.setText("推广${share_num}人，已是永久免费VIP，谢谢支持！")
        }else {
            // share_num is parsed as a decimal integer and subtracted from 18, so 5 referrals
            // leaves 13.
            var left_num = 18 - Integer.parseInt(share_num)
            myShare.setText("已推广${share_num}人，再推广${left_num}人得永久免费VIP")
        }
        var api_rule_text = CommUrlApi.getLocalKV( this, "api_rule_text")
        // From API 24, fromHtml takes an explicit mode flag, and compact mode separates block
        // elements with single line breaks. Older releases only have the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            buyTips.setText(Html.fromHtml(api_rule_text, Html.FROM_HTML_MODE_COMPACT ))
        }
        else {
            buyTips.setText(Html.fromHtml(api_rule_text))
        }


    }
    /**
     * The helpers live in a companion object, so they are called as QRCodeUtil.createQRImage
     * without an instance.
     */
    class QRCodeUtil{
        companion object {
            /**
             * Encodes content as a QR code of exactly widthPix by heightPix pixels, with UTF-8
             * text, the highest error-correction level and no quiet zone. The high level leaves
             * room for the logo to cover the center modules, which is then drawn through addLogo.
             * On any exception, including one thrown inside addLogo, it returns logoBm itself in
             * place of a code.
             */
            fun createQRImage(content: String, widthPix:Int, heightPix:Int,  logoBm:Bitmap, filePath:String): Bitmap {
                try {
                    val hst = java.util.HashMap<EncodeHintType, Any>()
                    hst.put(EncodeHintType.CHARACTER_SET, "utf-8") //string编码
                    hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H) //错误率
                    hst.put(EncodeHintType.MARGIN, 0)
                    val writer = QRCodeWriter()
                    val matrix : BitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hst)
                    // One ARGB int per pixel in row-major order: the pixel at (x, y) is index y *
                    // widthPix + x, so (3, 2) in a 460-wide image is 923.
                    val pixels = IntArray(widthPix * heightPix)
                    // These are Long literals because 0xff000000 exceeds the Int range; toInt
                    // keeps the low 32 bits, giving opaque black and opaque white.
                    val blackColor = 0xff000000
                    val whiteColor = 0xffffffff
                    for (y in 0..heightPix - 1) {
                        for (x in 0..widthPix - 1) {
                            if (matrix.get(x, y)) {
                                pixels[y * widthPix + x] = blackColor.toInt()
                            } else {
                                pixels[y * widthPix + x] = whiteColor.toInt()
                            }
                        }
                    }
                    Log.e("TAG", widthPix.toString())
                    Log.e("TAG", heightPix.toString())

                    // The matrix was requested at the target size, so each set bit maps to one
                    // black pixel with no further scaling.
                    val bmp = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
                    bmp.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix) // 设置前景（二维码）



                    return addLogo(bmp, logoBm)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return logoBm
            }

            /**
             * Draws logo over the center of src, scaled to one fifth of src's width, into a new
             * bitmap. Returns src unchanged when the logo has a zero width or height.
             */
            fun addLogo(src : Bitmap, logo : Bitmap) : Bitmap {

                val srcWidth = src.getWidth()
                val srcHeight = src.getHeight()
                val logoWidth = logo.getWidth()
                val logoHeight = logo.getHeight()
                if (logoWidth == 0 || logoHeight == 0) {
                    return src
                }
                //logo大小为二维码整体大小的1/5
                val scaleFactor = srcWidth * 1.0f / 5 / logoWidth
                var bitmap : Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                var bmpCanvas : Canvas?
                try {
                    bmpCanvas = Canvas(bitmap)
                    bmpCanvas.drawBitmap(src, 0f, 0f, null)
                    // The scale applies only to draws after this call, so src above stays full
                    // size. Scaling about the bitmap center and then drawing the logo at centered
                    // unscaled coordinates keeps the logo centered after scaling.
                    bmpCanvas.scale(scaleFactor, scaleFactor,
                            srcWidth.toFloat() / 2, srcHeight.toFloat() / 2)
                    bmpCanvas.drawBitmap(logo, (srcWidth - logoWidth) / 2f,
                            (srcHeight - logoHeight) / 2f, null)
                    bmpCanvas.save()
                    bmpCanvas.restore()
                } catch (e : Exception) {
                    bitmap = null
                    e.getStackTrace()
                }
                // If drawing threw, bitmap is null here and !! raises a NullPointerException,
                // which the surrounding try in createQRImage catches by returning the logo.
                return bitmap!!
            }
        }
    }
    /**
     * The order matters: the content views come first because updateQR writes to them. The loading
     * overlay is added last so it draws on top, and InfoTask starts only after the overlay that
     * hideLoading uses exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        head_layout()
        layout_init()
        loading_layout()
        updateQR()
        // Runs on the shared thread pool rather than the default serial executor, with this
        // activity passed as the task's only parameter.
        InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        CommUrlApi.getUpdateInterval(this)
    }
    
    /**
     * Fetches info off the main thread, then refreshes the screen. The activity reaches the task
     * only as the doInBackground parameter, which is cast to ShareActivity, so the task must be
     * started with a ShareActivity.
     */
    class InfoTask: AsyncTask<Context, Void, String>() {
        lateinit var _this:ShareActivity
        lateinit var context:Context
        lateinit var jsonObj:JSONObject


        override fun onPreExecute() {

        }


        override fun doInBackground(vararg params: Context):String {
            context = params[0]
            _this = context as ShareActivity
            var data = ""
            var user_token = CommUrlApi.getLocalKV(context, "user_token")
            // With a nonempty stored token, the user-specific info is fetched and saved; otherwise
            // the general info is. In both branches an empty response counts as failure and
            // nothing is saved.
            if(user_token!=""&&user_token is String) {
                data = CommUrlApi.getUserInfo(context)
                if(data != "") {
                    CommUrlApi.updateUserInfo(context, data)
                    CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            }else{
                data = CommUrlApi.getInfo(context)
                if(data != "") {
                    CommUrlApi.updateInfo(context, data)
                    CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            }
            // The raw response, empty on failure, is handed to onPostExecute on the main thread.
            return data
        }
        /**
         * Runs on the main thread, so it may touch views. It hides the overlay whether or not the
         * fetch worked, then calls updateQR, which reads whatever doInBackground stored.
         */
        override fun onPostExecute(result: String){
            _this.hideLoading()
            if(result != "") {
                CommUrlApi.setLocalKV(context, "init_info", "2")
            }
            _this.updateQR()
        }
    }
}
