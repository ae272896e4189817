/*
 * Shows a settings row that reports whether any fence-lock alerts exist and lets the user remove
 * all of them with one button. Two boolean subjects record loading state: one for waiting on the
 * alert status and one for a removal in progress. These are combined with the alert stream to
 * choose which of a spinner, a "none" label and the remove button is visible. A tap takes a fresh
 * alert snapshot, removes every FENCE_LOCK alert at once, then reloads alerts. Each bind replaces
 * the earlier subscriptions, and removal from the screen disposes them.
 */
package com.talrovan.Intelsys.views.settings

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.alerts.AlertType
import com.talrovan.Intelsys.models.alerts.AlertsRepository
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

class LockFencesPreference : Preference {
    /**
     * Holds the subscriptions of the currently bound view only; it is cleared on each bind and
     * disposed once in onPrepareForRemoval.
     */
    private val disposables = CompositeDisposable()



    /**
     * Starts true so the spinner shows until the first alert list arrives; a finished removal sets
     * it true again until the next list.
     */
    private val isWaitingForCurrentStatus = BehaviorSubject.createDefault(true)
    /**
     * True from a tap until that tap's removals complete or fail.
     */
    private val isRemoveExecuting = BehaviorSubject.createDefault(false)


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )




    override fun onBindView(view: View) {
        super.onBindView(view)
        Log.wtf(TAG, "in bind view")
        // A new bind replaces the subscriptions of the view bound before.
        disposables.clear()

        // Either flag keeps the spinner up; for example, after removal ends (false) while a fresh
        // status is awaited (true), the row still shows loading.
        val isLoading = Observables.combineLatest(isRemoveExecuting, isWaitingForCurrentStatus){
            isRemoving, isWaitingStatus ->
            isRemoving || isWaitingStatus
        }

        // Turns each alert list into one flag for whether any FENCE_LOCK alert is present, and
        // each arriving list clears the waiting flag.
        val alertsStatus = AlertsRepository.getAlerts()
            .map { alerts ->
                alerts.any { alert ->
                    alert.type == AlertType.FENCE_LOCK
                }
            }
            .doOnNext{
                isWaitingForCurrentStatus.onNext(false)
            }

        // Emits only after both sources have emitted, then on every change of either, and applies
        // the visibility on the main thread.
        val displayChanges = Observables.combineLatest(alertsStatus, isLoading)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    (hasLockFences, loading) ->
                if (loading){
                    view.findViewById<ProgressBar>(R.id.l_pref_fence_lock_loading).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.l_pref_fence_lock_none_label).visibility = View.GONE
                    view.findViewById<Button>(R.id.l_pref_fence_lock_remove_btn).visibility = View.GONE
                }
                else{
                    view.findViewById<ProgressBar>(R.id.l_pref_fence_lock_loading).visibility = View.GONE
                    if (hasLockFences){
                        view.findViewById<TextView>(R.id.l_pref_fence_lock_none_label).visibility = View.GONE
                        view.findViewById<Button>(R.id.l_pref_fence_lock_remove_btn).visibility = View.VISIBLE
                    }
                    else{
                        view.findViewById<TextView>(R.id.l_pref_fence_lock_none_label).visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.l_pref_fence_lock_remove_btn).visibility = View.GONE
                    }
                }

            }, {
                // An error ends this display subscription for the bound view, so the label keeps
                // the sync error text until the next bind.
                error ->
                Log.e(TAG, "error getting alerts", error)
                isWaitingForCurrentStatus.onNext(false)
                view.findViewById<TextView>(R.id.l_pref_fence_lock_none_label).apply{
                    text = this@LockFencesPreference.context.getString(R.string.settings_error_could_not_sync_settings)
                    visibility = View.VISIBLE
                }
                view.findViewById<Button>(R.id.l_pref_fence_lock_remove_btn).visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.l_pref_fence_lock_loading).visibility = View.GONE
            })
        displayChanges.addTo(disposables)


        RxView.clicks(view.findViewById<Button>(R.id.l_pref_fence_lock_remove_btn))
            .doOnNext{
                // Set before the snapshot is fetched so the spinner covers the whole removal,
                // including the lookup.
                isRemoveExecuting.onNext(true)
            }
            .flatMapSingle {
                //Take a single fresh snapshot of the alerts
                AlertsRepository.getAlerts(true).take(1).singleOrError()
            }
            .map{ alerts ->
                alerts.filter{
                    // Only FENCE_LOCK alerts are removed; other alert types in the snapshot are
                    // left alone.
                    it.type == AlertType.FENCE_LOCK
                }
            }
            .map{
                // Builds one removal per alert, but none runs until the merge below subscribes to
                // them.
                it.map{ alert ->
                    AlertsRepository.removeAlert(alertId = alert.id)
                        .doOnComplete{
                            Log.d(TAG, "completed remove one alert")
                        }

                }
            }
            .flatMapCompletable{
                // Runs every removal concurrently and completes only when all of them complete;
                // with no matching alerts it completes at once, so the flags still reset and
                // alerts still reload.
                Completable.mergeArray(*it.toTypedArray())
                    .doOnComplete {
                        isRemoveExecuting.onNext(false)
                        // Raised before the reload so loading stays on until alertsStatus delivers
                        // the next list.
                        isWaitingForCurrentStatus.onNext(true)
                        Log.d(TAG, "in final on complete remove")
                    }
                    .andThen(AlertsRepository.reloadAlerts())
                    // A failed removal ends only this tap's work, so a later tap tries again.
                    .doOnError{
                        // Reached when any removal or the reload fails; the removal flag is
                        // cleared so the row leaves the removing state.
                        error ->
                        Log.e(TAG, "error removing lock fence alerts", error)
                        UserMessaging.sendError(R.string.settings_error_could_not_remove_lock_fences)
                        isRemoveExecuting.onNext(false)
                    }
                    .onErrorComplete()
            }
            .safeSubscribe()
            .addTo(disposables)

    }

    /**
     * Uses dispose rather than clear, so anything added to the container afterwards is disposed
     * immediately.
     */
    override fun onPrepareForRemoval() {
        //Clear all our observers since we don't need them anymore
        disposables.dispose()
        super.onPrepareForRemoval()
    }


    companion object {
        private val TAG = LockFencesPreference::class.java.simpleName
    }


}
