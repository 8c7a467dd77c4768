/*
 * Routes serialized messages between native code and Unity. `call` forwards a tag and message to
 * the bridge held by `PluginManager` and returns its reply, while `callCpp` hands them to a
 * `Callback` registered earlier. `initialize` must run before `callCpp`, or `callCpp` throws
 * `IllegalStateException`.
 */
package com.synero.core.internal

class UnityMessageBridge {
    interface Callback {
        /**
         * Call back to C++.
         *
         * @param tag: Unique tag used to identify the method.
         * @param message: Serialized message.
         */
        fun callCpp(tag: String, message: String)
    }

    companion object {
        /**
         * Shared by every caller of the companion; a later `initialize` replaces the earlier
         * callback.
         */
        private var _callback: Callback? = null

        @JvmStatic
        fun initialize(callback: Callback) {
            _callback = callback
        }

        /**
         * Call to C#.
         *
         * @param tag: Unique tag used to identify the method.
         * @param message: Serialized message.
         */
        @JvmStatic
        fun call(tag: String, message: String): String {
            return PluginManager.instance.bridge.call(tag, message)
        }

        @JvmStatic
        fun callCpp(tag: String, message: String) {
            checkNotNull(_callback) { "Callback is not initialized" }.callCpp(tag, message)
        }
    }
}
