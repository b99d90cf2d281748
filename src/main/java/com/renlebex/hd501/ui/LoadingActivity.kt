/*
 * Shows a full-screen cached ad image with a countdown skip label and a VIP label, picking the ad
 * by rotating through a JSON list kept in shared preferences. onCreate reads the rotation index,
 * the ad list and the timing settings, takes the first ad from the current index onward whose
 * image file is cached, and starts a one-second timer. Each timer tick posts a message to
 * mHandler, which lowers min_remain and remain, updates the label, and at zero either finishes or
 * shows a close label, depending on auto_close. Tapping the label finishes only after min_remain
 * reaches zero, and the back key is swallowed.
 */
package com.renlebex.hd501.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renlebex.hd501.R
import com.renlebex.hd501.lastReloadAd
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

class LoadingActivity: BaseActivity() {
    private lateinit var loadingImg: ImageView
    private lateinit var loadingClose:TextView
    /**
     * Countdown in ticks before the activity ends or shows its close text; the default is kept
     * only when no cached ad is found.
     */
    private var remain = 8
    /**
     * Seconds before skipping is allowed; the label's click listener also checks it.
     */
    private var min_remain = 4
    /**
     * A value of 1 finishes the activity automatically when remain hits zero; any other value
     * keeps it open and shows the close text.
     */
    private  var auto_close=1
    /**
     * URI string of the chosen ad, opened when the image is tapped.
     */
    private  var action: String = ""

    /**
     * Timer callbacks run on a background thread, so they only send messages and every view change
     * happens in mHandler.
     */
    private var timer = Timer()

    /**
     * Returns an empty string when the key is absent, because that is the default passed to
     * getString.
     */
    fun getLocalKV(context: Context, key: String): String {
        val myPreferences = context.getSharedPreferences("com.renlebex.hd501", MODE_PRIVATE)
        return myPreferences.getString(key, "")!!
    }

    /**
     * commit writes synchronously, so the advanced ads_index is stored before this activity goes
     * on.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val myPreferences = context.getSharedPreferences("com.renlebex.hd501", MODE_PRIVATE)
        val editor=myPreferences.edit()
        editor.putString(key,value)
        editor.commit()
    }


    /**
     * Built without a Looper, so it binds to the thread that creates the activity, which is the
     * main thread, letting handleMessage touch views.
     */
    private val mHandler: Handler = object : Handler() {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            if (msg.what==1003){
                // Trace with remain 2 and min_remain 1: tick one shows the one-second skip text
                // and leaves min_remain 0 and remain 1, tick two shows the tap-to-skip text and
                // leaves remain 0, and tick three finishes or shows the close text.
                if (remain == 0){
                    if (auto_close==1){
                        finish()
                    }else{
                        loadingClose.setText("关闭广告")
                        // The close label closes, even when the skip delay was longer than the
                        // countdown.
                        min_remain = 0

                    }
                    // Stops further ticks once the countdown has ended.
                    timer.cancel()
                }else{
                    if (remain>0){
                        if (min_remain >0){
                            loadingClose.setText("可在" + min_remain.toString() + "秒后跳过")
                            min_remain -= 1
                        }else{
                            loadingClose.setText("点击跳过广告")
                        }
                        loadingClose.setVisibility(View.VISIBLE)
                        remain -= 1
                    }
                }
            }
        }
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.layout_loading)
        lastReloadAd = (System.currentTimeMillis()/1000).toInt()
        val density = resources.displayMetrics.density
        // Screen width in dp, used to size both labels as fractions of it; for 360 dp the skip
        // label is 79.2 dp wide, placed 262.8 dp from the left with text size 10.8.
        val winWidth = (resources.displayMetrics.widthPixels / density)




        loadingImg =findViewById(R.id.loadingImg)
        // 添加跳过广告文字框
        loadingClose=TextView(this)
        loadingClose.setSingleLine()
        loadingClose.setTextColor(Color.rgb(255,255,255))
        loadingClose.setTextSize((winWidth*0.03).toFloat())
        loadingClose.gravity=Gravity.CENTER
        val params1= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params1.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params1.leftMargin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.73).toFloat(),this.resources.displayMetrics).toInt()
        params1.gravity=Gravity.LEFT
        params1.width=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.22).toFloat(),this.resources.displayMetrics).toInt()
        params1.height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.07).toFloat(),this.resources.displayMetrics).toInt()
        val iv = GradientDrawable()
        val cornRadius= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.015).toFloat(),this.resources.displayMetrics).toInt()
        iv.setColor(Color.parseColor("#C0000000"))
        iv.cornerRadius = cornRadius.toFloat();
        loadingClose.setBackground(iv)
        addContentView(loadingClose, params1)

        // 添加跳转VIP文字框
        val vip=TextView(this)
        vip.setSingleLine()
        vip.setText("开通VIP去广告")
        vip.setTextColor(Color.parseColor("#FFFFFF"))
        vip.setTextSize((winWidth*0.03).toFloat())
        vip.gravity=Gravity.CENTER
        val params2=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params2.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params2.leftMargin=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.05).toFloat(),this.resources.displayMetrics).toInt()
        params2.gravity=Gravity.LEFT
        params2.width=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.22).toFloat(),this.resources.displayMetrics).toInt()
        params2.height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.07).toFloat(),this.resources.displayMetrics).toInt()
        val iv2 = GradientDrawable()
        val cornRadius2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(winWidth*0.015).toFloat(),this.resources.displayMetrics).toInt()
        iv2.setColor(Color.parseColor("#C015BE78"))
        iv2.cornerRadius=cornRadius2.toFloat();
        vip.setBackground(iv2)
        addContentView(vip,params2)



        loadingClose.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // min_remain reaches zero only through handler ticks, so earlier taps do nothing.
                if (min_remain == 0){
                    finish()
                }
            }

        })

        var id=""
        // Stored rotation counter that picks which ad is tried first.
        var adsIndex=getLocalKV(this,"ads_index").toInt()
        // 通过循环数组查询索引
        val ads_loop=JSONArray(getLocalKV(this,"ads_loops"))
        if (ads_loop.length()>0){
            // Covers n consecutive positions starting at adsIndex mod n, each wrapped by mod n, so
            // every ad is checked once; with index 5 and 3 ads the range 2..4 visits positions 2,
            // 0, 1.
            for(item in adsIndex%ads_loop.length()..(adsIndex%ads_loop.length()+ads_loop.length()-1)){
                val ads=JSONObject(ads_loop.get(item%ads_loop.length()).toString())

                // An ad qualifies only if its image is cached at cacheDir/blackhole/ads_<id>.
                val file= File(cacheDir.toString()+File.separator+"blackhole"+File.separator+"ads_"+ads.get("id"))

                if (file.exists()){
                    id=ads.get("id").toString()

                    action=ads.get("action").toString()
                    // Advances the counter by one, whichever position matched, so the next launch
                    // starts one step further on.
                    setLocalKV(this,"ads_index",(adsIndex+1).toString())
                    break
                }

            }
        }
        auto_close = getLocalKV(this, "ads_auto_close").toInt()
        val adsMode=getLocalKV(this,"ads_mode")
        Log.e("TAG", "ads_mode : "+adsMode.toString() )
        // ads_mode "1" swaps in the reload_* settings for auto close and, below, for both
        // countdowns.
        if (adsMode.toString() == "1"){
            auto_close = getLocalKV(this, "reload_auto_close").toInt()
        }

        // With no cached ad, id stays empty: there is nothing to show, so no timer starts and the
        // screen closes at once.
        if (id != ""){
            remain=getLocalKV(this,"ads_remain").toInt()
            min_remain=getLocalKV(this,"min_remain").toInt()
            if (adsMode.toString() == "1"){
                remain=getLocalKV(this,"reload_remain").toInt()
                min_remain=getLocalKV(this,"reload_min_remain").toInt()
            }
            // Text shown before the first tick arrives.
            loadingClose.setText("可在" + min_remain + "秒后跳过")
            // 开始调用计时器
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Scheduled with zero delay and a 1000 ms period, so the first tick comes at
                    // once.
                    mHandler.sendEmptyMessage(1003)
                }
            }, 0, 1000)


            // 设置图片
            val file=File(cacheDir.toString()+File.separator+"blackhole"+File.separator+"ads_"+id)
            if (file.exists()){
                val uri= Uri.fromFile(file)
                loadingImg.setImageURI(uri)
                loadingImg.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {

                        val intent=Intent()
                        intent.setAction("android.intent.action.VIEW")
                        // The stored action is opened with a VIEW intent; this activity keeps
                        // running behind it.
                        val u= Uri.parse(action)
                        Log.e("TAG", action )

                        intent.setData(u)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // No installed app opens this action; the ad stays.
                            e.printStackTrace()
                        }
                    }
                })
            }

        }else{
            finish()
        }


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns true only for the back key, consuming it; other keys go unhandled.
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    override fun onBackPressed() {
        // 广告页不响应返回键
    }

    override fun onDestroy() {
        // The countdown ends with the screen, whether skipped, closed or recreated.
        timer.cancel()
        super.onDestroy()
    }
}
