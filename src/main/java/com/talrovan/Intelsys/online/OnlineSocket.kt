/*
 * Holds at most one OkHttp WebSocket. connect() opens it, and its listener parses each text frame
 * into a JSONObject and pushes it to messagesProcessor. send() does nothing while no socket is
 * open, and terminate() closes the socket and forgets it. Instances come only from Builder.
 */
package com.talrovan.Intelsys.online

import android.util.Log
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Live stream client over OkHttp's WebSocket. Each text frame from the server is one JSON object;
 * send(event, data) writes `{"event": event, "data": {...}}`.
 */
class OnlineSocket private constructor(private val url: String, private val client: OkHttpClient) {
    /**
     * Serialized so frames pushed from OkHttp's reader thread reach subscribers one at a time.
     * Being a PublishProcessor, it gives late subscribers only the frames that arrive after they
     * subscribe.
     */
    val messagesProcessor: FlowableProcessor<JSONObject> = PublishProcessor.create<JSONObject>().toSerialized()
    private var webSocket: WebSocket? = null

    fun connect() {
        // Closes any earlier socket so two never stream at once.
        terminate()
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messagesProcessor.onNext(JSONObject(text))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(OnlineService.TAG, "online socket failed", t)
            }
        })
    }

    fun send(event: String, data: Map<String, Any>) {
        webSocket?.send(JSONObject().put("event", event).put("data", JSONObject(data)).toString())
    }

    fun terminate() {
        // 1000 is the WebSocket code for a normal closure.
        webSocket?.close(1000, null)
        webSocket = null
    }

    class Builder private constructor(private val url: String) {
        private val client = OkHttpClient.Builder()

        fun setPingInterval(interval: Long, unit: TimeUnit) {
            client.pingInterval(interval, unit)
        }

        fun build() = OnlineSocket(url, client.build())

        companion object {
            fun with(url: String) = Builder(url)
        }
    }
}
