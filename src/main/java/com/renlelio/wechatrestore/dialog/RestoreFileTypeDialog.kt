/*
 * Offers four document types in a modal dialog. Picking one dismisses the dialog and navigates to
 * the restore-file destination with "param1" set to word, excel, ppt or pdf. The close view only
 * dismisses. Back, outside touches and cancelling are disabled, so a choice or the close view is
 * the only exit. Width is set to 77% of the display in onStart, once the window exists.
 */
package com.renlelio.wechatrestore.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.onClick

class RestoreFileTypeDialog : DialogFragment() {

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.mClose).onClick { dismiss() }
        view.findViewById<ConstraintLayout>(R.id.mItem1).onClick {
            dismiss()
            // dismiss runs first, then the navigation action carries the chosen type in "param1"
            // for the destination to read.
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreFileFragment, Bundle().apply{
                putString("param1", "word")
            })
        }
        view.findViewById<ConstraintLayout>(R.id.mItem2).onClick {
            dismiss()
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreFileFragment, Bundle().apply{
                putString("param1", "excel")
            })
        }
        view.findViewById<ConstraintLayout>(R.id.mItem3).onClick {
            dismiss()
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreFileFragment, Bundle().apply{
                putString("param1", "ppt")
            })
        }
        view.findViewById<ConstraintLayout>(R.id.mItem4).onClick {
            dismiss()
            NavHostFragment.findNavController(this).navigate(R.id.action_main_frag_to_restoreFileFragment, Bundle().apply{
                putString("param1", "pdf")
            })
        }
        // With back consumed by RestoreBackKeyListener and cancelling off, only mClose or an item
        // closes the dialog.
        dialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setOnKeyListener(RestoreBackKeyListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requestWindowFeature must run before the window's content is set, so it is called here
        // before the layout is inflated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.layout_restore_file_type, container)
    }

    override fun onStart() {
        super.onStart()
        dialog.apply {
            val dm = DisplayMetrics()
            window.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                activity!!.windowManager.defaultDisplay.getMetrics(dm)
                attributes = attributes.apply {
                    // For example, a 1080 px wide display gives 831 px, truncated by toInt.
                    width = (dm.widthPixels * 0.77).toInt()
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    fun showDialog(manager: FragmentManager) {
        this.show(manager, "MyDialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments, because each item supplies its own navigation bundle.
         */
        fun create(): RestoreFileTypeDialog = RestoreFileTypeDialog()
    }
}
