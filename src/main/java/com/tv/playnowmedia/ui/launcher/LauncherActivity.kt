/*
 * Counts app launches in stored preferences and sets the shared package name, then after a 200 ms
 * delay hands off to a splash screen, choosing the call by whether the device is a TV.
 */
package com.tv.playnowmedia.ui.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.tv.playnowmedia.common.utils.AppBrightPreferences
import com.tv.playnowmedia.common.utils.Global
import com.welvinia.channelapp.LaunchActivity
import com.welvinia.channelapp.Util

class LauncherActivity : AppCompatActivity() {
    companion object {
        /**
         * Starts this screen and finishes the caller, so the caller leaves the back stack.
         */
        fun launchActivity(activity: Activity) {
            ActivityCompat.startActivity(activity, Intent(activity, LauncherActivity::class.java), null)
            activity.finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefApp = AppBrightPreferences.from(this)
        // A missing preferences object or count starts from 0, so the first launch stores 1;
        // without preferences nothing is saved.
        var appOpenCount=prefApp?.appOpenCount?:0
        appOpenCount++;
        prefApp?.setAppOpenCount(appOpenCount)
        Global.appPackage = "com.welvinia.channelapp"
        // Short delay before routing to the TV or mobile splash screen
        Handler(Looper.getMainLooper()).postDelayed({
            // TV devices pass only the activity; other devices also pass a fixed string.
            if(Util.isTV(this@LauncherActivity)){

                LaunchActivity.launchActivity(this@LauncherActivity)
            }else{

                LaunchActivity.launchActivity(this@LauncherActivity, "2.2.9")
            }

        },200)
    }
}
