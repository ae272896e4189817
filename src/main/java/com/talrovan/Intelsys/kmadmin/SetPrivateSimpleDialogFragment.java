/*
 * Shows an AlertDialog with a decimal number field for one drive. OK parses the text and hands the
 * value to the activity's DrivesViewModel through submitPrivate, subscribing only to log a
 * failure. Cancel just closes the dialog.
 */
package com.talrovan.Intelsys.kmadmin;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.talrovan.Intelsys.R;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Asks for the private km of one drive in a plain dialog, without the checks of the detailed one.
 */
public class SetPrivateSimpleDialogFragment extends AppCompatDialogFragment {
    private static final String TAG = SetPrivateSimpleDialogFragment.class.getName();

    /**
     * Set by newInstance as a plain field rather than through fragment arguments.
     */
    private Drive drive;

    public static SetPrivateSimpleDialogFragment newInstance(Drive drive) {
        SetPrivateSimpleDialogFragment frag = new SetPrivateSimpleDialogFragment();
        frag.drive = drive;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoped to the activity, so the dialog gets the same view model instance as the activity.
        DrivesViewModel viewModel = ViewModelProviders.of(requireActivity()).get(DrivesViewModel.class);
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.distance_admin_title_set_private)
                .setMessage(getString(R.string.distance_admin_private_of_x_km, drive.totalDistance))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        viewModel.submitPrivate(drive, NumberUtils.toDouble(input.getText().toString().trim().replace(',', '.')))
                                .subscribe(success -> {}, e -> Log.e(TAG, "failed storing private km", e)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
