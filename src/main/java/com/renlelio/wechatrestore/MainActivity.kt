package com.renlelio.wechatrestore

import android.Manifest
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.renlelio.wechatrestore.b.UserManager

/**
 * Launcher: hosts the navigation graph (start destination main_frag), asks for the phone and
 * storage permissions and loads or registers the user.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1001
            )
            val host = NavHostFragment.create(R.xml.nav_graph)
            supportFragmentManager.beginTransaction()
                .replace(R.id.mNavHost, host)
                .setPrimaryNavigationFragment(host)
                .commit()
            // UserManager's handler binds to this (main) thread.
            UserManager.getInstance().initUser()
        }
    }
}
