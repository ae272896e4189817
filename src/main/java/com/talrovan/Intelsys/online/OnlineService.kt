/*
 * Keeps a websocket open to the server's /online endpoint and routes each incoming JSON message by
 * its "message" field into a per-type PublishProcessor. Three of those streams (positions,
 * external voltage and io alarms) are parsed and written into CarsRepository. onCreate builds the
 * socket and wires every subscription, onStartCommand then connects, and onDestroy tears
 * everything down. A "request_session_id" message starts a lookup of a session id scraped from the
 * main page, and the socket answers with that id; the id is fetched again whenever HttpApi's
 * reauth broadcast fires.
 */
package com.talrovan.Intelsys.online

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.jakewharton.rx.replayingShare
import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class OnlineService : Service() {
    companion object {
        val TAG: String = OnlineService::class.java.simpleName
        /**
         * Upper bound on raw socket messages queued while the dispatcher lags; once 1000 are
         * waiting, each new message evicts the oldest.
         */
        val BUFFER_SIZE = 1000L
    }
    private lateinit var socket: OnlineSocket

    /**
     * Assigned in doOnSubscribe during onCreate, so onDestroy can cancel the dispatcher.
     */
    private lateinit var messagesSubscription: Subscription
    /**
     * Each processor carries messages of a single type from the dispatcher in onCreate to whatever
     * subscribes to it.
     */
    private val positionsProcessor = PublishProcessor.create<JSONObject>()
    private val canRpmProcessor = PublishProcessor.create<JSONObject>()
    private val canCoolantTempProcessor = PublishProcessor.create<JSONObject>()
    private val canBoostProcessor = PublishProcessor.create<JSONObject>()
    private val canTiltTrimProcessor = PublishProcessor.create<JSONObject>()
    private val canFuelRateProcessor = PublishProcessor.create<JSONObject>()
    private val canTotalHoursProcessor = PublishProcessor.create<JSONObject>()
    private val canAlternatorVoltageProcessor = PublishProcessor.create<JSONObject>()
    private val canThrottleProcessor = PublishProcessor.create<JSONObject>()
    private val ioAlarmProcessor = PublishProcessor.create<JSONObject>()
    private val canGearProcessor = PublishProcessor.create<JSONObject>()
    private val externalVoltageProcessor = PublishProcessor.create<JSONObject>()

    /**
     * Collects one subscription per addParser call so onDestroy can cancel them all.
     */
    private val parserSubscriptions = arrayListOf<Subscription>()

    private val disposables = CompositeDisposable()

    /**
     * startWith(Unit) makes the first subscriber trigger a fetch at once, and each reauth
     * broadcast triggers another. replayingShare hands the most recent id to new subscribers, so
     * take(1) in handleSessionIdRequest can complete without waiting for a fresh page.
     */
    private val onlineSessionId = HttpApi.reauthBroadcastPublisher
        .startWith(Unit)
        .flatMapSingle {
            Log.d(TAG, "getting new online session id...")
            HttpApi.configService.getMainPage()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map {
                    Log.d(TAG, "got response fo main. length:${it.length}")
                    // A page without a match becomes an empty string, which handleSessionIdRequest
                    // treats as a failed lookup.
                    findOnlineSessionId(it) ?: ""
                }
        }.replayingShare()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // The host comes from HttpApi.app, and the socket pings every 5 seconds.
        socket = OnlineSocket.Builder.with("wss://${HttpApi.app}/online").apply {
            setPingInterval(5, TimeUnit.SECONDS)
        }.build()

        // subscribeOn with doOnSubscribe captures the upstream subscription. The buffer with
        // DROP_OLDEST keeps a burst of socket traffic from failing the stream and favours newer
        // messages over older ones.
        socket.messagesProcessor
            .publish {
                it
            }
            .subscribeOn(Schedulers.computation())
            .doOnSubscribe {
                messagesSubscription = it
            }
            .onBackpressureBuffer(BUFFER_SIZE, { }, BackpressureOverflowStrategy.DROP_OLDEST)
            .observeOn(Schedulers.computation())
            .safeSubscribe {
                // Any type beginning with "io_alarm" goes to the alarm processor, whatever its
                // suffix. Every other type must match exactly, and a type with no branch is logged
                // and dropped.
                if (it.has("message")) {
                    val message = it.getString("message")

                    if (message.startsWith("io_alarm")) {
                        ioAlarmProcessor.onNext(it)
                    }

                    else if (message == "can_engine_rpm") canRpmProcessor.onNext(it)
                    else if (message == "can_coolant_temperature") canCoolantTempProcessor
                        .onNext(it)
                    else if (message == "can_engine_boost_pressure") canBoostProcessor.onNext(it)
                    else if (message == "can_engine_tilt_trim") canTiltTrimProcessor.onNext(it)
                    else if (message == "can_fuel_rate") canFuelRateProcessor.onNext(it)
                    else if (message == "can_engine_total_hours") canTotalHoursProcessor.onNext(it)
                    else if (message == "can_alternator_voltage") canAlternatorVoltageProcessor
                        .onNext(it)
                    else if (message == "throttle_position") canThrottleProcessor.onNext(it)
                    else if (message == "can_transmission_gear") canGearProcessor.onNext(it)
                    else if (message == "external_voltage")
                        externalVoltageProcessor.onNext(it)
                    else if (message == "obd_data") {
                        // ignore
                    }
                    else if (message == "position") {
                        positionsProcessor.onNext(it)
                    }
                    else if (message == "rpm_status") {
                        // ignore
                    }
                    else if (message == "can_engine_load") {
                        // ignore
                    }
                    else if (message == "request_session_id") {
                        // Replies asynchronously, so the dispatcher does not wait for the page
                        // fetch.
                        handleSessionIdRequest()
                    }
                    else {
                        Log.w(TAG, "unrecognized online message type: $it")
                    }
                }
                else {
                    Log.w(TAG, "online message did not contain 'message' property: $it")
                }
            }

        addParser(positionsProcessor) {
            // Speed is multiplied by 3.6, the m/s-to-km/h factor, so 10 becomes 36. Time is
            // multiplied by 1000 (seconds to milliseconds), and in_advance counts as true only
            // when it is exactly 1.
            val positions = Gson().fromJson(it.toString(), OnlinePositionsData::class.java)
            if (positions != null) {
                CarsRepository.updatePosition(
                    regNo = positions.regNo,
                    lat = positions.lat,
                    lng = positions.lon,
                    speed = positions.speed * 3.6f,
                    time = positions.time * 1000,
                    inAdvance = positions.in_advance == 1
                )
            } else {
                Log.e(TAG, "cannot parse online positions message")
            }
        }

        addParser(externalVoltageProcessor) {
            // Voltage is converted to Float and time to milliseconds the same way as in the
            // position parser.
            val data = Gson().fromJson(it.toString(), OnlineExternalVoltage::class.java)
            if (data != null) {
                CarsRepository.updateVoltage(
                    regNo = data.regNo,
                    voltage = data.voltage.toFloat(),
                    time = data.time * 1000
                )
            } else {
                Log.e(TAG, "cannot parse online external voltage message")
            }
        }

        addParser(ioAlarmProcessor) {
            val data = Gson().fromJson(it.toString(), OnlineIOAlarm::class.java)
            if (data != null) {
                // Ignition events update ignition state, and the listed digital inputs all map to
                // hydraulics. Any other alarm type is parsed and then ignored.
                when (data.type) {
                    "ignition" -> CarsRepository.updateIgnition(
                        regNo = data.regNo,
                        state = data.state,
                        time = data.time * 1000
                    )
                    "d_input14",
                    "d_input_1", "d_input_2", "d_input_3",
                    "d_input_4", "d_input_5", "d_input_6" -> CarsRepository.updateHydraulics(
                        regNo = data.regNo,
                        state = data.state,
                        time = data.time * 1000
                    )
                    else -> {

                    }
                }
            } else {
                Log.e(TAG, "cannot parse online ioalarm message")
            }
        }
    }

    /**
     * Subscribes parse to the source on the computation scheduler. onBackpressureLatest keeps only
     * the newest unprocessed message, so if parse is slow, messages in between are skipped rather
     * than queued.
     */
    private fun addParser(source: PublishProcessor<JSONObject>, parse: (JSONObject) -> Unit) {
        source
            .publish { it }
            .subscribeOn(Schedulers.computation())
            .doOnSubscribe {
                parserSubscriptions.add(it)
            }
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
            .subscribe(parse)
    }

    /**
     * Sends a "ping" frame with an empty payload.
     */
    private fun handlePing() {
        Log.d(TAG, "responding to ping...")
        socket.send("ping", emptyMap())
    }

    /**
     * Takes one id from the shared stream. A blank id invalidates the HTTP session and stops this
     * service, while an error is logged and reported to Crashlytics. The disposable joins
     * disposables so a lookup still pending is cancelled in onDestroy.
     */
    private fun handleSessionIdRequest() {
        Log.d(TAG, "Handling online session id request...")
        onlineSessionId
            .take(1)
            .singleOrError()
            .subscribeBy(
                onError = {
                    Log.e(TAG, "could not establish Online connection", it)
                    FirebaseCrashlytics.getInstance().recordException(it)
                },
                onSuccess = {
                    Log.d(TAG, "online session id: $it")
                    if (it.isNotBlank()) {
                        socket.send("session_id", hashMapOf("session_id" to it))
                    }
                    else {
                        Log.e(TAG, "could not find OnlineSessionId")
                        HttpApi.triggerInvalidSession()
                        stopSelf()
                    }
                }
            ).addTo(disposables)
    }

    fun findOnlineSessionId(html: String): String? {
        // Finds the first `return "` followed by exactly 32 hex characters and a closing quote;
        // group 1 is the hex alone. A run of 31 characters or a non-hex letter gives null. The
        // pattern is compiled on every call.
        val matcher = Pattern.compile("return \"([A-Fa-f0-9]{32})\"").matcher(html)
        if (matcher.find()) {
            return matcher.group(1)
        }
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Connecting happens here rather than in onCreate. START_STICKY asks the system to restart
        // the service after it is killed, and onStartCommand then connects again.
        socket.connect()
        Log.i(TAG, "Online started")
        return START_STICKY
    }

    override fun onDestroy() {
        // Pending session lookups are disposed first, then the dispatcher and parsers are
        // cancelled, and only then is the socket terminated. This order stops the pipelines from
        // emitting into a closed socket.
        disposables.dispose()

        messagesSubscription.cancel()

        parserSubscriptions.forEach { it.cancel() }
        // Clearing the list drops the cancelled subscriptions held by this instance.
        parserSubscriptions.clear()

        socket.terminate()

        Log.i(TAG, "Online destroyed")

        super.onDestroy()
    }
}
