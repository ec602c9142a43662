// Stand-in for Expo modules core's module definition DSL (the app host's API), with the host's side:
// call a function by name, get its value or settled promise, run OnDestroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData internal constructor(
    val name: String,
    private val functions: Map<String, ModuleFunction>,
    private val onDestroy: (() -> Unit)?
) {
    /**
     * Calls a function as the app's JavaScript does. A function that takes a Promise settles it
     * itself; any other one resolves with its value or rejects with what it throws.
     */
    fun call(functionName: String, vararg args: Any?): Promise {
        val function = functions[functionName] ?: error("$name has no function $functionName")
        val promise = Promise()
        val given = args.iterator()
        val converted = function.argTypes.map { type ->
            if (type == Promise::class) promise else convert(given.next(), type)
        }
        try {
            val value = function.body(converted)
            if (Promise::class !in function.argTypes) promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("ERR_FUNCTION_CALL", e.message, e)
        }
        return promise
    }

    fun destroy() {
        onDestroy?.invoke()
    }

    /** JavaScript numbers arrive as doubles; they take the Kotlin type that the function declares. */
    private fun convert(value: Any?, type: KClass<*>): Any? = when {
        // Values other than numbers pass through unchanged, so a mismatched argument fails at the
        // function's cast. Expo instead converts arguments by declared type and rejects what it
        // cannot convert.
        value !is Number -> value
        type == Long::class -> value.toLong()
        type == Int::class -> value.toInt()
        else -> value
    }
}

class ModuleFunction(val argTypes: List<KClass<*>>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionBuilder {
    private var name = ""
    @PublishedApi internal val functions = mutableMapOf<String, ModuleFunction>()
    private var onDestroy: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    /** Every event the module sends reaches the host's listener, so the names are not kept. */
    fun Events(vararg names: String) {}

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    /**
     * Function registers an async function here, so its value comes back through a promise. In
     * Expo, a Function returns synchronously to JavaScript.
     */
    inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) = AsyncFunction(name, body)

    fun <R> AsyncFunction(name: String, body: () -> R) {
        functions[name] = ModuleFunction(emptyList()) { body() }
    }

    // The typed forms are member extensions: they rank below the member above, so a lambda that
    // declares no parameters takes the no-argument form.
    inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) {
        functions[name] = ModuleFunction(listOf(classOf(typeOf<P0>()))) { a -> body(a[0] as P0) }
    }

    inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(
        name: String,
        noinline body: (P0, P1, P2) -> R
    ) {
        val types = listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()).map(::classOf)
        functions[name] = ModuleFunction(types) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    }

    @PublishedApi internal fun classOf(type: KType): KClass<*> = type.classifier as KClass<*>

    internal fun build() = ModuleDefinitionData(name, functions, onDestroy)
}
