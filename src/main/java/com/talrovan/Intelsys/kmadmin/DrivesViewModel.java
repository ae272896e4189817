/*
 * Holds the drives screen's state and talks to the server through an ApiClient. It loads one car's
 * drives for a date range, reverse-geocodes addresses given as coordinates, sorts the drives by
 * start and publishes them, and stores a private distance for a drive. Its state is exposed as Rx
 * streams: the current list, two busy flags merged into one loading stream, and a stream of error
 * messages. A load needs the client, the car and a range; a new range clears the list and, once a
 * client exists, triggers a reload. Subscriptions it starts itself go into one bag disposed in
 * onCleared.
 */
package com.talrovan.Intelsys.kmadmin;

import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.geocode.GeocodeRepository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrivesViewModel extends ViewModel {

    /**
     * Carries only a string resource id; the activity turns it into a toast.
     */
    static class ErrorMessage {
        Integer resId;

        ErrorMessage(Integer resId) {
            this.resId = resId;
        }
    }

    private static class DateRange {
        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    private static final String TAG = DrivesViewModel.class.getName();

    private CompositeDisposable disposableBag = new CompositeDisposable();

    private ApiClient apiClient;
    private Integer carId = null;

    /**
     * loadDrives reads this processor's current value, so a range must be set before any load can
     * run.
     */
    private BehaviorProcessor<DateRange> dateRangeProcessor = BehaviorProcessor.create();

    /**
     * Replays the last list to each new subscriber.
     */
    private BehaviorProcessor<List<Drive>> drivesProcessor = BehaviorProcessor.create();
    /**
     * Both flags start false so the combined loading stream emits at once.
     */
    private BehaviorProcessor<Boolean> isGetDrivesExecuting = BehaviorProcessor.createDefault(false);
    private BehaviorProcessor<Boolean> isSetPrivateDistanceExecuting = BehaviorProcessor.createDefault(false);
    /**
     * Publish only, so an error reaches current subscribers and is not replayed to later ones.
     */
    private PublishProcessor<ErrorMessage> errorMessagesProcessor = PublishProcessor.create();
    /**
     * Handle of the load in flight, kept so a newer load can cancel it.
     */
    private Disposable drivesLoad = null;

    public DrivesViewModel()
    {
        // Each new range triggers a load, but only once a client is set; a range set earlier waits
        // for the next explicit load.
        this.disposableBag.add(
                this.dateRangeProcessor.toObservable()
                    .filter(dr -> this.apiClient != null)
                    .subscribe(dateRange -> {
                        this.loadDrives();
                    })
            );
    }

    void setCar(Integer carId) {
        this.carId = carId;
    }

    void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    void setDateRange(Date start, Date end) {
        // first reset and only then set new date range
        this.drivesProcessor.onNext(new ArrayList<>());
        // Emitting the empty list first clears the old rows while the new range loads.
        this.dateRangeProcessor.onNext(new DateRange(start, end));
    }

    BehaviorSubject<Boolean> isLoading() {
        // True while either a load or a save runs; combineLatest emits as soon as both flags have
        // a value, which they do from creation.
        Observable<Boolean> isLoading = Observable.combineLatest(
                this.isGetDrivesExecuting.toObservable(),
                this.isSetPrivateDistanceExecuting.toObservable(),
                (isLoadingDrives, isLoadingPrivate) -> {
                    return isLoadingDrives || isLoadingPrivate;
                }
        );
        BehaviorSubject<Boolean> isLoadingSubject = BehaviorSubject.create();
        isLoading.subscribe(isLoadingSubject);
        return isLoadingSubject;
    }

    Observable<Boolean> isNoData() {
        return Observable.combineLatest(
            this.drivesProcessor.toObservable(),
            this.isLoading(),
            (drives, isLoading) -> {
                // Empty and idle: a load that returned no rows shows the label, a load still
                // running does not.
                return drives.isEmpty() && !isLoading;
            }
        );
    }

    Observable<List<Drive>> getDrives() {
        // Requesting the stream also starts a load, which cancels any load already in flight.
        this.loadDrives();
        return this.drivesProcessor.toObservable();
    }

    Observable<ErrorMessage> getErrors() {
        return this.errorMessagesProcessor.toObservable();
    }

    Single<Boolean> submitPrivate(final Drive drive, final Double privateKm) {
        Log.i(TAG, "storing private km...");
        if (this.apiClient == null) {
            Log.e(TAG, "api client is not set");
            return Single.just(false);
        }
        // A second save while one runs is refused; the false result makes the dialog show its
        // error toast.
        if (this.isSetPrivateDistanceExecuting.getValue()) {
            Log.e(TAG, "another get drives op is running");
            return Single.just(false);
        }
        if (this.carId == null) {
            Log.e(TAG, "no car selected");
            return Single.just(false);
        }

        // The save flag goes up on subscribe and down on either outcome; an error also records the
        // throwable and emits an error message before it propagates.
        return this.apiClient.callSetPrivateKm(this.carId, drive.fieldId, drive.start, drive.end, privateKm)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> {
                    this.disposableBag.add(d);
                    this.isSetPrivateDistanceExecuting.onNext(true);
                })
                .doOnError(throwable -> {
                    this.isSetPrivateDistanceExecuting.onNext(false);

                    Log.e(TAG, "failed storing private km", throwable);
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    this.errorMessagesProcessor.onNext(new ErrorMessage(R.string.distance_admin_error_could_not_store_private));
                })
                .doOnSuccess(response -> {
                    this.isSetPrivateDistanceExecuting.onNext(false);
                })
                .map(response -> {
                    // force refresh data
                    this.loadDrives();
                    // Any other status, e.g. 500, still reloads but yields false.
                    return response.code == 200;
                });
    }

    private Single<List<Drive>> requestDrives(final Date start, final Date end) {
        // Fetches on io, parses the rows with DriveFactory, then fixes each drive's addresses
        // concurrently; flatMapSingle can finish out of order, which is why loadDrives sorts
        // afterwards.
        return this.apiClient.callGetKmAdmin(this.carId, start, end)
                .subscribeOn(Schedulers.io())
                .map(apiResponse -> {
                    JSONObject response = new JSONObject(apiResponse.getContent());
                    JSONArray rows = response.getJSONArray("rows");
                    return DriveFactory.fromJson(rows);
                })
                .flatMapObservable(drives -> Observable.fromArray(drives.toArray(new Drive[drives.size()])))
                .flatMapSingle(this::fixAddress)
                .toList();
    }

    private static Pair<Double, Double> extractCoords(String addr) {
        // Matches signed numbers with an optional decimal part; the first two matches become
        // latitude and longitude, so "lat: 48.2 lon: -16.37" yields (48.2, -16.37).
        Pattern pattern = Pattern.compile("(([+-])?([0-9]+(\\.?[0-9]+)))");
        Matcher matcher = pattern.matcher(addr);

        try {
            if (matcher.find()) {
                String lat = matcher.group(1).trim();
                if (matcher.find()) {
                    String lon = matcher.group(1).trim();
                    return new Pair<>(Double.parseDouble(lat), Double.parseDouble(lon));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed extracting coords", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Null when fewer than two numbers are found or parsing fails; the caller then keeps the
        // raw address.
        return null;
    }

    private Single<Drive> fixAddress(Drive drive) {
        Observable<Boolean> fixStartObs;
        // Only an address containing both "lat" and "lon" is treated as coordinates and replaced
        // in place by the geocoded display name.
        if (drive.addressStart.contains("lat") && drive.addressStart.contains("lon")) {
            Pair<Double, Double> coords = extractCoords(drive.addressStart);
            if (coords != null) {
                fixStartObs = GeocodeRepository.getInstance().getDisplayName(coords.first, coords.second).map(newAddress -> {
                    drive.addressStart = newAddress;
                    return true;
                });
            } else {
                Log.e(TAG, "wanted to reverse geocode but could not extract coords");
                fixStartObs = Observable.just(false);
            }
        } else {
            fixStartObs = Observable.just(true);
        }

        Observable<Boolean> fixEndObs;
        if (drive.addressEnd.contains("lat") && drive.addressEnd.contains("lon")) {
            Pair<Double, Double> coords = extractCoords(drive.addressEnd);
            if (coords != null) {
                fixEndObs = GeocodeRepository.getInstance().getDisplayName(coords.first, coords.second).map(newAddress -> {
                    drive.addressEnd = newAddress;
                    return true;
                });
            } else {
                fixEndObs = Observable.just(false);
            }
        } else {
            fixEndObs = Observable.just(true);
        }

        // take(1).single(false) reduces each lookup to one value, false if it completes empty; the
        // flags are dropped and the drive, updated in place, is returned, while a failing lookup
        // fails the whole load.
        return Single.zip(fixStartObs.take(1).single(false), fixEndObs.take(1).single(false), (fixedStart, fixedEnd) -> drive);
    }

    private void loadDrives() {
        Log.i(TAG, "loading drives...");
        if (this.apiClient == null) {
            Log.e(TAG, "api client is not set");
            return;
        }
        // A load requested while another is running replaces it, so the latest range wins.
        if (this.isGetDrivesExecuting.getValue() && this.drivesLoad != null) {
            Log.e(TAG, "another get drives op is running");
            this.drivesLoad.dispose();
        }
        if (this.carId == null) {
            Log.e(TAG, "no car selected");
            return;
        }
        // Uses the latest range, so the reload after a save refetches the drives on screen.
        DateRange dateRange = this.dateRangeProcessor.getValue();
        if (dateRange == null) {
            Log.e(TAG, "no date range specified");
            return;
        }

        this.requestDrives(dateRange.start, dateRange.end)
                .observeOn(AndroidSchedulers.mainThread())
                .map(drives -> {
                    // sort by start time
                    Collections.sort(drives, (d1, d2) -> d1.start.compareTo(d2.start));
                    return drives;
                })
                .subscribe(new SingleObserver<List<Drive>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs during subscribe, before any result, so drivesLoad and the busy
                // flag are set before the request can finish.
                DrivesViewModel.this.disposableBag.add(d);
                drivesLoad = d;
                isGetDrivesExecuting.onNext(true);
            }

            @Override
            public void onSuccess(List<Drive> drives) {
                isGetDrivesExecuting.onNext(false);
                drivesProcessor.onNext(drives);
            }

            @Override
            public void onError(Throwable e) {
                isGetDrivesExecuting.onNext(false);

                Log.e(TAG, "error getting drives", e);
                // The list keeps its previous value; only the error message reports the failure.
                errorMessagesProcessor.onNext(new ErrorMessage(R.string.distance_admin_error_could_not_load_drives));
            }
        });
    }

    @Override
    protected void onCleared() {
        // Disposes the loads and saves this view model subscribed to.
        this.disposableBag.dispose();
        super.onCleared();
    }

}
