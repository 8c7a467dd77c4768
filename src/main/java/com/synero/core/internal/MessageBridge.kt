/*
 * The IMessageBridge that PluginManager hands to the plug-ins. `call` runs the handler registered
 * under a tag: a plain handler's reply is returned, while an async handler runs on a coroutine,
 * `call` returns "" at once and the reply goes back to C++ through `callCpp` under the same tag.
 */
package com.synero.core.internal

import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class MessageBridge(private val _logger: ILogger) : IMessageBridge {
    private val _handlers = ConcurrentHashMap<String, (String) -> String>()
    private val _asyncHandlers = ConcurrentHashMap<String, suspend (String) -> String>()
    private val _scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun call(tag: String, message: String): String {
        _handlers[tag]?.let { return it(message) }
        val asyncHandler = _asyncHandlers[tag]
        if (asyncHandler == null) {
            _logger.warn("No handler registered for $tag")
            return ""
        }
        _scope.launch {
            try {
                callCpp(tag, asyncHandler(message))
            } catch (e: Exception) {
                _logger.error("Handler for $tag failed: ${e.message}", e)
            }
        }
        return ""
    }

    override fun callCpp(tag: String, message: String) {
        UnityMessageBridge.callCpp(tag, message)
    }

    override fun callCpp(tag: String) {
        callCpp(tag, "")
    }

    override fun registerHandler(tag: String, handler: (String) -> String) {
        _handlers[tag] = handler
    }

    override fun registerAsyncHandler(tag: String, handler: suspend (String) -> String) {
        _asyncHandlers[tag] = handler
    }

    override fun deregisterHandler(tag: String) {
        _handlers.remove(tag)
        _asyncHandlers.remove(tag)
    }
}
