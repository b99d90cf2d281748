/*
 * Renders FreeItem entries as card rows for an adapter-backed list. getView builds each row in
 * code: an outer FrameLayout as wide as the screen holds a rounded card. The card carries the
 * name, a description, the price, a fixed unit label and a check icon, each placed by top and left
 * margins. Every size is a fraction of the screen width in dp, converted back to pixels, so the
 * layout scales with screen width. The row whose position equals defaultIndex gets a green border
 * and the checked icon, while the others get a grey border and the other icon.
 */
package com.renlebex.hd501.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.hd501.R

/**
 * Rows come from ArrayAdapter's getItem and getCount, which read the list passed to the
 * constructor.
 */
class FreeAdapter(context: Context, resource: Int, list: ArrayList<FreeItem>) : ArrayAdapter<FreeItem?>(context, resource, list) {

    /**
     * Position drawn as selected, compared with each row's position inside getView. Rows already
     * built keep their look until the adapter redraws them, for example after
     * notifyDataSetChanged. It starts at 0, so the first row is selected.
     */
    var defaultIndex = 0
    lateinit var mList: ArrayList<FreeItem>


    /**
     * Handles to a row's card block and check icon, kept in the row view's tag.
     */
    class ViewHolder {
        lateinit var mBlockView: FrameLayout
        lateinit var mCheckView: ImageView
    }

    /**
     * Ids are positions, so an item's id changes when items are inserted before it or the list is
     * reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Builds a new view tree on every call and does not read convertView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The adapter is typed FreeItem?, so a null element makes this cast throw.
        val item = getItem(position) as FreeItem
        // Screen width in dp: 1080 px at density 3 gives 360. applyDimension with DIP multiplies
        // by density again, so baseScreenDensity * f comes out as the fraction f of the screen
        // width in pixels. For example, 0.80 gives 288 dp, which is 864 px.
        val baseScreenDensity = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val blockHeight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density
        val contentAdd = FrameLayout(context)
        val lpAdd = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val layoutParamsBlock = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParamsBlock.gravity = Gravity.LEFT

        // The card is inset from the row by 10% of screen width on the left and 1.5% on the top,
        // which is 36 dp and 5.4 dp on a 360 dp screen.
        layoutParamsBlock.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.10).toFloat(), context.resources.displayMetrics).toInt()
        layoutParamsBlock.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.015).toFloat(), context.resources.displayMetrics).toInt()
        layoutParamsBlock.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.80).toFloat(), context.resources.displayMetrics).toInt()
        layoutParamsBlock.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (blockHeight * 0.12).toFloat(), context.resources.displayMetrics).toInt()

        //背景
        val backgroundDrawable = GradientDrawable()
        //背景内容框
        val addBlockView = FrameLayout(context)

        //商品名称
        val nameTextView = TextView(context)
        nameTextView.text = item.name
        nameTextView.gravity = Gravity.LEFT
        // textSize is read as sp, so the text scales with width: 18 sp on a 360 dp screen. The
        // other labels use 3%, 7% and 4%.
        nameTextView.textSize = (baseScreenDensity * 0.05).toFloat()
        nameTextView.setTextColor(Color.parseColor("#F2AA36"))
        nameTextView.paint.isFakeBoldText = true
        val nameLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        nameLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.06).toFloat(), context.resources.displayMetrics).toInt()
        nameLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.05).toFloat(), context.resources.displayMetrics).toInt()
        // The 2 is subtracted in pixels, after the dp conversion.
        nameLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.80).toFloat(), context.resources.displayMetrics).toInt() - 2
        nameLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.07).toFloat(), context.resources.displayMetrics).toInt()
        // Children of a FrameLayout are placed only by their gravity and margins, so changing the
        // fractions can make the labels overlap.
        addBlockView.addView(nameTextView, nameLP)

        //商品简介
        val midTextView = TextView(context)
        midTextView.text = item.mid_desc
        midTextView.gravity = Gravity.CENTER_VERTICAL
        midTextView.textSize = (baseScreenDensity * 0.03).toFloat()
        midTextView.setTextColor(Color.parseColor("#FFFFFF"))
        val midLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        midLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.05).toFloat(), context.resources.displayMetrics).toInt()
        midLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.11).toFloat(), context.resources.displayMetrics).toInt()
        midLP.gravity = Gravity.LEFT
        midLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.50).toFloat(), context.resources.displayMetrics).toInt() - 2
        midLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.08).toFloat(), context.resources.displayMetrics).toInt()
        addBlockView.addView(midTextView, midLP)

        //商品售价
        val rightTextView = TextView(context)
        // The price is shown as a bare integer. Its unit label is a separate view starting at 50%
        // of screen width.
        rightTextView.text = item.sale_price.toString()
        rightTextView.gravity = Gravity.CENTER
        rightTextView.textSize = (baseScreenDensity * 0.07).toFloat()
        rightTextView.setTextColor(Color.parseColor("#15BE78"))
        rightTextView.paint.isFakeBoldText = true

        val rightLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        rightLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.06).toFloat(), context.resources.displayMetrics).toInt()
        rightLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.42).toFloat(), context.resources.displayMetrics).toInt()
        rightLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.10).toFloat(), context.resources.displayMetrics).toInt() - 2
        rightLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.08).toFloat(), context.resources.displayMetrics).toInt()
        addBlockView.addView(rightTextView, rightLP)

        //商品单位
        val rightTextView2 = TextView(context)
        // The unit label is fixed text and is not taken from the item.
        rightTextView2.text = "个光子"
        rightTextView2.gravity = Gravity.CENTER
        rightTextView2.textSize = (baseScreenDensity * 0.04).toFloat()
        rightTextView2.setTextColor(Color.parseColor("#CCCCCC"))

        val rightLP2 = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        rightLP2.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.07).toFloat(), context.resources.displayMetrics).toInt()
        rightLP2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.5).toFloat(), context.resources.displayMetrics).toInt()
        rightLP2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.15).toFloat(), context.resources.displayMetrics).toInt() - 2
        rightLP2.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.08).toFloat(), context.resources.displayMetrics).toInt()
        addBlockView.addView(rightTextView2, rightLP2)

        //选中图标
        val bottomImageView = ImageView(context)
        bottomImageView.setImageResource(R.drawable.yes)
        val bottomLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        bottomLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.08).toFloat(), context.resources.displayMetrics).toInt()
        bottomLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.7).toFloat(), context.resources.displayMetrics).toInt()
        bottomLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.06).toFloat(), context.resources.displayMetrics).toInt() - 2
        bottomLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.06).toFloat(), context.resources.displayMetrics).toInt()
        addBlockView.addView(bottomImageView, bottomLP)

        // The row spans the full screen width and is 25% of that width tall, so 360 × 90 dp on a
        // 360 dp screen, leaving room around the card.
        lpAdd.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseScreenDensity, context.resources.displayMetrics).toInt()
        lpAdd.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.25).toFloat(), context.resources.displayMetrics).toInt()

        // Final card size is 80% by 22% of screen width, so 288 × 79.2 dp on a 360 dp screen. With
        // the 10% left inset, the card sits centred horizontally.
        layoutParamsBlock.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.80).toFloat(), context.resources.displayMetrics).toInt()
        layoutParamsBlock.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.22).toFloat(), context.resources.displayMetrics).toInt()
        contentAdd.layoutParams = lpAdd
        // The corner radius is 2.5% of width, converted to pixels and then truncated to whole
        // pixels. For example, 9 dp becomes 27 px at density 3.
        backgroundDrawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (baseScreenDensity * 0.025).toFloat(), context.resources.displayMetrics).toInt().toFloat()
        // Both branches set the same fill. Only the 2 px stroke colour and the icon differ between
        // the selected row and the rest.
        if (position == defaultIndex) {
            backgroundDrawable.setStroke(2, Color.parseColor("#15BE78"))
            backgroundDrawable.setColor(Color.parseColor("#203D52"))
            bottomImageView.setImageResource(R.drawable.yes)
        } else {
            backgroundDrawable.setStroke(2, Color.parseColor("#CCCCCC"))
            backgroundDrawable.setColor(Color.parseColor("#203D52"))
            bottomImageView.setImageResource(R.drawable.yes_black)
        }

        addBlockView.background = backgroundDrawable
        // Outline clipping exists only from API 21. Below that, the rounded background is still
        // drawn, but children are not clipped to it.
        if (Build.VERSION.SDK_INT >= 21) {
            addBlockView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    outline?.setRoundRect(0, 0, view!!.width, view.height, (baseScreenDensity * 0.025).toFloat())
                }
            }
            addBlockView.clipToOutline = true
        }
        contentAdd.addView(addBlockView, layoutParamsBlock)
        val viewHolder = ViewHolder()
        viewHolder.mBlockView = addBlockView
        viewHolder.mCheckView = bottomImageView
        // The tag lets code that holds a row reach its card and icon without walking the children.
        // getView itself never reads it back.
        contentAdd.tag = viewHolder
        return contentAdd
    }


}
