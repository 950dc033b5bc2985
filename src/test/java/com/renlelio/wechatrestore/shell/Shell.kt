package com.renlelio.wechatrestore.shell

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.AppDriver
import com.renlelio.wechatrestore.R
import com.renlelio.wechatrestore.b.UserManager
import example.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.BindException

/** What the shell tests share: the servers' stand-in, a fresh start, the shown screen, waiting. */
object Shell {
    /** The servers' stand-in; waits while another run on this machine holds its port. */
    fun server(): StubServer {
        val end = System.currentTimeMillis() + 300000
        while (true) {
            try {
                return StubServer.start()
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(2000)
            }
        }
    }

    /** A new process's user (UserManager lives in a static field), the ROM, then the launcher; waits for the user id. */
    fun launch(rom: String = "miui"): Activity {
        ReflectionHelpers.setStaticField(UserManager::class.java, "instance", null)
        AppDriver.device(null, rom)
        return AppDriver.launch().also { waitFor { UserManager.getInstance().userId != 0 } }
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen:\n" + AppDriver.dump())
            AppDriver.idle(100)
        }
    }

    /** The destination the navigation host shows. */
    fun screen(activity: Activity): Fragment {
        val host = (activity as FragmentActivity).supportFragmentManager.primaryNavigationFragment!!
        return host.childFragmentManager.findFragmentById(host.id)!!
    }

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
