/*
 * Shows the page named by the intent's "url" extra under a header bar with a back button and a
 * title taken from the "title" extra. onCreate sets the layout, calls head_layout to add the
 * header, then adds a WebView below it and installs a client before loading. The header takes 7%
 * of the screen height and the WebView the remaining 93%. The client's callbacks share
 * mIsPageLoading: the page-start and page-finish callbacks set and clear it, and link handling
 * reads it.
 */
package com.renlebex.hd501.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renlebex.hd501.R

public class WebActivity : BaseActivity() {
    /**
     * Set when a load starts and cleared when it finishes; only shouldOverrideUrlLoading reads it.
     */
    private var mIsPageLoading = false
    /**
     * Created in head_layout, which onCreate calls first, before anything else touches it.
     */
    private lateinit var head_bg: FrameLayout

    /**
     * On a 640 dp tall screen the bar is 44.8 dp high, and the back button is a square of that
     * height at the left.
     */
    fun head_layout() {
        val title = getIntent().getStringExtra("title")
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"))
        // 标题栏
        head_bg = FrameLayout(this)
        if(title!=""){
            head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        }
        else {
            head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        }

        val headparams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        headparams.gravity = Gravity.LEFT

        headparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidth,
            resources.displayMetrics
        ).toInt()
        headparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, headparams)

        // 返回键
        val headLeft = ImageView(this)
        headLeft.setImageResource(R.drawable.back)
        // The back button closes the activity.
        headLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


        // 返回键宽高
        val headLePar = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        headLePar.gravity = Gravity.LEFT
        headLePar.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        headLePar.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(headLeft, headLePar)

        //标题
        if(title !=""){
            // 标题文字
            val mtitle = TextView(this)
            mtitle.setText(title)
            mtitle.setTextColor(Color.parseColor("#FFFFFF"))
            mtitle.setTextSize((screenHeight * 0.025).toFloat())
            mtitle.setGravity(Gravity.CENTER)

            // 标题文字，宽高位置
            val mtitlePar = FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            )
            mtitlePar.gravity = Gravity.LEFT
            // The title box spans the full width, so CENTER gravity centres the text on the screen
            // rather than beside the button. Because it is added after the button, it is drawn
            // over it.
            mtitlePar.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, screenWidth,
                resources.displayMetrics
            ).toInt()
            mtitlePar.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            head_bg.addView(mtitle, mtitlePar)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come first, because head_layout and the WebView are both added to
        // the content with addContentView.
        setContentView(R.layout.layout_line)
        head_layout()
        val mWebView = WebView(this)

        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        val webparams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        webparams.gravity = Gravity.LEFT
        // A top margin of 7% of the screen height matches the header height, so the page starts
        // under the bar, and the remaining 93% ends it at the bottom edge.
        webparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(),
            resources.displayMetrics).toInt()

        webparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidth,
            resources.displayMetrics).toInt()
        webparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.93).toFloat(),
            resources.displayMetrics).toInt()
        addContentView(mWebView, webparams)

        //获取webView的配置信息:
        val settings = mWebView.settings
        //允许Js脚本执行
        settings.javaScriptEnabled = true
        //WebView谁来处理网页的相应事件
        mWebView.webViewClient = object : WebViewClient() {

            // While a page is loading, returns false and the WebView handles the link itself.
            // Otherwise it loads the link in this WebView, marks loading at once and returns true,
            // so the WebView does not load it again.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("TAG", "shouldOverrideUrlLoading:" + url)
                if (mIsPageLoading) {// 处于网页正在加载状态不接受这次点击
                    return false
                }
                Log.e("TAG", "shouldOverrideUrlLoading loadUrl:" + url)
                mWebView.loadUrl(url)
                mIsPageLoading = true
                return true// 先解析网页然后处理点击的下一条连接
            }

            override fun onPageStarted(
                view: WebView,
                url: String,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                mIsPageLoading = true
                Log.e("TAG", "onPageStarted:" + url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mIsPageLoading = false
                Log.e("TAG", "onPageFinished:" + url)
            }

        }

        // The load starts only after the client is installed, so the first page already drives
        // mIsPageLoading.
        val url = getIntent().getStringExtra("url")
        //通过Webview打开网页
        mWebView.loadUrl(url)
    }
}
