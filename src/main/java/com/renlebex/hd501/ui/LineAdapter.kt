/*
 * Supplies an AdapterView with one rounded card row per LineItem, building each row's views in
 * code instead of from a layout file. The caller hands over the backing list with setList before
 * any other call, then may edit it with the add, delete and clear methods. getView sizes every
 * child as a fraction of the screen width, picks the icon drawable from the item's cid, and shows
 * the filled check mark on the row whose id matches the locally stored area_id.
 */
package com.renlebex.hd501.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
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

class LineAdapter(val context: Context) : BaseAdapter() {

    /**
     * Set by setList to the caller's own list, not a copy, so deleteAll and the add and delete
     * methods change the caller's list too; reading it before setList throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mList: ArrayList<LineItem>

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    /**
     * Ids are just positions, so an item's id shifts whenever items are inserted or removed before
     * it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val linetem = getItem(position) as LineItem
        // Screen width in dp: 1080 px at density 3 gives 360. Each size below multiplies this by a
        // fraction and converts back to pixels with applyDimension, so every size is that fraction
        // of the screen width.
        val width = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        // Inner card holding the icon, name and check mark; it is wrapped in cv1 at the end so it
        // can carry margins inside the row.
        val cview : FrameLayout = FrameLayout(context)

        var mlogopic : TextView = TextView(context)
        val mlogopic_Params : FrameLayout.LayoutParams =  FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        var mName : TextView = TextView(context)
        mName.text = linetem.name
        // A single line with an end ellipsis keeps long names inside the name slot, whose width is
        // 0.4 of the screen.
        mName.setSingleLine()
        mName.ellipsize = TextUtils.TruncateAt.END
        mName.setTextColor(Color.parseColor("#FCF1DE"))
        mName.gravity = Gravity.CENTER_VERTICAL
        var mName_Params : FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // Icons are found by name: cid 5 looks for drawable c5. getIdentifier returns 0 when no
        // such drawable exists, and a cid of 0 or below skips the lookup (LineItem defaults cid to
        // -1), so both cases fall back to c0.
        if (linetem.cid > 0) {
            val cday = "c${linetem.cid}"
            val package_name = context.packageName
            val resId = context.resources.getIdentifier(cday, "drawable", package_name)
            if (resId > 0) {
                mlogopic.setBackgroundResource(
                        resId
                )
            }else{
                mlogopic.setBackgroundResource(
                        R.drawable.c0
                )
            }
        }else{
            mlogopic.setBackgroundResource(
                    R.drawable.c0
            )
        }
//shape
        val shape = GradientDrawable()
        // Card corner radius: 0.03 of 360 dp is 10.8 dp, which becomes 32 px at density 3 after
        // truncation.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * (0.03)).toFloat(), context.resources.displayMetrics).toInt()
        shape.setColor(Color.parseColor("#203D52"))
        shape.cornerRadius = size.toFloat()
        cview.background = shape

//button-shape
        val shape1 = GradientDrawable()
        shape1.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.045)).toFloat(), context.resources.displayMetrics).toInt().toFloat()
        shape1.setStroke(2,Color.parseColor("#15BE78"))
        var xbtn: TextView = TextView(context)
        xbtn.gravity = Gravity.CENTER
        xbtn.setTextColor(Color.parseColor("#FFFFFF"))
        var xbtn_params : FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        xbtn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.035)).toFloat(), context.resources.displayMetrics).toInt()
        xbtn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.62)).toFloat(), context.resources.displayMetrics).toInt()
        xbtn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.23)).toFloat(), context.resources.displayMetrics).toInt()
        xbtn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.09)).toFloat(), context.resources.displayMetrics).toInt()
        xbtn.background = shape1

        var xtext : TextView = TextView(context)
        xtext.text = "切换"
        xtext.gravity = Gravity.CENTER
        xtext.setTextSize(((width *(0.035)).toFloat()))
        xtext.setTextColor(Color.parseColor("#FFFFFF"))
        var xtext_params : FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        xtext_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.04)).toFloat(), context.resources.displayMetrics).toInt()
        xtext_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.7)).toFloat(), context.resources.displayMetrics).toInt()
        xtext_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.14)).toFloat(), context.resources.displayMetrics).toInt()
        xtext_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.08)).toFloat(), context.resources.displayMetrics).toInt()

        // The icon is a square 0.07 of the width on each side (25.2 dp, 75 px on the example
        // screen), inset 0.05 from the card's left edge.
        mlogopic_Params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.045)).toFloat(), context.resources.displayMetrics).toInt()
        mlogopic_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.05)).toFloat(), context.resources.displayMetrics).toInt()
        mlogopic_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.07)).toFloat(), context.resources.displayMetrics).toInt()
        mlogopic_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.07)).toFloat(), context.resources.displayMetrics).toInt()

        var mlogopic_shape : GradientDrawable = GradientDrawable()
        val mlogopic_shape_radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.01)).toFloat(), context.resources.displayMetrics).toInt()
        mlogopic_shape.cornerRadius = mlogopic_shape_radius.toFloat() //圆角


        // The name starts at 0.18, clear of the icon, which ends at 0.12. It is as tall as the
        // card (0.16), so vertical centering puts the text on the card's midline.
        mName_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.18)).toFloat(), context.resources.displayMetrics).toInt()
        mName_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * (0.4)).toFloat(), context.resources.displayMetrics).toInt()
        mName_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.16)).toFloat(), context.resources.displayMetrics).toInt()

        // With one argument setTextSize takes sp, so 0.04 of 360 dp gives 14.4 sp and text grows
        // with screen width.
        mName.setTextSize(((width * (0.04)).toFloat()))
        cview.addView(mlogopic, mlogopic_Params)
        // Outline clipping exists only from API 21; on older devices the icon is drawn with square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mlogopic.outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: android.graphics.Outline?) {
                    if (outline != null) {
                        // The same dp-converted radius as the icon's background shape.
                        outline.setRoundRect(0, 0, view!!.width, view.height, mlogopic_shape_radius.toFloat())
                    }
                }
            }
            mlogopic.clipToOutline = true
        }
        cview.addView(mName, mName_Params)
        var rbtn  : ImageView = ImageView(context)
        val area_id = CommUrlApi.getLocalKV(context, "area_id")
        // The filled check mark appears only when the stored area_id is a non-empty string whose
        // integer value equals this item's id, for example "3" on the item with id 3. A missing
        // value or any other value shows yes_black.
        if (area_id is String && area_id != "" && area_id.toInt() >= 0) {
            if (area_id.toInt() == linetem.id) {
                rbtn.setImageResource(R.drawable.yes)
            } else {
                rbtn.setImageResource(R.drawable.yes_black)
            }
        } else {
            rbtn.setImageResource(R.drawable.yes_black)
        }
        var rbtn_params : FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The check mark is a square 0.05 of the width on each side, placed 0.75 from the card's
        // left and 0.06 down.
        rbtn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.06)).toFloat(), context.resources.displayMetrics).toInt()
        rbtn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.75)).toFloat(), context.resources.displayMetrics).toInt()
        rbtn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.05)).toFloat(), context.resources.displayMetrics).toInt()
        rbtn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.05)).toFloat(), context.resources.displayMetrics).toInt()

        cview.addView(rbtn, rbtn_params)
        val cv1 = FrameLayout(context)
        var card_params : FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The card is 0.9 wide with a 0.05 left margin, leaving 0.05 on the right so it sits
        // centred. On the example screen it is 324 dp (972 px) wide and 57.6 dp (172 px) tall, and
        // the 0.03 top margin separates rows.
        card_params.topMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.03)).toFloat(), context.resources.displayMetrics)).toInt()
        card_params.leftMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.05)).toFloat(), context.resources.displayMetrics)).toInt()
        card_params.width = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.9)).toFloat(), context.resources.displayMetrics)).toInt()
        card_params.height = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width *(0.16)).toFloat(), context.resources.displayMetrics)).toInt()

        cv1.addView(cview, card_params)
        return cv1
    }
    fun setList(list : ArrayList<LineItem>){
        mList = list
    }
    /**
     * None of the list mutators call notifyDataSetChanged, so an attached list view redraws only
     * after the caller does.
     */
    fun deleteAll(){
        mList.clear()
    }
    /**
     * Removes every item whose region, not cid, equals the argument. Removing through the iterator
     * avoids the ConcurrentModificationException that removing from the list during a for loop
     * would raise.
     */
    fun delData(cid : Int){
        val list = mList.iterator()
        while (list.hasNext()) {
            var lt = list.next()
            if ((lt.region) == cid) {
                list.remove()
            }
        }
    }
    fun addData(item : LineItem){
        mList.add(item)
    }
    /**
     * index must lie in 0..size or ArrayList throws IndexOutOfBoundsException; an index equal to
     * size appends.
     */
    fun addData(index : Int, item : LineItem){
        mList.add(index, item)
    }
    var typeIndex : Int = 0;

}
