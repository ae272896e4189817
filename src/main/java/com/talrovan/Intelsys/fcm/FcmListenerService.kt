/*
 * Handles Firebase Cloud Messaging callbacks. A new token is sent to the API server with the
 * stored UUID, and the app then subscribes to its topics. Incoming data messages are dispatched by
 * their "type" field. Fence messages are parsed into a FenceFcmMessage, and only those with action
 * ACTION_LEFT reach Notifications. The token upload runs on the RxJava io scheduler, with its
 * subscription kept in a CompositeDisposable.
 */
package com.talrovan.Intelsys.fcm

import android.annotation.SuppressLint
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.prefs
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Date

class FcmListenerService : FirebaseMessagingService() {

    private val disposables = CompositeDisposable()

    /**
     * Persist an FCM token
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token received")
        // Upload and topic subscription are independent, so a failed upload does not stop the
        // subscription below.
        sendRegistrationToServer(token)
        subscribeTopics()
    }

    /**
     * Handle an incoming FCM message. This may be a alert notification or
     * a message sent from the API server.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "FCM FROM:" + message.from + " DATA:" + message.data)

        // Determine if this is a topic message or an API message.
        if (message.from != null && message.from?.startsWith("/topics/") == true) {
            // FIXME: topic messages are not handled yet.
            Log.w(TAG, "fixme: topic message received!")
        }

        // Handle FCM Message
        when (message.data["type"]) {
            "fence" -> {
                // this is a fence-enter or fence-leave message
                val data = message.data
                // If parsing fails, the result is null and nothing is shown.
                val fenceMessage = getFenceMessage(data)
                fenceMessage?.let {
                    // Only ACTION_LEFT produces a notification; ACTION_ENTERED or any other value
                    // maps to null and is dropped.
                    val notifyFenceMessage = if (it.action == ACTION_LEFT) {
                        // user left fence
                        it
                    } else null
                    notifyFenceMessage?.let {
                        Notifications.sendFenceNotification(this, it)
                    }
                }
            }

            else -> {
                // Topic messages without a known type also end here, since the topic check above
                // only logs.
                Log.e(TAG, "did not recognize GCM message type: " + message.data)
            }
        }

    }

    private fun getFenceMessage(data: Map<String, String>): FenceFcmMessage? {
        return safeLet(data["fence_id"], data["alert_id"], data["title"],
                data["action"], data["time"]) { fenceId: String, alertId: String, title: String,
                                                action: String, time: String ->
            try {
                // A non-numeric field throws NumberFormatException, which is caught below, so one
                // bad message yields null instead of crashing the service.
                val fenceIdInt = Integer.parseInt(fenceId)
                val alertIdInt = Integer.parseInt(alertId)
                val actionInt = Integer.parseInt(action)
                // Epoch seconds become milliseconds, for example "1500000000" becomes
                // 1500000000000. The multiplication is done on a Long, so it does not overflow an
                // Int.
                val timeInMillis = time.toLong() * 1000 // epoch -> milli-s
                val date = Date(timeInMillis)
                FenceFcmMessage(fenceIdInt, alertIdInt, title, actionInt, date)
            } catch (e: Exception) {
                Log.e(TAG, "error generatging fence notif", e)
                null
            }
        }
    }

    /**
     * Persist registration to third-party servers
     */
    @SuppressLint("CheckResult")
    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "Background sending FCM token to server. UUID:" + prefs.uuid)

        // prefs.fcmTokenSent becomes true only when the response status is true; both failure
        // paths only log.
        HttpApi.fcmService
                .storeToken(token, prefs.uuid)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.status) {
                        prefs.fcmTokenSent = true
                        Log.d(TAG, "Success: Background FCM store")
                    } else {
                        Log.e(TAG, "Failure: Background FCM token store [1]")
                    }
                }, { error ->
                    Log.e(TAG, "Failure: Background FCM token store [2]", error)
                }).addTo(disposables)
    }

    private fun subscribeTopics() {
        for (topic in TOPICS) {
            // Every topic in TOPICS is subscribed again on each token refresh.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }
    }

    companion object {
        internal val TAG = FcmListenerService::class.java.simpleName
        private const val DEFAULT_NOTIFICATION_ID = 1

        // Set of FCM topics to subscribe to
        private val TOPICS = arrayOf("global")
    }
}
