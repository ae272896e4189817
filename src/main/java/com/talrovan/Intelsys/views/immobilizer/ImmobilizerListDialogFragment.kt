/*
 * Shows a dialog that lists cars with immobilizer toggles, backed by ImmobilizerManagerViewModel.
 * The view model's listItems stream fills the adapter rows and drives the empty-list display.
 * Toggle events go back from the adapter's stateChangesPublisher to setNewState, and select-all
 * taps go to setAll. Confirm reads statesToSet and passes it to the host's delegate, which
 * onAttach requires. onLayoutReady needs the view inflated in onCreateView, and every subscription
 * it makes is added to the inherited disposables.
 */
package com.talrovan.Intelsys.views.immobilizer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.viewmodels.ImmobilizerManagerViewModel
import com.talrovan.Intelsys.views.BaseDialogFragment
import com.talrovan.Intelsys.views.main.ImmobilizerManagerDelegate
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

class ImmobilizerListDialogFragment : BaseDialogFragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span; calls through it
     * use ?. and are skipped when it is null.
     */
    private var delegate: ImmobilizerManagerDelegate? = null
    /**
     * Scoped to this fragment through ViewModelProviders.of(this), not to the host activity, so
     * toggle state is not shared with the activity.
     */
    private val viewModel: ImmobilizerManagerViewModel by lazy {
        ViewModelProviders.of(this).get(ImmobilizerManagerViewModel::class.java)
    }

    override fun onLayoutReady() {
        RxView.clicks(this.requireView().findViewById<ImageView>(R.id.imb_close_btn)).safeSubscribe {
            dismiss()
        }.addTo(disposables)

        RxView.clicks(this.requireView().findViewById<Button>(R.id.imb_cancel_btn)).safeSubscribe {
            dismiss()
        }.addTo(disposables)

        RxView.clicks(this.requireView().findViewById<Button>(R.id.imb_reset_btn)).safeSubscribe {
            viewModel.reset()
            // Unchecks select-all so the switch matches the states after the reset.
            requireView().findViewById<Switch>(R.id.imb_sel_all).setChecked(false)
        }.addTo(disposables)

        RxView.clicks(this.requireView().findViewById<Button>(R.id.imb_confirm_btn)).map{
            viewModel.statesToSet
        }.filter{
            it.isNotEmpty()
        }.observeOn(AndroidSchedulers.mainThread()).safeSubscribe {
            // If onDetach has already cleared the delegate, nothing is shown, but the dialog is
            // still dismissed.
            delegate?.showImmobilizerConfirmDialog(it)
            dismiss()
        }.addTo(disposables)

        setupCarsList()

        setupNoCarsDisplay()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so it is done here, before
        // the layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_immobilizer_manager, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host cannot receive the confirm hand-off.
        if (context is ImmobilizerManagerDelegate) {
            this.delegate = context
        } else {
            throw RuntimeException("$context must implement ImmobilizerManagerDelegate")
        }
    }

    override fun onDetach() {
        super.onDetach()
        delegate = null
    }

    private fun setupCarsList() {
        // Starts with no rows; rows arrive from viewModel.listItems below.
        val adapter = ImmobilizerCarsAdapter(listOf())
        requireView().findViewById<RecyclerView>(R.id.imb_cars_list).setLayoutManager(
            LinearLayoutManager(
                context
            )
        )
        requireView().findViewById<RecyclerView>(R.id.imb_cars_list).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        requireView().findViewById<RecyclerView>(R.id.imb_cars_list).setAdapter(adapter)

        viewModel.listItems.observeOn(AndroidSchedulers.mainThread()).safeSubscribe {
            adapter.rows = it
            // Replacing the rows means the whole list is redrawn.
            adapter.notifyDataSetChanged()
        }.addTo(disposables)

        adapter.stateChangesPublisher.safeSubscribe {
            // The pair's first and second values are passed to setNewState in that order.
            viewModel.setNewState(it.first, it.second)
        }.addTo(disposables)

        requireView().findViewById<Switch>(R.id.imb_sel_all).setOnCheckedChangeListener { compoundButton, isChecked ->
            // Only user taps select all; programmatic setChecked (e.g. on reset) is ignored
            if (compoundButton.isPressed) {
                viewModel.setAll(isChecked)
            }
        }
    }

    private fun setupNoCarsDisplay() {
        // An empty list shows the no-cars text and hides the list and the select-all row;
        // INVISIBLE keeps their layout space, so the dialog does not resize.
        this.viewModel.listItems.map {
            it.isEmpty()
        }.observeOn(AndroidSchedulers.mainThread()).safeSubscribe{noCars ->
            if (noCars) {
                requireView().findViewById<TextView>(R.id.imb_no_cars).setVisibility(View.VISIBLE)
                requireView().findViewById<RecyclerView>(R.id.imb_cars_list).setVisibility(View.INVISIBLE)
                requireView().findViewById<LinearLayout>(R.id.imb_sel_all_row).setVisibility(View.INVISIBLE)
            } else {
                requireView().findViewById<TextView>(R.id.imb_no_cars).setVisibility(View.INVISIBLE)
                requireView().findViewById<RecyclerView>(R.id.imb_cars_list).setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.imb_sel_all_row).setVisibility(View.VISIBLE)
            }
        }.addTo(disposables)

    }


}
