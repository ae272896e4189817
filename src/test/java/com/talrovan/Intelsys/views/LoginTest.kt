/*
 * Robolectric tests of LoginActivity against LocalServer, each starting with no cookies and no
 * stored credentials. A private poll runs the main looper until a value appears and gives null on
 * timeout, so a short poll can also show that no screen opened. The tests cover good credentials,
 * which open the overview and are stored, and wrong or expired passwords, which keep the login
 * screen. They also cover stored credentials logging in without a tap, and logout clearing the
 * credentials, the cars and the server session.
 */
package com.talrovan.Intelsys.views

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.main.OverviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun noSession() {
        // A bare read of the server object, without the login the other test classes do, so
        // whatever getting it sets up happens before the cookies are cleared.
        LocalServer.server
        HttpApi.clearCookies()
        prefs.lastUsername = null
        // Stored credentials make the login screen log in by itself, as the third test shows, so
        // they are cleared.
        prefs.lastPassword = null
    }

    /** Runs the main looper until [get] gives a value, or null after [seconds]. */
    private fun <T : Any> poll(seconds: Int = 10, get: () -> T?): T? {
        val end = System.currentTimeMillis() + seconds * 1000
        // Returns null after the deadline instead of failing, which assertNull uses to check that
        // nothing happened within a second.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /**
     * Builds a fresh login screen, fills both fields and taps login; the caller waits for the
     * result.
     */
    private fun submit(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_username).setText(user)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<View>(R.id.login_action).performClick()
        return activity
    }

    /**
     * Collects the text of every TextView under a view, depth first; an EditText's text is
     * included because it is a TextView.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun theServersCredentialsOpenTheOverviewAndAreStored() {
        val activity = submit("demo", "demo123")
        val next = poll { shadowOf(activity).nextStartedActivity }
        assertEquals(OverviewActivity::class.java.name, next?.component?.className)
        // The login screen must finish once the overview starts.
        assertTrue(activity.isFinishing)
        val loggedIn = activity.getString(R.string.login_logged_in)
        // Waits until the latest toast is this exact text, since other toasts may come first.
        assertEquals(loggedIn, poll { ShadowToast.getTextOfLatestToast()?.takeIf { it == loggedIn } })
        assertEquals("demo" to "demo123", prefs.lastUsername to prefs.lastPassword)
        // The session cookie from the login makes the server report this client as authenticated.
        assertEquals("AUTHENTICATED", HttpApi.loginService.checkLogin().blockingGet().loginStatus)
    }

    @Test
    fun aWrongOrExpiredPasswordKeepsTheLoginScreenWithItsMessage() {
        val wrong = submit("demo", "wrong")
        val message = wrong.getString(R.string.login_error_wrong_credentials)
        assertEquals(message, poll { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } })
        // One second without a new screen is taken as staying on the login screen.
        assertNull(poll(1) { shadowOf(wrong).nextStartedActivity })
        assertNull(prefs.lastPassword)

        // These credentials are expected to get the password-expired answer, which is shown as
        // text inside the container rather than as a toast.
        val expired = submit("oldpass", "oldpass1")
        val container = expired.findViewById<View>(R.id.login_container)
        val bar = expired.getString(R.string.login_password_expired)
        assertEquals(bar, poll { container.texts().firstOrNull { it == bar } })
        assertNull(poll(1) { shadowOf(expired).nextStartedActivity })
        assertNull(prefs.lastPassword)
    }

    @Test
    fun storedCredentialsArePrefilledAndLogInWithoutATap() {
        prefs.lastUsername = "demo"
        prefs.lastPassword = "demo123"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("demo", activity.findViewById<EditText>(R.id.login_username).text.toString())
        // No click: the stored credentials must start the login on their own.
        val next = poll { shadowOf(activity).nextStartedActivity }
        assertEquals(OverviewActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun logoutForgetsTheCredentialsAndSessionAndOpensTheLogin() {
        LocalServer.login()
        CarsRepository.refreshCars().blockingGet()
        val controller = Robolectric.buildActivity(OverviewActivity::class.java).setup()
        val activity = controller.get()
        // takeIf gives false, which is non-null, so the poll ends once the car load has finished
        // and the logout does not race it.
        poll { CarsRepository.isCarGetterExecuting.value?.takeIf { !it } }
        try {
            shadowOf(activity).clickMenuItem(R.id.authenticated_menu_action_logout)
            shadowOf(Looper.getMainLooper()).idle()
            val next: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next?.component?.className)
            // Both flags must be set so the new login screen replaces the task and the overview
            // cannot be returned to.
            val clear = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            assertEquals(clear, next!!.flags and clear)
            assertTrue(activity.isFinishing)
            assertNull(prefs.lastUsername)
            assertNull(prefs.lastPassword)
            // The car table must be emptied within the poll's 10 seconds.
            poll { db.carDao().loadAll().blockingFirst().takeIf { it.isEmpty() } } ?: fail("cars kept")
            controller.pause().stop().destroy()
            // The server session must be gone too, not only the local data.
            assertEquals("NOT_AUTHENTICATED", HttpApi.loginService.checkLogin().blockingGet().loginStatus)
        } finally {
            // Logs in again so that later tests keep a session.
            LocalServer.login()
        }
    }
}
