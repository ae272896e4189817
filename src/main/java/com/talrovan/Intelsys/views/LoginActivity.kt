/*
 * Drives the login screen from LoginViewModel streams. The form is visible only while no login is
 * running and the user is not logged in. A throttled button click hides the keyboard and passes
 * the typed username and password to the view model. A true logged-in value opens the overview
 * screen and finishes this one. An expired-password flag shows or dismisses an indefinite
 * snackbar. Every subscription is added to disposables, and the view model is obtained before any
 * setup step reads its streams.
 */
package com.talrovan.Intelsys.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.hideKeyboard
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.viewmodels.LoginViewModel
import com.talrovan.Intelsys.views.main.OverviewActivity
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

class LoginActivity : UserMessagesActivity() {

	private lateinit var viewModel: LoginViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// ViewModelProviders returns the same view model instance across configuration changes, so
		// a login in progress survives a rotation.
		viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

		setContentView(R.layout.activity_login)

		setupUserMessages()

		val loadingIndicator = findViewById<ProgressBar>(R.id.login_loading)
		setupLoadingIndicator(loadingIndicator, viewModel.isLoading())

		val baseLayout = findViewById<CoordinatorLayout>(R.id.login_container)
		setupHttpIssuesIndicator(baseLayout)
		setupPasswordIssueIndicator()

		initForm()

		// once logged in, open the overview and close the login screen
		viewModel.isLoggedIn()
			.filter { it }
			.observeOn(AndroidSchedulers.mainThread())
			.safeSubscribe {
				this.startActivity(Intent(this, OverviewActivity::class.java).apply {
					// SINGLE_TOP with CLEAR_TOP reuses an overview instance already on the back
					// stack and drops the activities above it. finish() then removes the login
					// screen, so pressing back does not return to it.
					flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
				})
				finish()
			}.addTo(disposables)
	}

	private fun initForm() {
		// The field is filled only when a username was stored; when it is null, the field stays
		// empty.
		prefs.lastUsername?.also { username ->
			findViewById<TextInputEditText>(R.id.login_username).setText(username)
		}

		// startWith(false) gives combineLatest a logged-in value before any login happens, so
		// visibility is settled on the first isLoading emission. For example, loading=false and
		// loggedIn=false shows the form, while loading=true hides it.
		Observables.combineLatest(
		    viewModel.isLoading(),
            viewModel.isLoggedIn().startWith(false)
        ) { isLoading: Boolean, isLoggedIn: Boolean ->
            when {
                isLoading -> false
                isLoggedIn -> false
                else -> true
            }
        }.observeOn(AndroidSchedulers.mainThread())
		.safeSubscribe {
			// INVISIBLE keeps the form's layout space, so the screen does not shift while it is
			// hidden.
			if (it) findViewById<LinearLayout>(R.id.login_form).visibility = View.VISIBLE
			else findViewById<LinearLayout>(R.id.login_form).visibility = View.INVISIBLE
		}.addTo(disposables)

		// throttleFirst ignores clicks within 500 ms of an accepted one, so a double tap sends a
		// single login request.
		RxView.clicks(findViewById<Button>(R.id.login_action))
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .safeSubscribe {
			hideKeyboard()
			viewModel.login(
				findViewById<TextInputEditText>(R.id.login_username).text.toString(),
				findViewById<TextInputEditText>(R.id.login_password).text.toString()
			)
		}.addTo(disposables)
	}

	private fun setupPasswordIssueIndicator() {
		// Keeps the most recently created snackbar across emissions so that a later false value
		// can dismiss it.
		var infoMessage: Snackbar? = null
		viewModel.isPasswordExpired()
			.observeOn(AndroidSchedulers.mainThread())
			.safeSubscribe {
				if (it) {
					infoMessage = Snackbar.make(
						findViewById(R.id.login_container),
						getString(R.string.login_password_expired),
						Snackbar.LENGTH_INDEFINITE
					)
					infoMessage?.show()
				} else {
					infoMessage?.dismiss()
				}

			}.addTo(disposables)
	}

}
