/*
 * A singleton keeps the local car table in step with the server. refreshCars fetches all positions
 * and converts each Num with toCar, dropping any that fail. For each car it computes
 * startOfLastStandingWithPosition against the stored row, then inserts. isCarGetterExecuting turns
 * away overlapping refreshes. The update methods apply single pushed readings only when they are
 * newer than the stored timestamp, and they move lastUpdatedAny forward. The standing start must
 * be computed before a write, because it compares with the row still in the database.
 */
package com.talrovan.Intelsys.models.cars

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiImmConfirmResponse
import com.talrovan.Intelsys.api.services.ApiTemperature
import com.talrovan.Intelsys.api.services.Num
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.extensions.monitorExecutionOn
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.extensions.safeSubscribe
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object CarsRepository {
    private val TAG = CarsRepository::class.java.simpleName
    private val carDao: CarDao = db.carDao()
    /**
     * Holds subscriptions started here: the getAllCars refresh and the refresh after an
     * immobilizer change.
     */
    private val disposables = CompositeDisposable()

    /**
     * Starts false. refreshCars reads it to reject overlapping calls and passes it to
     * monitorExecutionOn.
     */
    val isCarGetterExecuting: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * The refresh starts as a side effect, and let discards its result. The returned stream comes
     * from the DAO only, so it emits stored rows at once and again after the refresh inserts.
     */
    fun getAllCars(): Flowable<List<Car>> = refreshCars()
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { disposables.add(it) }
            .safeSubscribe()
            .let { carDao.loadAll() }

    fun getCar(id: Int): Flowable<Car> = carDao.load(id)

    //returns Single to report succes or error
    fun refreshCars(): Single<Boolean> {
        // The non-null assertion holds because the subject was created with a default value.
        if (isCarGetterExecuting.value!!) {
            Log.w(TAG, "getpositions already running")
            // An overlapping call reports failure without touching the network.
            return Single.just(false)
        }
        // The final map and onErrorReturn turn success into true and any upstream error into
        // false, so subscribers never receive onError.
        return HttpApi.carsService.getPositions()
                .subscribeOn(Schedulers.io())
                .map { it.nums?.mapNotNull {
                    try {
                        it.toCar()
                    } catch (e: Exception) {
                        Log.e(TAG, "could not parse car", e)
                        FirebaseCrashlytics.getInstance().recordException(e)
                        null
                    }
                } ?: emptyList() } //default to empty list if result is null
                //compute the start of the last standing from the previously stored data of each car
                .map { newData -> sequence {
                    // Each stored row is read before the insert below replaces it; toList forces
                    // the sequence inside the map, on the io thread.
                    for (data in newData) {
                        val prevData = carDao.get(data.regNo)
                        data.startOfLastStandingWithPosition = calcStartOfLastStanding(data, prevData)
                        yield(data)
                    }
                }.toList() }
                .monitorExecutionOn(isCarGetterExecuting)
                .doOnSuccess {
                    // Cars missing from the response keep their old rows, since insert deletes
                    // nothing.
                    carDao.insert(*it.toTypedArray())
                }
                .doOnError {
                    Log.e(TAG, "error refreshing allCars", it)
                    UserMessaging.sendError(R.string.common_error_could_not_load_cars)
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
                .map { true }
                .onErrorReturn { false }
    }

    /**
     * Removes every row.
     */
    fun clearData() = carDao.deleteAll()

    /**
     * Resets the standing start of every car.
     */
    fun clearStandingsData() {
        carDao.clearStartOfLastStandingForAll()
        Log.d(TAG, "standings data cleared")
    }

    /**
     * An unknown regNo stops the chain at the null from get. A reading no newer than lastUpdated
     * is dropped; for example, stored 5000 and time 4000 writes nothing.
     */
    fun updatePosition(regNo: String, lat: Double, lng: Double, speed: Float, time: Long, inAdvance: Boolean) {
        carDao.get(regNo)
                ?.apply {
                    // return is non-local, so it leaves updatePosition before anything is written.
                    lastUpdated?.let { if (it >= time) return }
                    this.lat = lat
                    this.lng = lng
                    this.speed = speed
                    this.lastUpdated = time
                    this.inAdvance = inAdvance

                    // lastUpdatedAny only ever moves forward.
                    if (time > lastUpdatedAny)
                        lastUpdatedAny = time
                }
                ?.apply {
                    // The stored row is still the previous data: the update is written below.
                    startOfLastStandingWithPosition = calcStartOfLastStanding(this, carDao.get(regNo))
                }
                ?.also { carDao.update(it) }
    }

    /**
     * Follows the same newer-than-stored rule, here against voltageTime, and leaves the standing
     * start alone.
     */
    fun updateVoltage(regNo: String, voltage: Float, time: Long) {
        carDao.get(regNo)
                ?.apply {
                    voltageTime?.let { if (it >= time) return }
                    this.voltage = voltage
                    this.voltageTime = time

                    if (time > lastUpdatedAny)
                        lastUpdatedAny = time
                }
                ?.also { carDao.update(it) }
    }

    /**
     * State 1 means on; any other value means off. A row is written only when the state changes,
     * so lastIgnition stays the time of the last change. For example, repeated "on" readings at 10
     * and 20 after an on at 5 keep 5.
     */
    fun updateIgnition(regNo: String, state: Int, time: Long) {
        carDao.get(regNo)
                ?.apply {
                    lastIgnition?.let { if (it >= time) return }
                    val isIgnition = state == 1
                    if (ignition != isIgnition) {
                        ignition = isIgnition
                        lastIgnition = time

                        if (time > lastUpdatedAny)
                            lastUpdatedAny = time

                        carDao.update(this)
                    }
                }
    }

    /**
     * The reading is ignored for cars without hydraulics. Unlike ignition, it is written even when
     * the state is unchanged, so lastHydraulics tracks the latest reading.
     */
    fun updateHydraulics(regNo: String, state: Int, time: Long) {
        carDao.get(regNo)
                ?.apply {
                    lastHydraulics?.let { if (it >= time) return }
                    if (hasHydraulics) {
                        hydraulicsIO = state == 1
                        lastHydraulics = time

                        if (time > lastUpdatedAny)
                            lastUpdatedAny = time

                        carDao.update(this)
                    }
                }
    }

    /**
     * The form keys are indexed per list; for example, on = [A, B] gives cars_locked[0]=A and
     * cars_locked[1]=B. On success a refresh reloads stored states, unless one is already running.
     */
    fun setImmobilizer(turnOnRegIds: List<String>, turnOffRegIds: List<String>): Single<ApiImmConfirmResponse> {
        val argMap = HashMap<String, String>()
        turnOnRegIds.forEachIndexed { i, regId -> argMap["cars_locked[$i]"] = regId }
        turnOffRegIds.forEachIndexed { i, regId -> argMap["cars_unlocked[$i]"] = regId }

        return HttpApi.immobilizerService.setImmobilizer(argMap)
                .subscribeOn(Schedulers.io())
                .doOnSuccess { refreshCars().safeSubscribe().addTo(disposables) }
    }

    /**
     * Keeps the previous standing start unless the car has just stopped. For example, previous
     * speed 30 at 1000 and current speed 0 at 1600 gives 1000. With no previous row, a stopped car
     * with ignition on at 500 and a position at 800 gives 800.
     */
    fun calcStartOfLastStanding(currentData: Car, prevData: Car?): Long? {
        val lastUpdated = currentData.lastUpdated
        return when {
            //no position data or the car is driving: keep the previous standing start
            lastUpdated == null || currentData.isMovementOfADrivingCar() -> prevData?.startOfLastStandingWithPosition
            //the car was driving before: the standing starts with the previous data, or with the current one if there is none
            prevData?.isMovementOfADrivingCar() == true -> prevData?.lastUpdated ?: lastUpdated
            //the car was sitting with ignition on
            prevData?.speed == null && currentData.ignition -> {
                // Once the ignition is on, the standing can only be dated when the position came
                // after the ignition change.
                when (val lastIgnition = currentData.lastIgnition) {
                    null -> prevData?.startOfLastStandingWithPosition
                    else -> when {
                        //the position was reported after the ignition was turned on
                        lastUpdated > lastIgnition ->
                            //return prevData time or if null - lastUpdated
                            prevData?.lastUpdated ?: lastUpdated
                        else -> prevData?.startOfLastStandingWithPosition
                    }
                }
            }
            else -> prevData?.startOfLastStandingWithPosition
        }
    }
}

/**
 * The Car is built only inside safeLet over the car id and registration number.
 */
fun Num.toCar(): Car? {
    return safeLet(vcar_id?.id, extended_car_info?.carRegNo) { carId, carRegNo ->

        val deviceRemoved = device_removed == "1"
        val fuel: Double? = fuel_in_tank?.liters?.toDouble()
        // Server seconds become milliseconds; for example, 1500 becomes 1500000.
        val timestamp: Long? = fuel_in_tank?.time?.times(1000)
        val hydr = hydr == 1
        // A null iotypes list means no hydraulics.
        val hydraulics = iotypes?.any { it.type == "hydraulics" } ?: false
        // A date that does not parse becomes null.
        val hydrDateInMillis = hydr_date?.toLongOrNull()?.times(1000)

        val ignition = ignition == 1
        val udateInMillis = udate?.times(1000)
        // A missing value becomes 0, the epoch, so getStatus reports IDLE24 unless the car is
        // removed.
        val lasttimeAnydataInMillis = (lasttime_anydata?.times(1000)) ?: 0L

        val ignitionDateInMillis: Long? = this.ignition_date?.toLongOrNull()?.times(1000)
        val immobilizerAllowed = this.immobilizer_allowed
        val immobilizerLocked = this.immobilizer_locked

        val carModel = extended_car_info?.carModel
        val carUserName = extended_car_info?.carUserName
        val driverName = extended_car_info?.driverName
        val driverSurname = extended_car_info?.driverSurname

        val onCheapOp = on_cheap_op == "1"
        val inAdvance = in_advance == "1"
        val externalVoltage = external_voltage?.voltage
        val externalVoltageTimestamp = external_voltage?.time?.times(1000)
        val temperatures = temperatures?.mapNotNull { it.toTemperature() } ?: emptyList()

        // The arguments are positional and must follow the constructor order: carUserName fills
        // carName and immobilizer_allowed fills immobilizerEnabled.
        // startOfLastStandingWithPosition keeps its null default for the caller to set.
        Car(
            carId
            , carRegNo
            , deviceRemoved
            , lat
            , lon
            , speed
            , fuel
            , timestamp
            , hydr
            , hydraulics
            , hydrDateInMillis
            , ignition
            , udateInMillis
            , lasttimeAnydataInMillis
            , ignitionDateInMillis
            , carModel
            , carUserName
            , driverName
            , driverSurname
            , onCheapOp
            , inAdvance
            , externalVoltage
            , externalVoltageTimestamp
            , temperatures
            , immobilizerAllowed
            , immobilizerLocked
        )
    }
}

/**
 * The Temperature is built only inside safeLet over value and time, with time converted to
 * milliseconds. Null results are dropped by the mapNotNull in toCar.
 */
fun ApiTemperature.toTemperature(): Temperature? {
    return safeLet(value, time) { value, time ->
        Temperature(
            displayId = this.display_sensor_id ?: "",
            value = value,
            time = time.times(1000)
        )
    }
}
