/*
 * Presents a full-screen dialog that steers the user to either uninstall or download a vendor
 * backup app, depending on which version is installed. onViewCreated wires the header back button,
 * the uninstall text and the download text. onResume then scans the installed packages on every
 * resume, enables one of the two actions and swaps their backgrounds to show which one is live.
 * The download path first shows an InstallTipDialogFragment and opens the browser only after its
 * confirm callback. Analytics timing is paired in onResume and onPause.
 */
package com.renlelio.wechatrestore.fragment

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.dialog.InstallTipDialogFragment
import com.renlelio.wechatrestore.utils.onClick
import com.renlelio.wechatrestore.widgets.HeaderBar
import com.umeng.analytics.MobclickAgent

class BackupAppDialogFragment : DialogFragment() {

    private var param1: String? = null
    private var param2: String? = null

    companion object {
        private var ARG_PARAM1 = "param1"
        private var ARG_PARAM2 = "param2"

        /**
         * Factory that stores both strings in the arguments bundle, so they survive fragment
         * recreation where constructor parameters would be lost.
         */
        fun newInstance(param1: String, param2: String) =
            BackupAppDialogFragment().apply {
                val bundle = Bundle()
                bundle.putString(ARG_PARAM1, param1)
                bundle.putString(ARG_PARAM2, param2)
                arguments = bundle
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Must run in onCreate, before the dialog is built, for the full-screen style to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFull)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_backup_app, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<HeaderBar>(R.id.mHeadBar).leftView.onClick {

            dismiss()
        }
        val mUninstall = view.findViewById<TextView>(R.id.textView18)
        mUninstall.onClick {
            val uninstall_intent = Intent(Intent.ACTION_DELETE)
            // The package: URI names the app that the system uninstall screen acts on.
            uninstall_intent.data = Uri.parse("package:com.huawei.KoBackup")
            uninstall_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(uninstall_intent)
        }
        val mDownload = view.findViewById<TextView>(R.id.textView20)
        mDownload.onClick {
            val tipFragment = InstallTipDialogFragment.newInstance("", "")
            tipFragment.show(childFragmentManager, "tip")
            // show() only schedules the transaction, so setting the listener right after it still
            // comes before any user click.
            tipFragment.setOnClickListener(
                object : InstallTipDialogFragment.DialogClickListener {
                    override fun onClick(dialogFragment: Dialog) {
                        dialogFragment.dismiss()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            Uri.parse("https://downloads.example/Apkandroid/huawei_backup_V8.0.apk")
                        startActivity(intent)
                    }
                }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(context)
        val pm = context!!.packageManager
        var version = ""
        // Scans every installed package. version stays empty when the package is absent, and
        // otherwise takes its versionName, with the last match winning.
        val Packages = pm.getInstalledPackages(0)
        for (i in Packages.indices) {
            val pi = Packages[i]

            if (pi.packageName == "com.huawei.KoBackup") {
                version = pi.versionName
            }
        }
        if (version == "") {
            val mUninstall = view!!.findViewById<TextView>(R.id.textView18)
            mUninstall.setClickable(false)
            val mDownload = view!!.findViewById<TextView>(R.id.textView20)
            mDownload.setClickable(true)
            mUninstall.setBackground(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.shape_install_disable
                )
            )
            mDownload.setBackground(ContextCompat.getDrawable(context!!, R.drawable.shape_install))
        } else if (version == "8.0.0.304") {
        } else {
            val mUninstall = view!!.findViewById<TextView>(R.id.textView18)
            mUninstall.setClickable(true)
            val mDownload = view!!.findViewById<TextView>(R.id.textView20)
            mDownload.setClickable(false)
            mUninstall.setBackground(ContextCompat.getDrawable(context!!, R.drawable.shape_install))
            mDownload.setBackground(
                ContextCompat.getDrawable(
                    context!!,
                    R.drawable.shape_install_disable
                )
            )

        }

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(context)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        // Sets the window to MATCH_PARENT in both directions once the dialog exists, so the dialog
        // fills the screen.
        dialog!!.window!!.setLayout(width, height)


    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
