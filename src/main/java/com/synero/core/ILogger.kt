/*
 * Logging contract with four severity levels, plus error logging with a throwable.
 */
package com.synero.core

interface ILogger {
    fun debug(message: String)

    fun info(message: String)

    fun warn(message: String)

    fun error(message: String)

    fun error(
        message: String,
        th: Throwable,
    )
}
