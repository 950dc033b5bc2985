/*
 * Shows a feedback dialog with preset reasons to tick and a text box capped at 200 characters.
 * Submitting joins the checked reasons and the typed text, posts them on a background thread
 * through SuggestionPostTask, sets the "suggestion" flag in FlagStore and passes the dialog to the
 * OnDismissListener. Cancel does only that last step. No dismiss call is made here, so the
 * listener registered with setOnDismiss decides when the dialog closes.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.FlagStore
import com.renlelio.wechatrestore.utils.onClick
import kotlinx.android.synthetic.main.layout_suggestion.*

class SuggestionDialog : DialogFragment() {
    companion object {
        fun newInstance(): SuggestionDialog {
            return SuggestionDialog()
        }
    }

    // Called on both submit and cancel. Being lateinit, a tap before setOnDismiss throws
    // UninitializedPropertyAccessException.
    private lateinit var mOnDismiss: OnDismissListener

    interface OnDismissListener {
        fun onDismiss(dialog: Dialog)
    }

    fun setOnDismiss(onDismiss: OnDismissListener) {
        this.mOnDismiss = onDismiss
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_suggestion, container)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val items = listOf(
            "恢复效果不好",
            "恢复费用太贵",
            "其他原因"
        )
        // 设置列表里的条目可以多选
        mListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // The adapter holds the same strings in the same order as items, so a list position is
        // also an index into items when checkedItemPositions is read.
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice).apply {
            addAll(items)
        }
        mListView.adapter = adapter

        mSubmitTv.onClick {
            // Checked reasons are joined with no separator and the typed text is appended. For
            // example, checking the first and third reasons and typing abc gives those two labels
            // followed by abc.
            var result = ""
            val checkedItemPositions = mListView.checkedItemPositions
            items.forEachIndexed { index, s ->
                if (checkedItemPositions[index]) {
                    result += s
                }
            }

            result += editText.text.toString()

            if (result.isNotEmpty()) {
                postSuggestion(result)
                FlagStore.putFlag("suggestion", true)
                mOnDismiss.onDismiss(dialog)
            } else {
                Toast.makeText(context, "请选择或者填写返回内容", Toast.LENGTH_SHORT).show()
            }
        }

        mCancelTv.onClick {
            mOnDismiss.onDismiss(dialog)
        }

        editText.addTextChangedListener(object : TextWatcher {
            // Set by onTextChanged, which the framework calls before afterTextChanged, so it holds
            // the current text when afterTextChanged reads it.
            lateinit var wordNumbers: CharSequence
            private var selectionStart = 0
            private var selectionEnd = 0
            override fun afterTextChanged(s: Editable) {
                selectionStart = editText.selectionStart
                selectionEnd = editText.selectionEnd
                mShowTv.text = "${wordNumbers.length}/200"
                if (wordNumbers.length > 200) {
                    // Removes the range from one before the cursor to the selection end. For
                    // example, with 201 characters and the cursor at the end, index 200 is removed
                    // and 200 remain.
                    s.delete(selectionStart -1, selectionEnd)
                    val e = selectionEnd
                    editText.setText(s)
                    editText.setSelection(e)
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                wordNumbers = p0
            }
        })

        // Together with DismissKeyBlocker, these stop back, outside touches and cancel from
        // closing the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(DismissKeyBlocker)
    }

    private fun postSuggestion(suggest: String?) {
        Thread(SuggestionPostTask(suggest)).start()
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val metrics = DisplayMetrics()

        activity!!.windowManager.defaultDisplay.getMetrics(metrics)

        val params = window.attributes

        // The width is 77% of the screen width, truncated to whole pixels, so 1080 px gives 831.
        // The height follows the content.
        params.width = (metrics.widthPixels * 0.77).toInt()

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        window.attributes = params
    }

    fun showDialog(manager: FragmentManager) {
        show(manager, "MyDialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private object DismissKeyBlocker : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // Returning true consumes the back key. Every other key returns false and is handled
            // normally.
            return keyCode == KeyEvent.KEYCODE_BACK
        }
    }
}
