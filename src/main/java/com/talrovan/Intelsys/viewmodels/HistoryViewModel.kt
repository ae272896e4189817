/*
 * Backs a history screen for one car. Each selected period starts two requests: one for history
 * points, drawn as a map line, and one for route parts, sorted into a timeline of drives and
 * stoppings. Both share their results through replayingShare, turn failures into empty results
 * with an error message to the user, and report progress through flags that isLoading combines.
 * Selecting a route part narrows the line to that drive's time window or marks the chosen
 * stopping's number. Distance and duration totals are recomputed from each sorted list.
 */
package com.talrovan.Intelsys.viewmodels

import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiRouteResult
import com.talrovan.Intelsys.api.services.GetHistoryResult
import com.talrovan.Intelsys.api.services.endToHistoryQueryFormat
import com.talrovan.Intelsys.api.services.flatMapDrives
import com.talrovan.Intelsys.api.services.flatMapStoppings
import com.talrovan.Intelsys.api.services.mapToFlatApiPoints
import com.talrovan.Intelsys.api.services.startToHistoryQueryFormat
import com.talrovan.Intelsys.api.services.toRouteQueryFormat
import com.talrovan.Intelsys.extensions.logErrors
import com.talrovan.Intelsys.extensions.monitorExecutionOn
import com.jakewharton.rx.replayingShare
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

class HistoryViewModel(val carRegNo: String, start: Date, end: Date) : BaseViewModel() {

    companion object {
        private val TAG = HistoryViewModel::class.java.simpleName
    }

    /**
     * The initial fullscreen state, also used as the fallback when toggling.
     */
    private var DEFAULT_MAP_FULLSCREEN = false

    /**
     * Seeded with the constructor's range, so both requests start as soon as anything subscribes.
     */
    val selectedPeriod: BehaviorSubject<DateRange> = BehaviorSubject.createDefault(DateRange(start, end))
    val shouldMapBeFullscreen: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(DEFAULT_MAP_FULLSCREEN)

    private val isHistoryLineGetterExecuting: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * switchMapSingle cancels a running request when the period changes, so only the answer for
     * the selected period arrives. A failed request gives an empty history, and later periods are
     * still fetched. replayingShare lets every subscriber share one request and receive the last
     * result.
     */
    private val historyPoints: Observable<GetHistoryResult> = selectedPeriod
            .distinctUntilChanged()
            .switchMapSingle { period ->
                HttpApi.historyService
                        .getPath(carRegNo, period.start.startToHistoryQueryFormat(), period.end.endToHistoryQueryFormat())
                        .subscribeOn(Schedulers.io())
                        .monitorExecutionOn(isHistoryLineGetterExecuting)
                        .doOnError { UserMessaging.sendError(R.string.history_error_could_not_get_location_history) }
                        .logErrors(TAG, "error getting history")
                        .onErrorReturnItem(GetHistoryResult(listOf()))
            }
            .replayingShare()

    /**
     * Turns each history result into timestamped map points, skipping a result equal to the
     * previous one.
     */
    val line: Observable<List<PointOnMap>> = historyPoints
            .distinctUntilChanged()
            .mapToFlatApiPoints()
            .mapAsLineForMap()
            .replayingShare()

    /**
     * Has no default value, so selectedLinePart and selectedStopping emit nothing until
     * selectRoutePart is first called.
     */
    private val selectedRoutePart: BehaviorSubject<IRoutePart> = BehaviorSubject.create()
    private val isRoutePartsGetterExecuting: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // Like historyPoints: only the selected period's answer arrives, and a failure gives no parts.
    private val routeResult: Observable<ApiRouteResult> = selectedPeriod
            .distinctUntilChanged()
            .switchMapSingle { period ->
                HttpApi.historyService
                        .getRoute(carRegNo, period.start.toRouteQueryFormat(), period.end.toRouteQueryFormat())
                        .subscribeOn(Schedulers.io())
                        .monitorExecutionOn(isRoutePartsGetterExecuting)
                        .doOnError { UserMessaging.sendError(R.string.history_error_could_not_get_route_parts) }
                        .logErrors(TAG, "error getting history route parts")
                        .onErrorReturnItem(ApiRouteResult())
            }
            .replayingShare()
    /**
     * Drives and stoppings are concatenated, then sorted by start time. Stoppings are numbered 1,
     * 2, 3 in flatMapStoppings order before the sort, and the counter restarts for each result. A
     * mapping exception, such as a stopping without coordinates, yields an empty list.
     */
    val sortedRouteParts: Observable<List<IRoutePart>> = routeResult
            .distinctUntilChanged()
            .map { result ->
                var stoppingNumber = 0
                (result.flatMapDrives().map { p -> p.toDrivePart() } +
                        result.flatMapStoppings().map { p -> p.toStoppingPart(++stoppingNumber) })
                        .toList()
            }
            .map { list -> list.sortedBy { part -> part.getSortKey() } }
            .doOnError { UserMessaging.sendError(R.string.history_error_could_not_get_route_parts) }
            .logErrors(TAG, "error processing history route parts")
            .onErrorReturn { listOf() }
            .replayingShare()

    /**
     * For each new line this resubscribes to the selections. A DrivePart keeps the points whose
     * timestamp lies between its start and end inclusive, so a 10:00–10:15 drive keeps points
     * stamped at 10:00 and 10:15. Any other part gives an empty list.
     */
    val selectedLinePart: Observable<List<PointOnMap>> = line
            .distinctUntilChanged()
            .switchMap { l -> selectedRoutePart
                    .distinctUntilChanged()
                    .map { part -> if (part is DrivePart) l.filter { p -> p.timestamp >= part.start.time && p.timestamp <= part.end.time } else listOf() }
            }
            .replayingShare()
    /**
     * Emits the selected stopping's number, or -1 when a drive is selected.
     */
    val selectedStopping: Observable<Int> = selectedRoutePart
            .distinctUntilChanged()
            .map { part -> if (part is StoppingPart) part.number else -1 }
            .replayingShare()

    /**
     * The sum of drive distances, which is 0.0 for an empty list, as after a failed request.
     */
    val totalDistance: Observable<Double> = sortedRouteParts
            .map { parts -> parts
                    .filterIsInstance<DrivePart>()
                    .map { p -> p.distance }
                    .sumOf { d -> d } }
            .replayingShare()
    /**
     * Total stop time in seconds, with each StoppingPart's duration converted to Int before
     * summing.
     */
    val totalStopDuration: Observable<Int> = sortedRouteParts
            .map { parts -> parts
                    .filterIsInstance<StoppingPart>()
                    .map { p -> p.getDuration() }
                    .sumOf { d -> d.toInt() } }
            .replayingShare()
    /**
     * Total drive time in seconds, with each duration passing through Int before being widened to
     * Long.
     */
    val totalDriveDuration: Observable<Long> = sortedRouteParts
            .map { parts -> parts
                    .filterIsInstance<DrivePart>()
                    .map { p -> p.getDuration() }
                    .sumOf { d -> d.toInt().toLong() } }
            .replayingShare()

    /**
     * True while either flag is true: for example, history done (false) with the route still
     * pending (true) gives true.
     */
    fun isLoading(): Observable<Boolean> = Observables
            .combineLatest(isHistoryLineGetterExecuting, isRoutePartsGetterExecuting) { historyGetting, partsGetting -> historyGetting || partsGetting }

    fun setPeriod(start: Date, end: Date) {
        // A range equal to the current one is dropped by distinctUntilChanged upstream, so no new
        // requests start.
        selectedPeriod.onNext(DateRange(start, end))
    }

    fun selectRoutePart(part: IRoutePart) {
        selectedRoutePart.onNext(part)
    }

    fun toggleMapFullscreen() {
        // Flips the current value; the fallback matters only if the subject holds no value.
        shouldMapBeFullscreen.onNext(!(shouldMapBeFullscreen.value ?: DEFAULT_MAP_FULLSCREEN))
    }

}
