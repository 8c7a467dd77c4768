/*
 * Android Log wrapper that writes under one fixed tag and drops any message whose priority is
 * below the mutable logLevel threshold.
 */
package com.synero.core

import android.util.Log

/**
 * logLevel uses the android.util.Log priority constants, so with Log.WARN (5) set, debug (3) and
 * info (4) are suppressed while warn and error pass.
 */
class Logger @JvmOverloads constructor(
    private val _tag: String,
    var logLevel: Int = Log.VERBOSE,
) : ILogger {
    override fun error(message: String) {
        if (logLevel <= Log.ERROR) {
            Log.e(_tag, message)
        }
    }

    override fun error(
        message: String,
        th: Throwable,
    ) {
        if (logLevel <= Log.ERROR) {
            Log.e(_tag, message, th)
        }
    }

    override fun warn(message: String) {
        if (logLevel <= Log.WARN) {
            Log.w(_tag, message)
        }
    }

    override fun debug(message: String) {
        if (logLevel <= Log.DEBUG) {
            Log.d(_tag, message)
        }
    }

    override fun info(message: String) {
        if (logLevel <= Log.INFO) {
            Log.i(_tag, message)
        }
    }
}
