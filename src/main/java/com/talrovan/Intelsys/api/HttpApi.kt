/*
 * Builds one shared OkHttp client and the Retrofit services for the host held in app, and reports
 * session and connection state through Rx subjects. Every request passes through a logging
 * interceptor, one that signals on a 401, and one that records NONE, SERVER or NETWORK for
 * isIssue. initCookieJar must run before httpClient is first read, and app must be set before the
 * first service is created, since lazy initializers read both lateinit fields. reauthSingleton
 * logs in again with the saved credentials, syncs the FCM token, and then notifies
 * reauthBroadcastPublisher subscribers so they can fetch again.
 */
package com.talrovan.Intelsys.api

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.api.services.AlertsApiService
import com.talrovan.Intelsys.api.services.ApiLoginStatus
import com.talrovan.Intelsys.api.services.CarsApiService
import com.talrovan.Intelsys.api.services.ConfigApiService
import com.talrovan.Intelsys.api.services.FcmApiService
import com.talrovan.Intelsys.api.services.FencesApiService
import com.talrovan.Intelsys.api.services.HistoryApiService
import com.talrovan.Intelsys.api.services.ImmobilizerApiService
import com.talrovan.Intelsys.api.services.LoginApiService
import com.talrovan.Intelsys.api.services.PlacesApiService
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

object HttpApi {
    private val TAG = HttpApi::class.java.simpleName
    private const val CLIENT = "client_www"

    /**
     * A PublishSubject, so subscribers see only the 401s that happen after they subscribe; the
     * emitted 1 only marks the event.
     */
    private val invalidSessionPublisher: PublishSubject<Int> = PublishSubject.create()
    /**
     * Starts at NONE and replays the latest value to each new subscriber; each finished response
     * overwrites it, so a success after an outage resets it to NONE.
     */
    private val networkServerIssuesSubject = BehaviorSubject.createDefault(Issue.NONE)

    /**
     * Host name used in every base URL; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: String
    private lateinit var cookieJar: ClearableCookieJar

    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        val ret = HttpLoggingInterceptor()
        // At Level.NONE the interceptor passes traffic through without logging it.
        ret.level = HttpLoggingInterceptor.Level.NONE
        ret
    }
    private val invalidSessionInterceptor: Interceptor by lazy {
        Interceptor { chain ->
            val request = chain.request()
            val response: Response = chain.proceed(request)
            // The 401 response is still returned to the caller; this interceptor only raises the
            // signal.
            if (response.code() == 401) {
                invalidSessionPublisher.onNext(1)
            }
            response
        }
    }
    private val networkServerIssueInterceptor: Interceptor by lazy {
        Interceptor { chain ->
            val request = chain.request()
            try {
                val response: Response = chain.proceed(request)
                // Only 5xx codes count as server issues; any other code, 4xx included, sets NONE.
                if (response.code() in 500..599) {
                    networkServerIssuesSubject.onNext(Issue.SERVER)
                } else {
                    networkServerIssuesSubject.onNext(Issue.NONE)
                }
                response
            } catch (e: Exception) {
                // IOExceptions, such as timeouts or lost connectivity, count as NETWORK, and any
                // other exception counts as SERVER; rethrowing keeps the call failing for its
                // caller.
                if (e is IOException) {
                    networkServerIssuesSubject.onNext(Issue.NETWORK)
                } else {
                    networkServerIssuesSubject.onNext(Issue.SERVER)
                }
                throw e
            }
        }
    }
    val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        // Application interceptors run in the order they are added, so the issue interceptor is
        // innermost, next to the network call.
        builder.addInterceptor(loggingInterceptor)
        builder.addInterceptor(invalidSessionInterceptor)
        builder.addInterceptor(networkServerIssueInterceptor)
        // Reads the lateinit cookieJar, so the first access to httpClient throws if initCookieJar
        // has not run.
        builder.cookieJar(cookieJar)
        builder.readTimeout(120, TimeUnit.SECONDS)
        builder.writeTimeout(120, TimeUnit.SECONDS)
        builder.build()
    }
    private val gson: Gson by lazy { Gson() }

    fun initCookieJar(context: Context) {
        // Calling this again after httpClient was built does not change the client, which keeps
        // the jar it captured.
        cookieJar = MyPersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
    }

    fun clearCookies() {
        cookieJar.clear()
        Log.d(TAG, "Cookies cleared")
    }

    /**
     * Lets code outside the interceptor raise the same signal as a 401.
     */
    fun triggerInvalidSession() {
        invalidSessionPublisher.onNext(1)
    }

    val isInvalidSession: Observable<Int>
        get() = invalidSessionPublisher

    val isIssue: Observable<Issue>
        get() = networkServerIssuesSubject

    enum class Issue {
        NONE,
        NETWORK,
        SERVER
    }

    /**
     * The credential reads run once, on first access, so later changes to the saved credentials
     * are not picked up. The `!!` reads happen outside the Rx chain, so a null
     * credential throws here rather than becoming FAILED. `share()` makes
     * concurrent subscribers share one login request instead of each starting their own.
     */
    val reauthSingleton: Flowable<ReauthResult> by lazy {
        loginService.login(prefs.lastUsername!!, prefs.lastPassword!!)
                .toFlowable()
                .flatMapSingle { apiLoginStatus: ApiLoginStatus ->
                    if (apiLoginStatus.loginStatus == "AUTHENTICATED" && apiLoginStatus.passwordStatus == "VALID") {
                        // The broadcast fires once login is accepted, whatever the token sync
                        // gives, yet the result is OK only if the token synced, so a valid login
                        // with a failed sync reports FAILED.
                        syncFcmToken().doOnSuccess { fcmTokenSynced: Boolean ->
                            reauthBroadcastPublisher.onNext(Unit)// Ok, reauth succeeded, just broadcast to everyone so they can re-fetch too
                            if (fcmTokenSynced) {
                                Log.d(TAG, "FCM token sync OK")
                            } else {
                                Log.e(TAG, "Failed syncing FCM token")
                            }
                        }.map { fcmTokenSynced: Boolean ->
                            (if (fcmTokenSynced) ReauthResult.OK else ReauthResult.FAILED)
                        }
                    } else {
                        // Network or parsing errors from login become FAILED through onErrorReturn
                        // below, unlike rejected credentials.
                        Single.just(ReauthResult.FAILED_BAD_CREDS)
                    }
                }
                .onErrorReturn { ReauthResult.FAILED }
                // Shared by the subscribers of one login; one that comes after it ended starts a new
                // login. It ends with its result, before that reaches each subscriber's main thread.
                .share()
                .observeOn(AndroidSchedulers.mainThread())
    }

    enum class ReauthResult {
        OK,
        FAILED,
        FAILED_BAD_CREDS
    }

    fun syncFcmToken(): Single<Boolean> {
        Log.d(TAG, "Syncing FCM token...")
        // Skips the request when the flag says the token was sent; nothing in this method sets
        // that flag.
        if(prefs.fcmTokenSent) {
            return Single.just(true)
        }
        // With no token available, returns false without calling the server.
        return FirebaseInstanceId.getInstance().token?.let {token ->
            Log.d(TAG, "Sending FCM token to server. UUID:"+ prefs.uuid)
            // Errors are logged and mapped to false, so this Single never errors.
            fcmService.storeToken(token, prefs.uuid)
                .subscribeOn(Schedulers.io())
                .map { true }
                .doOnError { Log.e(TAG, "Failed sending FCM token", it) }
                .onErrorReturn { false }
        }?: Single.just(false)
    }

    /**
     * Emits Unit after each accepted re-login; subscribers that join later miss earlier emissions.
     */
    val reauthBroadcastPublisher = PublishSubject.create<Unit>()

    private val retrofitBuilder: Retrofit.Builder by lazy {
        Retrofit.Builder()
                .addConverterFactory(JsonXmlConverterFactory(GsonConverterFactory.create(gson), SimpleXmlConverterFactory.create()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    /**
     * Each service is created on first access and then reused.
     */
    val loginService: LoginApiService by lazy { createService(LoginApiService::class.java) }

    val configService: ConfigApiService by lazy {
        createService(ConfigApiService::class.java)
    }

    val fcmService: FcmApiService by lazy { createService(FcmApiService::class.java) }

    val carsService: CarsApiService by lazy { createService(CarsApiService::class.java) }

    val fencesService: FencesApiService by lazy { createService(FencesApiService::class.java) }

    val placesService: PlacesApiService by lazy { createService(PlacesApiService::class.java)}

    val alertsService: AlertsApiService by lazy { createService(AlertsApiService::class.java)}

    val immobilizerService: ImmobilizerApiService by lazy { createService(ImmobilizerApiService::class.java)}

    val historyService: HistoryApiService by lazy { createService(HistoryApiService::class.java)}

    /**
     * baseUrl and client are set on the shared builder before each build, so every service gets
     * the same client; every caller here relies on the CLIENT default.
     */
    private fun <T> createService(serviceClass: Class<T>, apiEndpointUrl:String=CLIENT): T {
        return retrofitBuilder
                .baseUrl("https://$app/$apiEndpointUrl/")
                .client(httpClient)
                .build()
                .create(serviceClass)
    }
}
