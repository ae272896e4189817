/*
 * Shows the selected car's drives for a chosen period in a list, backed by a DrivesViewModel
 * scoped to this activity. The set-private dialog also reads this view model. onCreate wires the
 * view model first (car, range, an API client with the stored credentials), then the list adapter,
 * which pulls drives back through getDrives. The view model's loading, empty and error streams
 * drive a progress bar, a no-drives label and toasts. A new period reloads the list, and tapping a
 * drive opens the set-private dialog. Every subscription goes into one bag, which is disposed in
 * onDestroy.
 */
package com.talrovan.Intelsys.kmadmin;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.geocode.GeocodeRepository;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Calendar;
import java.util.List;

public class DrivesListActivity extends ReportActivity implements DrivesRecyclerViewAdapter.Listener
{
    private static final String TAG = DrivesListActivity.class.getName();
    private static final String FRAGMENT_SET_PRIVATE_DIALOG_TAG = "set_private_dialog";

    private enum DialogType {
        DETAILED,
        SIMPLE
    }

    private DrivesViewModel viewModel;
    private CompositeDisposable disposableBag = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drives_list);
        // Must run before the adapter is built below, because the adapter's constructor at once
        // calls getDrives, which reads viewModel.
        initialize();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setReportTitle();

        // Set up the RecyclerView
        RecyclerView recyclerView = findViewById(R.id.drives_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DrivesRecyclerViewAdapter(this));
    }

    private void initialize()
    {
        // Activity-scoped, so SetPrivateDetailedDialogFragment, which asks its activity for the
        // same class, gets this very instance.
        viewModel = ViewModelProviders.of(DrivesListActivity.this).get(DrivesViewModel.class);
        viewModel.setCar(getSelectedCar().getId());
        // The range is set before the client; the view model skips range-triggered loads while it
        // has no client, so the first real load starts when the adapter calls getDrives.
        viewModel.setDateRange(start.getTime(), end.getTime());

        // Initialised before any load, because the view model reverse-geocodes coordinate
        // addresses through GeocodeRepository.getInstance().
        GeocodeRepository.init(getApplicationContext());
        ApiClient apiClient = new ApiClient(getApplicationContext());
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());
        viewModel.setApiClient(apiClient);

        ProgressBar progressBar = findViewById(R.id.login_loading);
        // Moved to the main thread because the busy flags can be emitted from a background thread,
        // for example when the dialog calls submitPrivate on an io thread.
        viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .subscribe(isLoading -> {
                    if (isLoading) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });

        View labelNoDrives = findViewById(R.id.label_no_drives);
        // The label shows only while the list is empty and nothing is loading.
        viewModel.isNoData()
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .subscribe(isNoData -> {
            if (isNoData) {
                labelNoDrives.setVisibility(View.VISIBLE);
            } else {
                labelNoDrives.setVisibility(View.GONE);
            }
        });

        // Each ErrorMessage carries a string resource id, shown as a short toast.
        viewModel.getErrors()
                .doOnSubscribe(d -> this.disposableBag.add(d))
                .subscribe(errorMessage -> Toast.makeText(getApplicationContext(), errorMessage.resId, Toast.LENGTH_SHORT).show());
    }

    @Override
    public int getPeriodDialogType()
    {
        return 1;
    }

    @Override
    public void onNewDateRangeSelected(Calendar start, Calendar end)
    {
        // The superclass handles the new period first; the view model then clears the list and
        // reloads for the new range.
        super.onNewDateRangeSelected(start, end);
        viewModel.setDateRange(start.getTime(), end.getTime());
    }

    @Override
    public void onDriveSelected(Drive drive)
    {
        // isLoading() builds a fresh subject on each call, and it holds a value at once because
        // both underlying flags start as false, so taps during a load or save are dropped.
        Boolean isLoading = viewModel.isLoading().getValue();
        if (isLoading) {
            // ignore click in this case
            return;
        }

        if (determineDialogType() == DialogType.DETAILED) {
            SetPrivateDetailedDialogFragment setPrivateDialog = SetPrivateDetailedDialogFragment.newInstance(drive);
            setPrivateDialog.show(getSupportFragmentManager(), FRAGMENT_SET_PRIVATE_DIALOG_TAG);
        } else {
            SetPrivateSimpleDialogFragment setPrivateDialog = SetPrivateSimpleDialogFragment.newInstance(drive);
            setPrivateDialog.show(getSupportFragmentManager(), FRAGMENT_SET_PRIVATE_DIALOG_TAG);
        }
    }

    private DialogType determineDialogType()
    {
        return DialogType.DETAILED;
    }

    @Override
    public Observable<List<Drive>> getDrives()
    {
        // The list adapter's subscription holds this activity, so it ends with it in onDestroy.
        return viewModel.getDrives().doOnSubscribe(d -> this.disposableBag.add(d));
    }

    @Override
    protected void onDestroy()
    {
        // Only this activity's and its list adapter's subscriptions are disposed here. The view
        // model clears its own in onCleared.
        disposableBag.dispose();
        super.onDestroy();
    }
}
