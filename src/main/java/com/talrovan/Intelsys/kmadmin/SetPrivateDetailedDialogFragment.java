/*
 * A dialog that lets the user enter how many of a drive's kilometres were private and stores the
 * value through the activity's DrivesViewModel. Save clicks feed one subject read by two
 * pipelines: one validates and submits valid input, the other shows the validation message on the
 * field. Both pipelines, and the cancel button, ignore clicks while the view model is busy. During
 * that time a loading stream also hides the buttons and input behind a spinner. The dialog closes
 * on a successful save or on cancel, and its subscriptions are disposed on detach.
 */
package com.talrovan.Intelsys.kmadmin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.apache.commons.lang3.math.NumberUtils;

public class SetPrivateDetailedDialogFragment extends AppCompatDialogFragment {
    private static final String TAG = SetPrivateDetailedDialogFragment.class.getName();
    private static final String ARG_DRIVE = "arg_drive";
    private CompositeDisposable disposableBag = new CompositeDisposable();

    /**
     * Taken from the arguments in onCreateView; validation uses its total distance as the upper
     * bound.
     */
    private Drive drive;

    /**
     * Set in onAttach, which runs before onCreateView, from the activity's store, so it is the
     * instance the list screen uses.
     */
    private DrivesViewModel viewModel;

    public SetPrivateDetailedDialogFragment() {
    }

    public static SetPrivateDetailedDialogFragment newInstance(Drive drive) {
        SetPrivateDetailedDialogFragment frag = new SetPrivateDetailedDialogFragment();
        // The drive travels in the arguments, so a fragment recreated through the empty
        // constructor still has it.
        Bundle args = new Bundle();
        args.putSerializable(ARG_DRIVE, drive);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog whose content comes from onCreateView.
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_distance_admin_set_private_detailed, container, false);
        // Relies on the arguments set by newInstance; requireArguments throws when there are none.
        drive = (Drive) requireArguments().getSerializable(ARG_DRIVE);

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.distance_admin_title_set_private);
        dialog.setCancelable(true);

        TextView totalLabel = view.findViewById(R.id.label_total);
        // Shows the total as the upper limit for the entry.
        totalLabel.setText(getString(R.string.distance_admin_private_of_x_km, drive.totalDistance));

        // get field
        EditText privateDistanceInput = view.findViewById(R.id.input_private_distance);

        // proxy to set private dispatch

        PublishSubject<Object> btnSubmitSubj = PublishSubject.create();

        // The subject fans each click out to both pipelines below, so one tap is read by the
        // submit path and by the error path.
        RxView.clicks(view.findViewById(R.id.action_save)).subscribe(btnSubmitSubj);

        btnSubmitSubj
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .map(o -> privateDistanceInput.getText().toString())
                .map(this::sanitizeInput)
                .filter(input -> validateInput(input) == null)
                .observeOn(Schedulers.io())
                .flatMapSingle(input -> viewModel.submitPrivate(drive, Double.parseDouble(input)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    // False covers a refused submit (busy, no client or no car) as well as any
                    // non-200 reply.
                    if (success) {
                        dismiss();
                    }
                    else {
                        Log.e(TAG, "got success = false");
                        Toast.makeText(getContext(), R.string.distance_admin_error_could_not_store_private, Toast.LENGTH_SHORT).show();
                    }
                });

        // set input validation

        btnSubmitSubj
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .map(o -> privateDistanceInput.getText().toString())
                .map(this::sanitizeInput)
                .filter(input -> validateInput(input) != null)
                .map(input -> validateInput(input))
                .subscribe(privateDistanceInput::setError);

        // set cancel handler

        View btnCancel = view.findViewById(R.id.action_cancel);
        // Cancel also waits for a running save, so the dialog cannot close mid-request.
        RxView.clicks(btnCancel)
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .subscribe(aVoid -> {
                    dismiss();
                });

        // loading handler

        viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .subscribe(isLoading -> {

                    // Hiding the buttons while busy also keeps new taps from reaching the
                    // pipelines.
                    view.findViewById(R.id.buttons_bar).setVisibility(isLoading ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.input_container).setVisibility(isLoading ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.set_private_d_loading_indicator).setVisibility(isLoading ? View.VISIBLE : View.GONE);
                });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The view model lives in the activity's store, so attaching without an activity is
        // treated as fatal.
        if (getActivity() == null) {
           throw new RuntimeException("could not init view model");
        }
        viewModel = ViewModelProviders.of(getActivity()).get(DrivesViewModel.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposes the click, validation and loading subscriptions made in onCreateView.
        this.disposableBag.dispose();
    }

    private String sanitizeInput(String input) {
        return input.trim().replace(',', '.');
    }

    /**
     * Returns null for acceptable input, otherwise the message to show: empty, not a number, or
     * above the total; with a 10.0 km total, "12" is too large and "10" passes.
     */
    private String validateInput(String input) {
        if (input == null || input.isEmpty()) {
            return getString(R.string.distance_admin_set_private_error_no_value);
        }
        else {
            if (!NumberUtils.isParsable(input)) {
                return getString(R.string.distance_admin_set_private_error_invalid);
            }
            try  {
                // A value equal to the total is accepted.
                if (Double.parseDouble(input) > this.drive.totalDistance) {
                    return getString(R.string.distance_admin_set_private_error_larger);
                }
                else {
                    return null;
                }
            } catch (NumberFormatException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "could not parse the value although should have been already catched by isParsable", e);
                return getString(R.string.distance_admin_set_private_error_invalid);
            }
        }
    }
}
