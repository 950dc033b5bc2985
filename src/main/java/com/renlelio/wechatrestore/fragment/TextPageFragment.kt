package com.renlelio.wechatrestore.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlelio.wechatrestore.R
import kotlinx.android.synthetic.main.fragment_text_page.*

/**
 * A text page: the membership agreement (netSign, no arguments) or the common questions
 * (questionFragment, opened with param1 "show").
 */
class TextPageFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (arguments?.getString("param1") == null) {
            mHeadBar.titleView.setText(R.string.shell_agreement_title)
            mTextTv.setText(R.string.shell_agreement_text)
        } else {
            mHeadBar.titleView.setText(R.string.shell_question_title)
            mTextTv.setText(R.string.shell_question_text)
        }
    }
}
