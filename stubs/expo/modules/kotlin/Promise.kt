// Stand-in for Expo modules core's Promise (the app host's API): settled once by the module,
// awaited by the host.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Promise {
    private val settled = CompletableFuture<Any?>()

    fun resolve(value: Any?) {
        settled.complete(value)
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        settled.completeExceptionally(CodedException(code, message, cause))
    }

    /** Host side: the resolved value; a rejection is thrown as its CodedException. */
    fun await(seconds: Long = 30): Any? = try {
        settled.get(seconds, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
}

/** A rejection as the host's JavaScript sees it: a code and a message. */
class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
