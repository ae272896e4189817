/*
 * Base activity that reacts to HttpApi invalid-session signals by waiting for the next
 * reauthentication result, then either notifies the subclass, sends the user to LoginActivity or
 * only logs. It also inflates and handles a shared options menu with logout, settings, support and
 * privacy policy items. Logout clears stored credentials and cookies, then ClientConfig's cache,
 * and opens the login screen. Firebase instance ID reset and repository clearing run on a separate
 * thread alongside this.
 */
package com.talrovan.Intelsys.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.models.fences.FencesRepository
import com.talrovan.Intelsys.models.places.PlacesRepository
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.settings.SettingsActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread

abstract class AuthenticatedActivity : UserMessagesActivity() {
    companion object {
        val TAG: String = AuthenticatedActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each signal is handled on the computation scheduler and mapped to one reauth result.
        // take(1) with singleOrError uses only the next result from reauthSingleton, and fails if
        // that stream completes without emitting. Results are then moved to the main thread, so
        // navigation and the subclass hook run on the UI thread.
        HttpApi.isInvalidSession
                .subscribeOn(Schedulers.computation())
                .flatMapSingle {
                    Log.d(TAG, "act received invalid sess sygnal. subscribing to reauth")
                    HttpApi.reauthSingleton
                            .take(1)
                            .singleOrError()
                            .observeOn(AndroidSchedulers.mainThread())
                }
                .safeSubscribe {
                    // Only bad credentials force a return to login. Any other failure is just
                    // logged, so the user stays on the current screen, and other enum values are
                    // ignored.
                    when(it) {
                        HttpApi.ReauthResult.OK -> onInvalidSessionRenewed()
                        HttpApi.ReauthResult.FAILED_BAD_CREDS -> navigateToLogin()
                        HttpApi.ReauthResult.FAILED -> Log.e(TAG, "failed to reauht but not redirecting because bad creds were not the reason")
                        else -> {}
                    }

                }.addTo(disposables)
    }

    /**
     * Subclasses can override this to react once a session has been renewed. The default only
     * logs.
     */
    open fun onInvalidSessionRenewed() {
        Log.d(TAG, "act session renewed")
    }

    /**
     * Clearing the saved username and password and resetting fcmTokenSent leaves no stored login
     * for the next session.
     */
    private fun logout() {
        prefs.lastPassword = null
        prefs.lastUsername = null
        prefs.fcmTokenSent = false

        HttpApi.clearCookies()

        // deleteInstanceId blocks, so it runs off the main thread together with repository
        // clearing. navigateToLogin below does not wait for this thread to finish.
        thread {
            FirebaseInstanceId.getInstance().deleteInstanceId()
            // Asking for instanceId after deletion makes Firebase issue a new one. The listener is
            // scoped to this activity, which finishes right after, and the token is only logged.
            FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(this,  OnSuccessListener { instanceIdResult ->
                        val newToken = instanceIdResult.token
                        Log.d("manual newToken", newToken)
                    })
            CarsRepository.clearData()
            PlacesRepository.clearData()
            FencesRepository.clearData()
        }

        ClientConfig.clearCache()

        navigateToLogin()
    }

    private fun navigateToLogin() {
        Log.d(TAG, "navigating to loginOld")
        val intent = Intent(applicationContext, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back cannot
        // return to authenticated screens. finish() also ends this one.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_authenticated, menu)

        // When a last username is stored, the logout title includes it. Otherwise the title from
        // the menu resource stays.
        menu.findItem(R.id.authenticated_menu_action_logout)?.let { logoutItem ->
            prefs.lastUsername?.let { lastUsername: String ->
                logoutItem.title = getString(R.string.action_logout_x, lastUsername)
            }
        }

        // The support item is both shown and enabled only when the support info for this flavor is
        // enabled.
        menu.findItem(R.id.authenticated_menu_action_support)?.let { supportItem ->
            val supportInfo = SupportActivity.getFlavorSupportInfo("denotter")
            if (supportInfo.enabled) {
                supportItem.isVisible = true
                supportItem.isEnabled = true
            } else {
                supportItem.isVisible = false
                supportItem.isEnabled = false
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.authenticated_menu_action_logout -> {
                logout()
                true
            }
            R.id.authenticated_menu_action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.authenticated_menu_action_support -> {
                startActivity(Intent(this, SupportActivity::class.java))
                true
            }
            R.id.authenticated_menu_action_privacy_policy -> {
                // The URL arrives asynchronously, while the item returns true at once. A blank URL
                // reports an unknown error instead of opening a viewer. The subscription is kept
                // in disposables.
                ClientConfig.getPrivacyPolicyUrl().safeSubscribe {
                    if(it.isNotBlank()) {
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(it)
                        })
                    } else {
                        UserMessaging.sendError(R.string.common_error_unknown)
                    }
                }.addTo(disposables)
                true

            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
