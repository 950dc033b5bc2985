/*
 * Common parent for the app's fragments. It keeps the host activity as the context, falling back
 * to the application instance when none is attached. It reports page start and end, plus resume
 * and pause, to MobclickAgent, and clears a shared CompositeDisposable when the fragment is
 * destroyed.
 */
package com.renlelio.wechatrestore.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.renlelio.wechatrestore.BaseApplication
import com.umeng.analytics.MobclickAgent
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {

    private var context: Context? = null
    val lifecycleHelper = CompositeDisposable()



    /**
     * Non-null override: before onAttach, or when there is no activity, it returns
     * BaseApplication.getInstance().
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

        // clear() disposes every added subscription but keeps the container usable, unlike
        // dispose().
        lifecycleHelper.clear()
    }

    override fun onResume() {
        super.onResume()
        // Every subclass reports the same page name, BaseFragment, because the class literal is
        // fixed here.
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

    open fun findCachedView(id: Int): View? = view?.findViewById(id)

    open fun clearViewCache() {
    }

}
