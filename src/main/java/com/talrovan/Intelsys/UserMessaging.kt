/*
 * Broadcasts user-facing messages and errors through one shared subject. The send methods wrap
 * text or a resource id in a UserMessage, and getAll exposes the stream.
 */
package com.talrovan.Intelsys

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object UserMessaging {
    /**
     * A PublishSubject replays nothing, so any message sent while no observer is subscribed is
     * lost.
     */
    private val messagesSubject = PublishSubject.create<UserMessage>()

    fun sendMessage(text: String) {
        messagesSubject.onNext(UserMessage(text, textRes = null, type = UserMessageType.NORMAL))
    }

    fun sendMessage(text: Int) {
        messagesSubject.onNext(UserMessage(text = null, textRes = text, type = UserMessageType.NORMAL))
    }

    fun sendError(text: String) {
        messagesSubject.onNext(UserMessage(text, textRes = null, type = UserMessageType.ERROR))
    }

    fun sendError(text: Int) {
        messagesSubject.onNext(UserMessage(text = null, textRes = text, type = UserMessageType.ERROR))
    }

    fun getAll(): Observable<UserMessage> = messagesSubject
}
