package com.renlelio.wechatrestore.fragment

import a.a.b.a_2
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.renlelio.wechatrestore.BaseApplication
import com.umeng.analytics.MobclickAgent

abstract class BaseFragment : Fragment() {

    private var context: Context? = null
    private val lifecycleHelper = a_2()


    fun getLifecycleHelper() = lifecycleHelper

    /**
     * Never returns null. It falls back to the application instance before attach, or when no
     * activity was available at attach.
     */
    override fun getContext(): Context {
        return context ?: BaseApplication.getInstance()
    }


    override fun onAttach(mContext: Context) {
        super.onAttach(mContext)
        if (activity != null) {
            context = activity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {

        super.onDestroy()

        // Runs only after super.onDestroy has completed.
        lifecycleHelper.c()
    }

    override fun onResume() {
        super.onResume()
        // The page name is always BaseFragment's simple name, so every subclass is reported as the
        // same page.
        MobclickAgent.onPageStart(BaseFragment::class.java.simpleName)
        MobclickAgent.onResume(context)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(BaseFragment::class.java.simpleName)

        MobclickAgent.onPause(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
