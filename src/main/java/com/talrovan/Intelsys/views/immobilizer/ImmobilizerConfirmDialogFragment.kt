/*
 * Shows a non-cancelable confirmation dialog for a requested set of immobilizer state changes and
 * runs them when the user proceeds. The requested map travels through the fragment arguments to
 * ImmobilizerConfirmViewModel, whose carsOn, carsOff and isLoading streams drive the on/off lists
 * and the proceed button. Every subscription goes into the inherited disposables. Close and cancel
 * both go through cancel(), which refuses to dismiss while a proceed is running.
 */
package com.talrovan.Intelsys.views.immobilizer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.viewmodels.BaseViewModelFactory
import com.talrovan.Intelsys.viewmodels.ImmobilizerConfirmViewModel
import com.talrovan.Intelsys.views.BaseDialogFragment
import com.jakewharton.rxbinding2.view.RxView

import androidx.lifecycle.ViewModelProviders

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_immobilizer_confirm.view.*

class ImmobilizerConfirmDialogFragment : BaseDialogFragment(){
    companion object {
        private val TAG = ImmobilizerConfirmDialogFragment::class.java.simpleName
        const val ARG_STATES = "arg_imm_new_states"

        /**
         * The map is stored with putSerializable so it can be read back from the arguments, and it
         * is handed unchanged to the view model.
         */
        fun newInstance(newStates: HashMap<Int, Boolean>): ImmobilizerConfirmDialogFragment {
            val args = Bundle()
            args.putSerializable(ARG_STATES, newStates)
            val frag = ImmobilizerConfirmDialogFragment()
            frag.arguments = args
            return frag
        }
    }

    // This is built on first access, and the factory only runs when no view model exists yet for
    // this fragment. Arguments must have been set through newInstance, or the !! throws.
    private val viewModel by lazy { ViewModelProviders.of(this, BaseViewModelFactory {
        val states = this.arguments!!.getSerializable(ARG_STATES)
        @Suppress("UNCHECKED_CAST")
        ImmobilizerConfirmViewModel(states as HashMap<Int, Boolean>)
    }).get(ImmobilizerConfirmViewModel::class.java)}
    // Needs the inflated view, since every view!! here throws without it.
    override fun onLayoutReady() {
        setupCarLists()
        setupLoading()
        RxView.clicks(view!!.imb_confirm_close_btn).safeSubscribe {
            this.cancel()
        }.addTo(disposables)
        RxView.clicks(view!!.imb_confirm_cancel_btn).safeSubscribe {
            this.cancel()
        }.addTo(disposables)
        // Also held outside disposables so cancel() can stop it. Each tap starts its own proceed().
        // Only success closes the dialog, so on failure it stays open for another try.
        proceedDisposable = RxView.clicks(view!!.imb_confirm_proceed)
            .flatMapSingle{viewModel.proceed()}
            .observeOn(AndroidSchedulers.mainThread()).safeSubscribe { success ->
                if (success) {
                    UserMessaging.sendMessage(R.string.imb_confirm_success)
                    this.dismissAllowingStateLoss()
                }
            }.addTo(disposables)
    }

    private var proceedDisposable : Disposable? = null

    private fun cancel() {
        // This throws if isLoading has no current value. While a proceed is running, the tap only
        // logs, so the running request is not abandoned halfway.
        if (viewModel.isLoading.value!!) {
            Log.e(TAG, "cannot cancel while executing immobilizer set")
        }
        else {
            // takeIf skips a subscription that is already disposed. Disposing it here stops a late
            // proceed result from acting on a dismissed dialog.
            proceedDisposable?.takeIf { !it.isDisposed }?.dispose()
            this.dismiss()
        }
    }
    private fun setupLoading() {
        // INVISIBLE keeps the proceed button's space, so swapping it for the indicator leaves the
        // layout unchanged.
        viewModel.isLoading.observeOn(AndroidSchedulers.mainThread()).safeSubscribe {showLoading ->
            if (showLoading) {
                view!!.imb_confirm_proceed.visibility = View.INVISIBLE
                view!!.imb_confirm_loading_indicator.visibility = View.VISIBLE
            }
            else {
                view!!.imb_confirm_proceed.visibility = View.VISIBLE
                view!!.imb_confirm_loading_indicator.visibility = View.INVISIBLE
            }
        }.addTo(disposables)
    }

    private fun setupCarLists() {
        viewModel.carsOn.observeOn(AndroidSchedulers.mainThread()).safeSubscribe {carsOn ->
            if (carsOn.isNotEmpty()) {
                view!!.imb_confirm_on_list.text = carsOn.joinToString(", ") { car -> car.humanName }
                view!!.imb_confirm_turn_on_block.visibility = View.VISIBLE
            }
            else {
                view!!.imb_confirm_turn_on_block.visibility = View.GONE
            }
        }.addTo(disposables)
        viewModel.carsOff.observeOn(AndroidSchedulers.mainThread()).safeSubscribe {carsOff ->
            if (carsOff.isNotEmpty()) {
                view!!.imb_confirm_off_list.text = carsOff.joinToString(", ") { car -> car.humanName }
                view!!.imb_confirm_turn_off_block.visibility = View.VISIBLE
            }
            else {
                view!!.imb_confirm_turn_off_block.visibility = View.GONE
            }
        }.addTo(disposables)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This must run before the content view is added, which is why it comes before inflate.
        // Making the dialog non-cancelable disables back and outside taps, so it closes only
        // through cancel() or a successful proceed.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.fragment_immobilizer_confirm, container, false)
    }
}
