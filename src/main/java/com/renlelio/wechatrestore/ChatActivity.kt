package com.renlelio.wechatrestore

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import com.renlelio.wechatrestore.dialog.SuggestionPostTask
import com.renlelio.wechatrestore.utils.onClick
import kotlinx.android.synthetic.main.activity_chat.*

/**
 * Customer service ("客服"): each sent message goes to the service through SuggestionPostTask and
 * is added to the list.
 */
class ChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // There is no navigation host here, so back closes the screen.
        mHeadBar.leftView.onClick { finish() }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        mMessageList.adapter = adapter
        mSendBtn.onClick {
            val text = mInputEt.text.toString().trim()
            if (text.isNotEmpty()) {
                Thread(SuggestionPostTask(text)).start()
                adapter.add(text)
                mInputEt.setText("")
            }
        }
    }
}
