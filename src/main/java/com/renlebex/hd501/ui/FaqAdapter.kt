/*
 * Builds the rows of a question-and-answer list entirely in code and sizes every dimension as a
 * fraction of the screen width in dp. Callers fill the backing list through setList and the add
 * and delete methods. The list view reads it back through getCount, getItem and getView. Each
 * FaqItem becomes either a single-line question row with an arrow, or an answer row rendered from
 * HTML whose height grows with the answer's length.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renlebex.hd501.R

class FaqAdapter(
        val context: Context
):BaseAdapter(){
    /**
     * Must be set through setList before any other member is used, or the access throws. The list
     * is held by reference, so the caller's later changes to it show up here too.
     */
    private lateinit var mList : ArrayList<FaqItem>
    var typeIndex = 0

    fun setList(list : ArrayList<FaqItem>){
        mList = list
    }

    fun addData(data: FaqItem) {
        mList.add(data)
    }
    /**
     * pos may range from 0 to the current size; ArrayList throws outside that range.
     */
    fun addData(pos: Int, data: FaqItem) {
        mList.add(pos, data)
    }
    fun deleteAll() {
        mList.clear()
    }
    fun delData(pos: Int) {
        mList.removeAt(pos)
    }
    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    /**
     * Ids are the positions themselves, so they shift when rows are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is not reused. Each call builds a new tree: an outer FrameLayout holds the
     * divider and an inner layout, and the inner layout holds the background, the text and, for
     * questions, the arrow.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val k = getItem(position) as FaqItem
        // Screen width in dp, the base for every size below: for example, 1080 px at density 3
        // gives 360.
        val screenWidth: Double = (context.getResources().getDisplayMetrics().widthPixels/context.getResources().getDisplayMetrics().density).toDouble()

        var layout  = FrameLayout(context)
        var mText = TextView(context)
        mText.setEllipsize(TextUtils.TruncateAt.END)
        mText.setTextColor(Color.parseColor("#F2AA36"))
        mText.setGravity(Gravity.CENTER_VERTICAL)
        // setTextSize takes sp, so a 360 dp screen gives 16.2 sp.
        mText.setTextSize((screenWidth*0.045).toFloat())
        val textParam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The text starts 5% in from the left and spans 90% of the width. Its default height
        // matches a question cell, which is 57.6 dp on a 360 dp screen.
        textParam.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.05).toFloat(), context.getResources().getDisplayMetrics()).toInt(),0, 0, 0)
        textParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt()
        textParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt()
        layout.addView(mText, textParam)

        var drawable = GradientDrawable()
        drawable.setColor(Color.parseColor("#2D3344"))
        layout.background = drawable
        var iconLayout = FrameLayout(context)
        val iconParam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        iconParam.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
                context.getResources().getDisplayMetrics()).toInt(),0, 0, 0)
        iconParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), context.getResources().getDisplayMetrics()).toInt()
        // cell height in dp, used to place the divider at the bottom of the cell
        var cellHeight = 0.16*screenWidth
        // region 1 marks a question row; any other value is laid out as an answer.
        if (k.region == 1){
            mText.text = k.q
            mText.setSingleLine()
            iconParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt()

        }else{
            mText.setTextColor(Color.parseColor("#FCF1DE"))
            // FROM_HTML_MODE_COMPACT exists only from API 24, so older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mText.setText(Html.fromHtml(k.a, Html.FROM_HTML_MODE_COMPACT))
            } else {
                mText.setText(Html.fromHtml(k.a))
            }
            // estimated line count, assuming about 18 characters per line
            val line = (k.a.length-1)/18+1
            // On a 360 dp screen, 3 lines give 14.4 + 86.4 = 100.8 dp, and the text and the cell
            // both take this height.
            cellHeight = 0.04*screenWidth+0.08*screenWidth*line
            textParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellHeight.toFloat(), context.getResources().getDisplayMetrics()).toInt()
            iconParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellHeight.toFloat(), context.getResources().getDisplayMetrics()).toInt()
        }

        var divider  = TextView(context)
        divider.setBackgroundColor(Color.parseColor("#10000000"))
        val lineParam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Puts the 1 dp line in the last dp of the cell height.
        lineParam.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (cellHeight-1).toFloat(), context.getResources().getDisplayMetrics()).toInt()
        lineParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), context.getResources().getDisplayMetrics()).toInt()
        lineParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics()).toInt()
        iconLayout.addView(divider, lineParam)
        if (k.region == 1){
            val arrowImage = ImageView(context)
            val layoutParam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

            // The arrow sits at 90% of the width. A 6% top margin centres the 4% icon in a 16%
            // question cell, since (16 - 4) / 2 = 6.
            layoutParam.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt(),0, 0)
            layoutParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ( 0.04*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt()
            layoutParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.04*screenWidth).toFloat(), context.getResources().getDisplayMetrics()).toInt()
            layout.addView(arrowImage, layoutParam)

            // state 1 shows the open arrow; any other value shows the closed one.
            if (k .state  == 1){
                arrowImage.setImageResource(R.drawable.arrow_open)
            }else{
                arrowImage .setImageResource(R.drawable.arrow_close)
            }
        }
        iconLayout.addView(layout, iconParam)
        return iconLayout
    }
}
