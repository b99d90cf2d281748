/*
 * Builds each row of a list of priced plans in code, without inflating a layout: getView takes the
 * VipItem at the position and returns a full-width FrameLayout holding one rounded card. Every
 * size is a fraction of the screen width in dp, and TypedValue.applyDimension turns it back into
 * pixels, so the layout scales with the device. The card's background is chosen by the plan's day
 * count. Four TextViews placed over it show the name, sale price, struck-out old price and
 * mid_desc. The card is also stored in a ViewHolder that is set as the container's tag.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView
import com.renlebex.hd501.R

/**
 * The list goes to ArrayAdapter, which serves getItem and the count; resource is only passed on to
 * the superclass, because getView builds its own views.
 */
public class VipAdapter(context: Context, resource: Int, list: ArrayList<VipItem>) : ArrayAdapter<VipItem>(context, resource, list) {

    lateinit  var mList:ArrayList<VipItem>
    var defaultIndex = 0

    public class ViewHolder {
        lateinit var mTextView: TextView
        lateinit var mBlockView:FrameLayout
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // The cast throws if the entry at this position is null.
        val vipItem:VipItem = getItem(position) as VipItem
        // Screen size in dp is pixels divided by density, and applyDimension multiplies by density
        // again: a 1080 px wide screen at density 3 gives screenWidth 360, so the card's 0.8 width
        // becomes 288 dp, or 864 px.
        val screenWidth = context.resources.displayMetrics.widthPixels  / context.resources.displayMetrics.density
        val screenHeight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density


        val vipcontainer = FrameLayout(context)
        val vipcontainerparam = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // With 360 dp, the card's 10% left margin, 2% top margin, 80% width and 24% height place
        // it at 36..324 dp across and 7.2..93.6 dp down, inside the 100.8 dp row.
        val vipitemparams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        vipitemparams.gravity = Gravity.LEFT

        vipitemparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(),
            context.resources.displayMetrics).toInt()
        vipitemparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.02).toFloat(),
            context.resources.displayMetrics).toInt()
        vipitemparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.8).toFloat(),
            context.resources.displayMetrics).toInt()
        vipitemparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.24).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()

        // Plans of 30, 90, 180 and 365 days each get their own background, and any other day count
        // falls back to vip1, the same as 30 days.
        val dipLeft = FrameLayout(context)
        if(vipItem.days == 30)
            dipLeft.setBackgroundResource(R.drawable.vip1)
        else if(vipItem.days == 90) {
            dipLeft.setBackgroundResource(R.drawable.vip0)
        }
        else if(vipItem.days == 180)
            dipLeft.setBackgroundResource(R.drawable.vip3)
        else if(vipItem.days == 365)
            dipLeft.setBackgroundResource(R.drawable.vip2)
        else
            dipLeft.setBackgroundResource(R.drawable.vip1)

        // The name column starts 20% in and is 30% wide. The 2 is subtracted after conversion, so
        // it is pixels, not dp.
        val vipitemleft = TextView(context)
        vipitemleft.setText(vipItem.name)
        vipitemleft.setGravity(Gravity.CENTER_VERTICAL)
        // Text size is in sp and comes from the screen height, the only use of screenHeight: a 640
        // dp tall screen gives 19.2 sp.
        vipitemleft.setTextSize((screenHeight * 0.03).toFloat())
        vipitemleft.setTextColor(Color.parseColor("#FFFFFF"))
        val paramsleft = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        paramsleft.gravity = Gravity.LEFT
        paramsleft.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.resources.displayMetrics).toInt()

        paramsleft.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(),
            context.resources.displayMetrics).toInt() - 2
        paramsleft.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()

        dipLeft.addView(vipitemleft, paramsleft)
        val saleprice = TextView(context)
        // Because the price is an Int, a price of 30 shows as ¥30. The column runs from 55% to 75%
        // of the screen width, and the 7% text size gives 25.2 sp on a 360 dp screen.
        saleprice.setText("¥" + vipItem.sale_price.toString())
        saleprice.setGravity(Gravity.CENTER)
        saleprice.setTextSize((screenWidth * 0.07).toFloat())
        saleprice.setTextColor(Color.parseColor("#FFFFFF"))
        saleprice.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))

        val interparam = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        interparam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(),
            context.resources.displayMetrics).toInt()
        interparam.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.55).toFloat(),
            context.resources.displayMetrics).toInt()
        interparam.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.resources.displayMetrics).toInt() - 2
        interparam.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()

        dipLeft.addView(saleprice, interparam)

        val subprice = TextView(context)
        // Uses the same column as the sale price, 6% of the width lower, in smaller grey text.
        subprice.setText("原价¥" + vipItem.old_price.toString())
        subprice.setGravity(Gravity.CENTER)
        subprice.setTextSize((screenWidth * 0.03).toFloat())
        subprice.setTextColor(Color.parseColor("#CCCCCC"))
        val subpriceparam = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        subpriceparam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.06).toFloat(),
            context.resources.displayMetrics).toInt()
        subpriceparam.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.55).toFloat(),
            context.resources.displayMetrics).toInt()
        subpriceparam.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.resources.displayMetrics).toInt() - 2
        subpriceparam.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()
        // Strike-through is added to the paint's flags, so anti-aliasing and the rest stay.
        subprice.getPaint().setFlags(subprice.getPaint().getFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        dipLeft.addView(subprice, subpriceparam)

        // mid_desc sits under the name at the same 20% left edge, with a 12% top margin, in a box
        // 126 by 28.8 dp on a 360 dp screen.
        val vipitemright = TextView(context)
        vipitemright.setText(vipItem.mid_desc)
        vipitemright.setGravity(Gravity.CENTER_VERTICAL)
        vipitemright.setTextSize((screenWidth * 0.03).toFloat())
        vipitemright.setTextColor(Color.parseColor("#FFFFFF"))
        val rightparams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        rightparams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(),
            context.resources.displayMetrics).toInt()
        rightparams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.12).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()
        rightparams.gravity = Gravity.LEFT
        rightparams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.35).toFloat(),
            context.resources.displayMetrics).toInt() - 2
        rightparams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.08).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()
        dipLeft.addView(vipitemright, rightparams)

        // The row's own size is fixed at the full width and 0.28 of it tall, whatever the text
        // lengths are.
        vipcontainerparam.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidth,
            context.getResources().getDisplayMetrics()).toInt()
        vipcontainerparam.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.28).toFloat(),
            context.getResources().getDisplayMetrics()).toInt()

        vipcontainer.setLayoutParams(vipcontainerparam)

        // Rounded corners for the card
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The outline is computed from the card's size when it is requested, so it follows the
            // measured card. The radius goes to setRoundRect as pixels with no dp conversion,
            // which gives 9 px on a 360 dp screen.
            dipLeft.setOutlineProvider(object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    if (outline != null){
                        val curveRadius:Float = (screenWidth * 0.025).toFloat()
                        val width:Int = view!!.width
                        val height:Int = view.height
                        outline.setRoundRect(0, 0, width, height, curveRadius);
                    }
                }
            })
            // Clipping makes the background and the child TextViews follow the rounded corners.
            // Below API 21 the card keeps square corners.
            dipLeft.setClipToOutline(true)
        }

        vipcontainer.addView(dipLeft, vipitemparams)
        // The holder records the card and rides on the container's tag, so code holding the row
        // can reach the card through getTag.
        val holder:ViewHolder = ViewHolder()
        holder.mBlockView = dipLeft
        vipcontainer.setTag(holder)

        return vipcontainer
    }

    /**
     * IDs are the positions themselves, so an ID names a slot rather than a plan and changes when
     * items move.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
