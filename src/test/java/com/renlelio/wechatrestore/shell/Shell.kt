package com.renlelio.wechatrestore.shell

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.screen
import com.renlelio.wechatrestore.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the shell tests share: shown texts, the pay screen, started activities. */
object Shell {
    fun text(key: String) = (AppDriver.find(key) as TextView?)?.text?.toString()

    /** Goes to the pay screen the way the restore screens do, and waits for its goods. */
    fun openPay(activity: Activity, param1: String) {
        NavHostFragment.findNavController(screen(activity))
                .navigate(R.id.action_main_frag_to_payFragment, Bundle().apply { putString("param1", param1) })
        waitFor { activity.findViewById<TextView>(R.id.textView5)?.text?.toString().let { it != null && it != "--" } }
    }

    /** Builds the activity the app started last. */
    fun started(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get().also { AppDriver.idle(300) }
    }
}
