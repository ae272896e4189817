package com.talrovan.Intelsys

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.views.LoginActivity
import com.talrovan.Intelsys.views.SplashActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host: Robolectric boots App from the manifest, the launcher activity runs and each screen
 * it opens is followed until none opens any more; the screen reached is printed and saved as target/screen-*.png.
 * In the test run this opens the app without a session against the in-process local server, which must end on the
 * login screen. README: `-Dapp.start=true` runs it against the server it started, `-Dapp.user`/`-Dapp.password`
 * then log in through the login form, and `-Drobolectric.graphicsMode=NATIVE` draws the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun openingTheAppWithoutASessionShowsTheLoginScreen() {
        val external = System.getProperty("app.start") != null
        if (external) {
            System.setProperty("javax.net.ssl.trustStore", "target/tls/truststore.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        } else {
            LocalServer.server
            HttpApi.clearCookies()
            prefs.lastUsername = null
            prefs.lastPassword = null
        }
        var screen = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val user = System.getProperty("app.user")
        if (user != null && screen is LoginActivity) {
            screen.findViewById<EditText>(R.id.login_username).setText(user)
            screen.findViewById<EditText>(R.id.login_password).setText(System.getProperty("app.password", ""))
            screen.findViewById<android.view.View>(R.id.login_action).performClick()
            screen = follow(screen)
        }
        println("screen reached: ${screen.javaClass.simpleName}")
        screenshot(screen)
        if (!external) assertTrue(screen is LoginActivity)
    }

    /** Runs the main looper and starts each activity that [first] (or the next one) starts, until 3 s pass quietly. */
    private fun follow(first: Activity): Activity {
        var current = first
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(current).nextStartedActivity
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                current = Robolectric.buildActivity(type, next).setup().get()
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(50)
        }
        return current
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
