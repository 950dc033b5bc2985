package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.e.CensusReporter
import com.renlelio.wechatrestore.dialog.TipsDialog

/**
 * Holds the fragment so the dialog's pay button navigates from it.
 */
class PayTipsListener(private val fragment: BusinessCardFragment) : TipsDialog.OnClickListener {
    override fun onLeftClick(dialog: Dialog) {
        dialog.dismiss()
    }

    /**
     * Same route, "3" argument and census record as the order button. The dialog is dismissed
     * first, so it doesn't show again over the card when the user comes back from paying.
     */
    override fun onRightClick(dialog: Dialog) {
        dialog.dismiss()
        fragment.apply {
            (NavHostFragment.findNavController(this)).navigate(
                R.id.action_main_frag_to_payFragment,
                Bundle().apply {
                    putString("param1", "3")
                }
            )
            CensusReporter.recordCensus(CensusReporter.pageType, "payFragment", "fragment_business_card")
        }
    }
}
