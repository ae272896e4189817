/*
 * Robolectric tests of FcmListenerService against the local server, logged in as the default user
 * before each test. One test sends a fence message for a real lock-fence alert and checks the
 * notification and the overview screen its intent opens. Another checks that several message
 * kinds, and notifications switched off, give no notification. The third checks that a new token
 * reaches the server.
 */
package com.talrovan.Intelsys.fcm

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.talrovan.Intelsys.LocalServer
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.models.alerts.AlertsRepository
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.online.poll
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.main.OverviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmListenerServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val service by lazy { Robolectric.buildService(FcmListenerService::class.java).create().get() }

    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a fence push with action "0" and a numeric time by default; tests override one field
     * to make a message that must be ignored.
     */
    private fun fence(alertId: String, action: String = "0", time: String = "1700000000") = RemoteMessage(mapOf(
        "type" to "fence", "fence_id" to "101", "alert_id" to alertId, "title" to "Lock", "action" to action, "time" to time))

    @Before
    fun login() = LocalServer.login()

    @Test
    fun aLeftMessageShowsANotificationThatOpensTheOverviewOnTheAlertsCar() {
        // a lock fence round Van 3 as the lock fence screen makes it: its alert names that one car
        val vanId = 170294
        // The fence is created on the shared local server, so the finally block below removes it
        // even if an assertion fails, keeping it out of later tests.
        assertTrue(AlertsRepository.createLockFence(vanId, 150).blockingGet())
        try {
            // single() also checks that exactly one lock fence exists for that car.
            val alertId = AlertsRepository.getExistingLockFencesForCar("5-KTR-92").blockingGet().single().alertId
            service.onMessageReceived(fence("$alertId"))

            val n = notifications().single()
            assertEquals(context.getString(R.string.config_default_notification_channel_id), n.channelId)
            assertEquals(R.drawable.ic_notif_alert, n.smallIcon.resId)
            val intent = shadowOf(n.contentIntent).savedIntent
            assertEquals(OverviewActivity::class.java.name, intent.component?.className)

            // The cars are refreshed into the database first, so the van's name is there to
            // compare with the title.
            assertTrue(CarsRepository.refreshCars().blockingGet())
            val van = db.carDao().load(vanId).blockingFirst()
            val overview = Robolectric.buildActivity(OverviewActivity::class.java, intent).setup()
            poll { overview.get().title.takeIf { it == van.humanName } }
            assertEquals(vanId, overview.get().viewModel.selectedCar.value)
            overview.pause().stop().destroy()
        } finally {
            AlertsRepository.removeLockFence(vanId).blockingGet()
        }
    }

    @Test
    fun enteredOrMalformedMessagesAndSwitchedOffNotificationsShowNone() {
        service.onMessageReceived(fence("501", action = "1"))
        // This message has no fence_id, title or time.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "fence", "alert_id" to "501", "action" to "0")))
        service.onMessageReceived(fence("501", time = "yesterday"))
        // Restored in the finally block, so the switch-off does not outlast this test even if the
        // call throws.
        prefs.isNotificationsEnabled = false
        try {
            service.onMessageReceived(fence("501"))
        } finally {
            prefs.isNotificationsEnabled = true
        }
        assertEquals(0, notifications().size)
    }

    @Test
    fun aNewTokenIsSentToTheServer() {
        // Cleared first, so the flag reading true afterwards shows that the service set it.
        prefs.fcmTokenSent = false
        service.onNewToken("token-1")
        poll { (LocalServer.server.pushToken("demo") == "token-1" && prefs.fcmTokenSent).takeIf { it } }
    }
}
