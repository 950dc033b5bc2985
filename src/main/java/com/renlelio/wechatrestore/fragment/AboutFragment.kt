/*
 * Shows a static about screen: the fragment inflates R.layout.fragment_about and attaches no
 * behaviour to it in onViewCreated. It reads two optional string arguments in onCreate, and builds
 * a view-pager adapter on the child fragment manager lazily, only on first access.
 */
package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.adapter.MyViewPagerAdapter

class AboutFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments may be absent, and then the let block leaves both params null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val adapter: MyViewPagerAdapter by lazy {
        MyViewPagerAdapter(childFragmentManager)
    }

    companion object {
        private var ARG_PARAM1 = "param1"//如果父类是private的话，子类无法访问到
        private var ARG_PARAM2 = "param2"

    }
}
