package com.renlelio.wechatrestore.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.BrandChecker
import kotlinx.android.synthetic.main.fragment_device.*

/**
 * This phone: brand, model, Android version and whether the app supports its backups.
 */
class DeviceFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mBrandTv.text = Build.BRAND
        mModelTv.text = Build.MODEL
        mVersionTv.text = Build.VERSION.RELEASE
        mListedTv.text = if (BrandChecker.isListedBrand()) "已适配" else "尚未适配"
    }
}
