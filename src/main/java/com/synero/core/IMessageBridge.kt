/*
 * String-tagged messaging contract: handlers are registered per tag and return string replies, and
 * calls send a tagged message.
 */
package com.synero.core

interface IMessageBridge {

    fun call(
        tag: String,
        message: String,
    ): String

    fun callCpp(
        tag: String,
        message: String,
    )

    fun callCpp(tag: String)

    fun registerHandler(
        tag: String,
        handler: ((String) -> String),
    )

    /**
     * Async variant of registerHandler; the handler is a suspend function.
     */
    fun registerAsyncHandler(
        tag: String,
        handler: (suspend (String) -> String),
    )

    /**
     * Removes the handler stored under this tag.
     */
    fun deregisterHandler(tag: String)
}
