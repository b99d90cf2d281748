/*
 * Builds one card-shaped row per TicketItem for an AdapterView, entirely in code with no XML
 * layout. The caller hands over a list with setList and may grow or clear it through addData and
 * deleteAll. The framework then calls getCount, getItem and getView. Each getView call builds new
 * views: an inner FrameLayout holding five text views and a thin bar, placed by top and left
 * margins and given a rounded background, then wrapped in an outer FrameLayout that spaces the
 * card. Every size is a fraction of the screen width in dp, so the card scales with the device
 * width.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * context provides both the Context for every new view and the display metrics used for all
 * sizing.
 */
class TicketAdapter (val context: Context) : BaseAdapter() {

    /**
     * Holds the caller's own list rather than a copy, so outside changes to it show in the
     * adapter. setList must run before any other member reads it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mList: ArrayList<TicketItem>
    var typeIndex: Int = 0

    fun setList(list: ArrayList<TicketItem>) {
        mList = list
    }

    /**
     * These mutators only change the list. Nothing here calls notifyDataSetChanged, so the caller
     * must call it for the list view to redraw.
     */
    fun addData(item: TicketItem) {
        mList.add(item)
    }

    /**
     * index must lie in 0..size, as ArrayList.add requires, and later items move up one position.
     */
    fun addData(index: Int, item: TicketItem) {
        mList.add(index, item)
    }

    fun deleteAll() {
        mList.clear()
    }

    override fun getCount(): Int {
        return mList.size
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list. getView casts the result
     * back to TicketItem.
     */
    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    /**
     * The id is just the position, so after addData(index, item) or deleteAll the same item can
     * get a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Uses two units: textSize is set in sp as a fraction of W, while margins, widths and heights
     * are fractions of W in dp, which applyDimension converts to pixels. With W = 360 dp on a
     * density-3 screen, the time text is 0.035 × 360 = 12.6 sp wide and its box is 0.60 × 360 =
     * 216 dp, which is 648 px.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: TicketItem = getItem(position) as TicketItem

        // Screen width in dp; all sizes below are fractions of it
        val W = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

        // This is the card itself. FrameLayout puts each child at its top-left corner, offset by
        // that child's margins, so the margins alone set every position.
        val mLayout: FrameLayout = FrameLayout(context)

        // Left column, from top to bottom: time at 0.01 W, name at 0.09 W, order number at 0.17 W.
        // Each is a single line and is cut with an ellipsis when wider than its box.
        val timetxt: TextView = TextView(context)
        timetxt.text = item.time
        timetxt.setSingleLine()
        timetxt.ellipsize = TextUtils.TruncateAt.END
        timetxt.setTextColor(Color.parseColor("#FCF1DE"))
        timetxt.textSize=(0.035*W.toDouble()).toFloat()
        timetxt.gravity = Gravity.CENTER_VERTICAL
        // The WRAP_CONTENT values are replaced by the fixed width and height set below.
        val timetxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // applyDimension returns pixels as a float and toInt truncates, so 10.8 px becomes 10.
        timetxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.01*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        timetxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        timetxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.60*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        timetxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mLayout.addView(timetxt, timetxtLP)


        val nametxt: TextView = TextView(context)
        nametxt.text = item.despt
        nametxt.setSingleLine()
        nametxt.ellipsize = TextUtils.TruncateAt.END
        nametxt.setTextColor(Color.parseColor("#F2AA36"))
        nametxt.gravity = Gravity.CENTER_VERTICAL
        // The name uses the larger 0.045 W text size, the same as the amount in the right column.
        nametxt.textSize=(0.045*W.toDouble()).toFloat()
        val nametxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nametxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.09*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        nametxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        nametxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.55*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        nametxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mLayout.addView(nametxt, nametxtLP)


        val numbertxt: TextView = TextView(context)
        numbertxt.text = item.ordno
        numbertxt.setSingleLine()
        numbertxt.ellipsize = TextUtils.TruncateAt.END
        numbertxt.setTextColor(Color.parseColor("#FCF1DE"))
        numbertxt.textSize=(0.035*W.toDouble()).toFloat()
        numbertxt.gravity = Gravity.CENTER_VERTICAL
        val numbertxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        numbertxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.17*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        numbertxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        numbertxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.60*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        // This box ends at 0.17 + 0.08 = 0.25 W, just inside the card height of 0.26 W.
        numbertxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mLayout.addView(numbertxt, numbertxtLP)

        // Serves only as a coloured bar with no text. It shares the name's top margin, so it runs
        // along the top edge of the name box and spans 0.80 W from the same left edge.
        val linetxt: TextView = TextView(context)
        linetxt.setSingleLine()
        linetxt.ellipsize = TextUtils.TruncateAt.END
        linetxt.gravity = Gravity.CENTER_VERTICAL
        linetxt.setBackgroundColor(Color.parseColor("#899ABD"))
        val linetxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linetxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.09*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        linetxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        linetxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.80*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        // A fixed 1 dp rather than a fraction of W, so the bar stays thin on every screen; on a
        // density-3 screen it is 3 px.
        linetxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
        mLayout.addView(linetxt, linetxtLP)


        // The right column starts at 0.70 W, with the status at the top and the amount at 0.12 W.
        // Both are 0.15 W wide and end at 0.85 W, inside the 0.90 W card.
        val statustxt: TextView = TextView(context)
        statustxt.text = item.statustxt
        statustxt.setSingleLine()
        statustxt.ellipsize = TextUtils.TruncateAt.END
        // Status "3" gets its own colour. "2" and every other value share one colour.
        if (item.status=="2")
        {
            statustxt.setTextColor(Color.parseColor("#F2AA36"))
        }
        else
        if (item.status=="3")
        {
            statustxt.setTextColor(Color.parseColor("#15BE78"))
        }
        else
        {
            statustxt.setTextColor(Color.parseColor("#F2AA36"))
        }
        statustxt.textSize=(0.035*W.toDouble()).toFloat()
        statustxt.gravity = Gravity.CENTER_VERTICAL
        val statustxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        statustxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.01*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        statustxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.7*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        statustxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        statustxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mLayout.addView(statustxt, statustxtLP)


        val moneytxt: TextView = TextView(context)
        moneytxt.text = item.rela_money
        moneytxt.setSingleLine()
        moneytxt.ellipsize = TextUtils.TruncateAt.END
        moneytxt.setTextColor(Color.parseColor("#FCF1DE"))
        moneytxt.textSize=(0.045*W.toDouble()).toFloat()
        moneytxt.gravity = Gravity.CENTER_VERTICAL
        val moneytxtLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        moneytxtLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        moneytxtLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.7*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        moneytxtLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        moneytxtLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mLayout.addView(moneytxt, moneytxtLP)

        val shape: GradientDrawable = GradientDrawable()
        // The corner radius of 0.03 W is truncated to whole pixels before it becomes a float
        // again.
        val r: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        shape.setColor(Color.parseColor("#2D3344"))
        shape.cornerRadius = r.toFloat()
        mLayout.background = shape

        // This outer wrapper only spaces the card. A 0.05 W left margin plus a 0.90 W width leaves
        // 0.05 W on the right, which centres the card, and the 0.03 W top margin keeps a gap above
        // each card.
        val mBox = FrameLayout(context)
        val mBoxLP: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mBoxLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.03*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mBoxLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mBoxLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.90*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mBoxLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.26*W.toDouble()).toFloat(), context.resources.displayMetrics).toInt()
        mBox.addView(mLayout,mBoxLP)

        return mBox;

    }
}
