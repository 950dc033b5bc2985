/*
 * Sets up the "my" screen. The header's right button opens ChatActivity, two rows navigate to the
 * about and device screens, and the app version from DeviceInfo is displayed. A userType read from
 * UserManager decides whether the mVip panel shows and which line of text it carries. Only the
 * values 0 to 3 are handled; any other value leaves the panel as the layout defines it.
 */
package com.renlelio.wechatrestore.fragment

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import com.renlelio.wechatrestore.ChatActivity
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.MyViewPagerAdapter
import com.renlelio.wechatrestore.b.UserManager
import com.renlelio.wechatrestore.utils.DeviceInfo
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.utils.requireView
import com.renlelio.wechatrestore.widgets.HeaderBar

class MyFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null

    private val adapter: MyViewPagerAdapter by lazy { MyViewPagerAdapter(childFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val headBar = requireView().findViewById<HeaderBar>(R.id.mHeadBar)
        val mRight = headBar.rightView
        // Uses a plain setOnClickListener, unlike the onClick helper used for the other buttons.
        mRight.setOnClickListener{
            val intent = Intent()
            intent.setClass(context, ChatActivity::class.java)
            startActivity(intent)
        }

        val mAboutBtn = requireView().findViewById<ConstraintLayout>(R.id.mAboutBtn)
        mAboutBtn.onClick {
            // The controller is looked up from the view passed to onViewCreated, so navigation
            // goes through the graph that hosts this fragment.
            Navigation.findNavController(view).navigate(R.id.action_main_frag_to_aboutFragment)

        }
        val mDeviceBtn = requireView().findViewById<ConstraintLayout>(R.id.mDeviceBtn)
        mDeviceBtn.onClick {
            Navigation.findNavController(view).navigate(R.id.action_main_frag_to_deviceFragment)
        }
        val textAppVersion = requireView().findViewById<TextView>(R.id.textAppVersion)
        // Filled once when the view is created and not updated afterwards.
        textAppVersion.text = DeviceInfo.getAppVersion(context)


        // Read once per view creation. Values 3, 2 and 1 each make the panel visible with their
        // own text, while 0 hides it.
        val userType: Int = UserManager.getInstance().userType
        if (userType == 3) {
            val mVip = requireView().findViewById<ConstraintLayout>(R.id.mVip)
            mVip.visibility = View.VISIBLE
            val textVip = requireView().findViewById<TextView>(R.id.textVip)
            textVip.text = "1、可以恢复微信的聊天记录、视频、图片、文件和通讯录等;"
        } else if (userType == 2) {
            val mVip = requireView().findViewById<ConstraintLayout>(R.id.mVip)
            mVip.visibility = View.VISIBLE
            val textVip = requireView().findViewById<TextView>(R.id.textVip)
            textVip.text = "2、可以恢复微信聊天记录;"
        } else if (userType == 1) {
            val mVip = requireView().findViewById<ConstraintLayout>(R.id.mVip)
            mVip.visibility = View.VISIBLE
            val textVip = requireView().findViewById<TextView>(R.id.textVip)
            textVip.text = "3、可以恢复微信视频、图片、文件和通讯录;"
        } else if (userType == 0) {
            val mVip = requireView().findViewById<ConstraintLayout>(R.id.mVip)
            // INVISIBLE rather than GONE, so the panel still takes up its space in the layout.
            mVip.visibility = View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        private var ARG_PARAM1 = "param1"

        @JvmStatic
        private var ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: String, param2: String): MyFragment {
            return MyFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
        }
    }
}
