/*
 * A custom title bar that inflates layout_header_bar into itself and sets it up from XML
 * attributes: a back icon, a title and a right-hand text button. init reads the attributes before
 * setupViews applies them and wires the clicks. Back navigates up in the enclosing navigation
 * controller, and the right button opens ChatActivity when ActionGuard allows. The three view
 * getters let callers change the views afterwards.
 */
package com.renlelio.wechatrestore.widgets

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import com.renlelio.wechatrestore.ChatActivity
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.ActionGuard
import com.renlelio.wechatrestore.utils.onClick

class HeaderBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var showLeft: Boolean = true
    private var title: String? = null
    private var showRight: Boolean = false
    private var rightIconRes: Int? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeaderBar)
        showLeft = typedArray.getBoolean(R.styleable.HeaderBar_isShowLeft, true)
        title = typedArray.getString(R.styleable.HeaderBar_titleText)
        showRight = typedArray.getBoolean(R.styleable.HeaderBar_isShowRight, false)
        // 0 is the default when the attribute is absent, and setupViews treats 0 as having no
        // icon. So after init this field is never null.
        rightIconRes = typedArray.getResourceId(R.styleable.HeaderBar_rightIcon, 0)
        setupViews()

        // All values were copied into fields above, so the array can be recycled after setupViews.
        typedArray.recycle()
    }

    private fun setupViews() {
        View.inflate(context, R.layout.layout_header_bar, this)
        val leftIconIV = findViewById<ImageView>(R.id.mLeftIv)
        leftIconIV.visibility = if (showLeft) View.VISIBLE else View.GONE
        val titleTv = findViewById<TextView>(R.id.mTitleTv)
        titleTv.text = title
        val rightIconTv = findViewById<TextView>(R.id.mRightTv)
        rightIconTv.visibility = if (showRight) View.VISIBLE else View.GONE
        // The right-hand text is fixed here whatever the attributes say. Callers can change it
        // through rightView.
        rightIconTv.text = "客服"
        if(rightIconRes != null && rightIconRes != 0){
            val drawable = ContextCompat.getDrawable(context, rightIconRes!!)
            // setCompoundDrawables draws nothing without bounds. Here the icon is sized to its
            // minimum width and height.
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            findViewById<TextView>(R.id.mRightTv).setCompoundDrawables(null,null,drawable,null)
        }
        leftIconIV.onClick {
            // findNavController searches this view and its ancestors, and it throws if the bar is
            // not inside a navigation host.
            Navigation.findNavController(this).navigateUp()
        }
        rightIconTv.onClick {
            // The chat screen starts only when canProceed returns true. Otherwise the click does
            // nothing.
            if(ActionGuard.canProceed()){
                val intent = Intent()
                intent.setClass(context,ChatActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Each access looks the view up again instead of caching it.
     */
    val rightView: TextView get(){
        return findViewById(R.id.mRightTv)
    }

    val titleView: TextView get(){
        return findViewById(R.id.mTitleTv)
    }

    val leftView: ImageView get(){
        return findViewById(R.id.mLeftIv)
    }

}
