/*
 * Shows a list of frequently asked questions whose views are all built in code and stacked on the
 * content frame: a header with a back image and a title, the list, a zero-height bottom marker and
 * a hidden loading overlay. onCreate builds these in that order, shows the overlay and starts
 * FaqListTask on the thread pool with the activity as its parameter. The task reads the "api_faq"
 * preference, fetches through CommUrlApi.getAction and parses the JSON "data" array into FaqItem
 * rows off the main thread. Its onPostExecute gives the rows to listAdapter and calls updateUI,
 * which attaches the adapter, hides the overlay and stretches the list down to the marker. Tapping
 * a question inserts or removes an answer row directly below it.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.renlebex.hd501.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FaqActivity : BaseActivity() {

    /**
     * Created empty in head_layout and filled by FaqListTask.onPostExecute, so head_layout must
     * run before any load finishes; it is only attached to nodeList in updateUI.
     */
    lateinit var listAdapter: FaqAdapter
    private lateinit var nodeList: ListView
    /**
     * Full-screen overlay built in loading_layout; showLoading and hideLoading only toggle its
     * visibility, so they need loading_layout to have run first.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var head_bg: FrameLayout
    /**
     * Zero-height, full-width view pinned to the bottom of the content frame, used by updateList
     * only as a marker of where the frame ends.
     */
    private lateinit var bottom_line: TextView

    /**
     * A missing key yields the empty-string default, so the non-null assertion holds for absent
     * entries.
     */
    fun getLocalKV(context: Context, key: String): String {
        val shared =
            context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        val value = shared.getString(key, "")
        return value!!
    }

    /**
     * commit writes synchronously and blocks the calling thread until the preference file is
     * saved.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val shared =
            context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
        val edit = shared.edit()
        edit.putString(key, value)
        edit.commit()
    }

    fun head_layout() {

        // Screen size in dp; every size below is a fraction of it converted back to pixels and
        // truncated. For example 1080x2340 px at density 3 gives 360x780 dp, and a 7% header is
        // 54.6 dp, or 163 px.
        val phoneWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density

        val phoneHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))

        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        var lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.LEFT
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            phoneWidth,
            resources.displayMetrics
        ).toInt()
        // Header height is 7% of screen height; list_layout and updateList use the same 7% as the
        // list's top margin so the list starts right below it.
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, lp)

        var backBtn = ImageView(this)
        backBtn.setImageResource(R.drawable.back)

        // The only way out of this screen, because onBackPressed is overridden to do nothing.
        backBtn.setOnClickListener(View.OnClickListener {
            finish()
        })

        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.LEFT
        // Square back button, as wide as the header is tall.
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(backBtn, lp)

        var title_bg = TextView(this)
        title_bg.setText("常见问题")
        title_bg.setTextColor(Color.parseColor("#FCF1DE"))

        title_bg.setGravity(Gravity.CENTER)
        // setTextSize without a unit takes sp; a 360 dp wide screen gives 16.2 sp.
        title_bg.setTextSize((phoneWidth * 0.045).toFloat())
        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, so the title is centered
        // horizontally.
        lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp.gravity = Gravity.LEFT
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(title_bg, lp)

        // Starts with an empty list so the adapter exists before the network result arrives.
        listAdapter = FaqAdapter(this)

        val itemList: ArrayList<FaqItem> = ArrayList<FaqItem>(0)
        listAdapter.setList(itemList)
    }

    /**
     * Any result code or data with request code 10087 triggers a full reload behind the loading
     * overlay, and the new rows replace the old ones.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 10087) {

            showLoading()
            val task = FaqListTask()
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        }
    }

    /**
     * Adds the bottom marker and then the list, both direct children of the content frame, so
     * updateList can compare their bottoms in the same coordinates.
     */
    fun list_layout() {

        val phoneWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density

        val phoneHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        bottom_line = TextView(this)

        var lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        lp.gravity = Gravity.BOTTOM
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            phoneWidth,
            resources.displayMetrics
        ).toInt()
        // Zero height means the marker's bottom equals its top, which is the bottom edge of the
        // content frame.
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        addContentView(bottom_line, lp)

        nodeList = ListView(this)

        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))


        // Rows are only toggled when region is 1, which getList sets on every fetched question.
        nodeList.setOnItemClickListener { parent, view, position, id ->
            val item: FaqItem = nodeList.getItemAtPosition(position) as FaqItem

            if (item.region == 1) {

                // A state of 0 means collapsed. Expanding inserts a copy carrying q and a right
                // after the question; for a list [Q1, Q2], tapping Q1 gives [Q1, answer, Q2].
                if (item.state == 0) {
                    // 展开

                    val _listAdapter = nodeList.getAdapter() as FaqAdapter

                    // State is set on the question row itself, so the next tap on it takes the
                    // collapse branch.
                    item.state = 1
                    val lineItem: FaqItem = FaqItem()
                    lineItem.q = item.q
                    lineItem.a = item.a
                    _listAdapter.addData(position + 1, lineItem)
                    _listAdapter.notifyDataSetChanged()

                } else {
                    // 隐藏

                    val _listAdapter = nodeList.getAdapter() as FaqAdapter
                    // Collapsing removes the row at position + 1, which assumes the answer
                    // inserted on expansion is still directly below; from [Q1, answer, Q2],
                    // tapping Q1 gives [Q1, Q2].
                    item.state = 0

                    _listAdapter.delData(position + 1)
                    _listAdapter.notifyDataSetChanged()
                }

            }


        }

        var resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        var resourceId2: Int = resources.getIdentifier("status_bar_height", "dimen", "android")

        var navigationHeight: Float =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density
        // Status bar height in dp, subtracted from the list height below.
        var statusHeight: Float =
            resources.getDimensionPixelSize(resourceId2) / resources.displayMetrics.density

        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()

        lp.gravity = Gravity.TOP
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            phoneWidth,
            resources.displayMetrics
        ).toInt()
        // The list fills 93% of the screen height minus the status bar; with 780 dp and a 24 dp
        // bar, that is 725.4 - 24 = 701.4 dp.
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.93 - statusHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(nodeList, lp)
    }

    /**
     * Added last, so the overlay lies on top of the header and the list.
     */
    fun loading_layout() {
        val phoneWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density

        val phoneHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        // 半透明
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true) // 保证点击可以消费事件 不穿透
        var lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.gravity = Gravity.CENTER

        addContentView(loading_node_bg, lp)

        val loading_node = FrameLayout(this)
        loading_node.setBackgroundColor(Color.argb(128, 0, 0, 0))

        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.5).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The box is 50% of the screen width wide and 40% of it tall; on a 360 dp screen, that is
        // 180x144 dp, centered.
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.4).toFloat(),
            resources.displayMetrics
        ).toInt()

        lp.gravity = Gravity.CENTER

        var drawable = GradientDrawable()

        // The corner radius is 2% of the screen width, 7.2 dp on a 360 dp screen.
        drawable.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (phoneWidth * 0.02).toFloat(), resources
                    .displayMetrics
            ).toInt().toFloat()
        );
        drawable.setColor(Color.parseColor("#2D3344"));
        loading_node.setBackground(drawable);

        loading_node_bg.addView(loading_node, lp)

        var loading_line = ProgressBar(this)
        loading_line.isIndeterminate = true // 不确定模式
        loading_line.indeterminateDrawable = resources.getDrawable(R.drawable.loading_profile)

        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // With center gravity, a negative top margin moves the spinner up from the center (19.8 dp
        // on a 360 dp screen), and the 9.5% margin on the title below moves it down, so they stack
        // inside the box.
        lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (-phoneWidth * 0.055).toFloat(),
            resources.displayMetrics
        ).toInt()

        lp.gravity = Gravity.CENTER
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()

        loading_node.addView(loading_line, lp)

        var loading_title = TextView(this)
        loading_title.setText("数据载入中...")
        loading_title.setTextColor(Color.rgb(255, 255, 255))
        // Text size in sp is 1.5% of the screen height, 11.7 sp on a 780 dp tall screen.
        loading_title.setTextSize(
            (phoneHeight.toDouble() * 0.015).toFloat()
        )

        loading_title.setGravity(Gravity.CENTER)
        lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.095).toFloat(),
            resources.displayMetrics
        ).toInt()

        lp.gravity = Gravity.CENTER
        lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node.addView(loading_title, lp)

    }

    fun showLines(line_str: String) {
    }

    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Runs on the main thread from onPostExecute. It attaches the adapter, hides the overlay and
     * then resizes the list, in that order.
     */
    fun updateUI() {
        // The adapter is attached only here, so before the first load finishes the list shows
        // nothing.
        nodeList.setAdapter(listAdapter)

        Log.e("TAG", "setAdapter..." + nodeList.getAdapter().getCount())

        listAdapter.notifyDataSetChanged()

        hideLoading()

        updateList()
    }

    /**
     * Measures the gap between the list's bottom and the marker's bottom using laid-out positions.
     * Before layout, both bottoms are 0, so nothing changes.
     */
    fun updateList() {
        val phoneWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density

        val phoneHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        var location: IntArray = IntArray(2)
        bottom_line.getLocationOnScreen(location)


        var location2: IntArray = IntArray(2)
        nodeList.getLocationOnScreen(location2)

        Log.e(
            "TAG",
            "list_layout: " + location.get(1) + " , " + location2.get(1)
        )

        Log.e(
            "TAG",
            "list_layout: " + bottom_line.getBottom() + " , " + nodeList.getBottom()
        )

        var resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var resourceId2: Int = resources.getIdentifier("status_bar_height", "dimen", "android")

        var navigationHeight: Float =
            resources.getDimensionPixelSize(resourceId) / resources.displayMetrics.density
        var statusHeight: Float =
            resources.getDimensionPixelSize(resourceId2) / resources.displayMetrics.density
        // A positive value means the list ends above the frame's bottom. For example, a marker
        // bottom of 2200 px, a list bottom of 2142 px and density 3 give 19.33 dp.
        var superAdd: Float =
            (bottom_line.getBottom() - nodeList.getBottom()) / resources.displayMetrics.density

        // Stretch the list down to the bottom marker if it falls short
        if (superAdd > 0) {

            var lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneHeight * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()

            lp.gravity = Gravity.TOP
            lp.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                phoneWidth,
                resources.displayMetrics
            ).toInt()
            // Uses the same top margin and base height as list_layout, plus the gap, so the list's
            // bottom lands on the marker.
            lp.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                ((phoneHeight * 0.93 - statusHeight) + superAdd).toFloat(),
                resources.displayMetrics
            ).toInt()
            nodeList.setLayoutParams(lp)
        }
    }

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_line)

        // head_layout must come first because it creates listAdapter, and loading_layout must come
        // before showLoading because showLoading uses the overlay.
        head_layout()

        list_layout()

        loading_layout()

        try {
            // The activity itself is the task parameter; doInBackground casts it back to
            // FaqActivity.
            showLoading()
            val task = FaqListTask()
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }



        // 获取到我的信息
        CommUrlApi.getMyInfoInterval(this)
        // 获取到更新
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * Left empty without calling super, so the system back action does not close this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Each load uses a new instance. doInBackground sets _this and context, which onPostExecute
     * later relies on, so they are always set by the time they are read.
     */
    class FaqListTask : AsyncTask<Context, Void, String>() {

        lateinit var _this: FaqActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        /**
         * The questions fetched here, handed to the adapter on the main thread in onPostExecute,
         * where the list reads it; null while the adapter is to be left untouched.
         */
        var rows: ArrayList<FaqItem>? = null


        fun getLocalKV(context: Context, key: String): String {
            val shared =
                context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            val value = shared.getString(key, "")
            return value!!
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val shared =
                context.getSharedPreferences("com.renlebex.hd501", Context.MODE_PRIVATE)
            val edit = shared.edit()
            edit.putString(key, value)
            edit.commit()
        }

        /**
         * Runs on the background thread and returns the raw response, or an empty string when the
         * config is missing or the JSON does not parse. Only rows reaches the UI; onPostExecute
         * ignores the returned string.
         */
        fun getList(context: Context): String {

            // The endpoint config comes from shared preferences under "api_faq"; if it was never
            // stored, nothing is fetched.
            val faqConfig = getLocalKV(_this, "api_faq")

            if (faqConfig == "") {
                return ""
            }

            val action = CommUrlApi.getAction(context, faqConfig)

            if (action.length > 0) {
                try {
                    jsonObj = JSONObject(action)

                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
            } else {
                return action
            }

            // New rows start only after a non-empty, parseable response, so an empty config, an
            // empty response or a JSON error keeps whatever rows the adapter already holds, and
            // repeated loads, which replace the rows, never duplicate them.
            rows = ArrayList()
            Log.e("TAG", "getNodeList...")
            // If "data" is absent, rows stays an empty list, so onPostExecute clears the adapter.
            if (jsonObj.has("data")) {
                if (jsonObj.get("data").toString() != "") {
                    val res: JSONArray = jsonObj.get("data") as JSONArray
                    Log.e("TAG", "getNodeList...res" + res.length())

                    // An empty array gives an empty range, and with it an empty list. Three
                    // objects give three question rows, in array order.
                    for (i in 0..res.length() - 1) {
                        val obj: JSONObject = res.get(i) as JSONObject
                        val item: FaqItem = FaqItem()

                        item.region = 1

                        if (obj.has("q")) {
                            // A JSON null becomes the text "null" through toString; a missing key
                            // leaves FaqItem's own value.
                            item.q = obj.get("q").toString()
                        }

                        if (obj.has("a")) {
                            item.a = obj.get("a").toString()
                        }

                        rows!!.add(item)
                    }
                }
            }
            return action
        }

        /**
         * Runs off the main thread, so it must not touch views; all UI work waits for
         * onPostExecute.
         */
        override fun doInBackground(vararg params: Context): String {

            context = params[0]

            _this = context as FaqActivity

            return getList(context)
        }

        override fun onPreExecute() {

        }

        /**
         * Runs on the main thread. When rows is null, the adapter keeps its list, but updateUI
         * still runs, so the overlay is hidden after a failed load as well.
         */
        override fun onPostExecute(result: String) {

            rows?.let { _this.listAdapter.setList(it) }
            _this.updateUI()

        }


    }


}
