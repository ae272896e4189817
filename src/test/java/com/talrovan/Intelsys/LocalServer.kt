package com.talrovan.Intelsys

import android.os.Looper
import com.talrovan.Intelsys.api.HttpApi
import io.reactivex.observers.BaseTestConsumer
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import stubserver.TrackingServer

/** The local replacement server of stubs/server, started once for all tests on the port the app's settings name. */
object LocalServer {
    val server: TrackingServer by lazy { TrackingServer.start(8443, File("stubs/server/data.json")) }

    /** Logs in as the login screen does: the server's session cookie, and the credentials kept in Prefs. */
    fun login(user: String = "demo", password: String = "demo123") {
        server
        prefs.lastUsername = user
        prefs.lastPassword = password
        HttpApi.loginService.login(user, password).blockingGet()
    }
}

/** Runs the main looper until [consumer] has [count] values: the app hands its results to the main thread. */
fun <T : BaseTestConsumer<*, *>> T.awaitOnMain(count: Int = 1, seconds: Int = 10): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (valueCount() < count && errorCount() == 0 && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return this
}

/** Runs the main looper, 20 ms of its clock at a time, until [cond] holds: the app loads its data on io threads (30 s for a loaded machine). */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms]: long enough for an answer the server was asked to delay. */
fun idleFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitFor("$ms ms") { System.currentTimeMillis() > end } }

/** Runs [block] on a thread of its own, as the app reaches Room: never on the main thread. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
