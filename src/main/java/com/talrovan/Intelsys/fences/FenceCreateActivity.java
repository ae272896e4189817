/*
 * Screen for drawing a new fence on a map, with a loading indicator and a map-type button, keeping
 * all state in FenceCreatorViewModel. onCreate inflates the layout and then wires the view model:
 * its loading state drives the indicator's visibility, the map fragment is handed over, and each
 * button click toggles the map type.
 */
package com.talrovan.Intelsys.fences;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.SupportMapFragment;
import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.disposables.CompositeDisposable;

public class FenceCreateActivity extends AppCompatActivity {
    private static final String TAG = FenceCreateActivity.class.getName();

    private FenceCreatorViewModel viewModel;
    private CompositeDisposable disposeBag = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_create);
        initialize();
    }

    private void initialize() {
        // Scoped to this activity, so a recreated activity gets the same view model instance back.
        viewModel = ViewModelProviders.of(this).get(FenceCreatorViewModel.class);

        // Both subscriptions hold this activity, so they end with it (see onDestroy); the view
        // model outlives it.
        disposeBag.add(viewModel.isLoading().subscribe(isLoading ->
                findViewById(R.id.fence_create_loading_indicator).
                        setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE)));

        // The cast assumes fence_create_map in the layout is a SupportMapFragment.
        viewModel.initMap((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fence_create_map));

        disposeBag.add(RxView.clicks(findViewById(R.id.fence_create_action_change_map_type)).subscribe(u -> viewModel.toggleMapType()));
    }

    @Override
    protected void onDestroy() {
        // clear disposes both subscriptions but leaves the bag usable.
        disposeBag.clear();
        super.onDestroy();
    }

}
