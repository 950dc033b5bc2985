package com.renlelio.wechatrestore.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.renlelio.wechatrestore.BaseApplication
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.utils.RomUtils
import com.renlelio.wechatrestore.utils.onClick

class BackupIntroduceFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Kept so that onResume can close the dialog after the user installs the required version and
     * returns.
     */
    private var backupAppDialog: BackupAppDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_backup_introduce, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val mBackup = view.findViewById<Button>(R.id.mBackup)
        mBackup.onClick {
            if (RomUtils.isEmui()) {
                if (!isPackageWithVersion(BaseApplication.context, "com.huawei.KoBackup")) {
                    backupAppDialog = BackupAppDialogFragment.newInstance("", "")
                    backupAppDialog?.show(fragmentManager, "huawei")
                } else {
                    val name =
                        ComponentName(
                            "com.huawei.KoBackup",
                            "com.huawei.KoBackup.InitializeActivity"
                        )
                    val mIntent = Intent()
                    // NEW_TASK lets the target app start in its own task.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.component = name
                    startActivity(mIntent)
                }
            } else if (RomUtils.isMiui()) {
                val mIntent = Intent()
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mIntent.component =
                    ComponentName(
                        "com.miui.backup",
                        "com.miui.backup.BackupActivity"
                    )
                startActivity(mIntent)
            } else if (RomUtils.isOppo()) {
                val mIntent = Intent()
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Prefers the com.coloros package when it is installed, and otherwise uses the
                // com.oppo component.
                mIntent.component = if (isPackageInstalled(
                        context,
                        "com.coloros.backuprestore"
                    )
                ) {
                    ComponentName(
                        "com.coloros.backuprestore",
                        "com.coloros.backuprestore.BootActivity"
                    )
                } else {
                    ComponentName(
                        "com.oppo.backuprestore",
                        "com.oppo.backuprestore.BootActivity"
                    )
                }
                startActivity(mIntent)
            } else if (RomUtils.isFlyme()) {
                // This branch sets the BACKUP_RESTORE action as well as the explicit component,
                // unlike the other branches, which use an action-less Intent.
                val mIntent = Intent("android.intent.action.BACKUP_RESTORE")
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mIntent.component =
                    ComponentName(
                        "com.meizu.backup",
                        "com.meizu.backup.mvp.main.MainBackActivity"
                    )
                startActivity(mIntent)
            }
        }
    }

    /**
     * Linear scan of all installed packages that returns true on the first name match and false if
     * none match.
     */
    private fun isPackageInstalled(context: Context, pgName: String): Boolean {
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(0)
        for (i in packages.indices) {
            val pi = packages[i]
            if (pi.packageName == pgName) {
                return true
            }
        }

        return false
    }

    // True only when the package is installed in version 8.0.0.304
    private fun isPackageWithVersion(context: Context, pgName: String): Boolean {
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(0)
        for (i in packages.indices) {
            val pi = packages[i]

            if (pi.packageName == pgName && pi.versionName == "8.0.0.304") {
                return true
            }
        }

        return false

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and dismisses the dialog once it has been created and the required
        // version is now installed. The reference is kept afterwards, so later resumes call
        // dismiss again while that version stays present.
        if (backupAppDialog != null && isPackageWithVersion(
                BaseApplication.context,
                "com.huawei.KoBackup"
            )
        ) {
            backupAppDialog!!.dismiss()
        }
    }

    companion object {
        private var ARG_PARAM1 = "param1"
        private var ARG_PARAM2 = "param2"
    }
}
