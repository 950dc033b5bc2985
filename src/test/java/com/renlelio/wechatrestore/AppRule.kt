package com.renlelio.wechatrestore

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import com.renlelio.wechatrestore.b.UserManager
import example.StubServer
import org.junit.rules.TemporaryFolder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.BindException

/** What every app test shares: a temporary folder, a new process's user and accounts, the servers' stand-in, the launch. */
class AppRule : TemporaryFolder() {
    lateinit var server: StubServer

    override fun before() {
        super.before()
        ReflectionHelpers.setStaticField(UserManager::class.java, "instance", null)
        BaseApplication.dbReaders.values.forEach { it.close() }
        BaseApplication.dbReaders.clear()
        server = startServer()
    }

    override fun after() {
        server.stop()
        super.after()
    }

    /** Waits while another run on this machine holds the servers' port. */
    private fun startServer(): StubServer {
        val end = System.currentTimeMillis() + 300000
        while (true) {
            try {
                return StubServer.start()
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** Restarts the servers' stand-in answering from the stubs folder. */
    fun serveFrom(stubs: File) {
        server.stop()
        val stubDir = System.getProperty("stub.dir")
        System.setProperty("stub.dir", stubs.path)
        try {
            server = startServer()
        } finally {
            System.setProperty("stub.dir", stubDir)
        }
    }

    /** The ROM and external storage (null: Robolectric's own), then the launcher; waits for the user id. */
    @JvmOverloads
    fun launch(rom: String = "miui", sdcard: File? = null): Activity {
        AppDriver.device(sdcard?.path, rom)
        return AppDriver.launch().also { waitFor { UserManager.getInstance().userId != 0 } }
    }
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
