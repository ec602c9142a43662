// Stand-in for Expo modules core's Module (the app host's API).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    /** Set by the host before it asks for the definition. */
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.eventListener(name, body)
    }

    abstract fun definition(): ModuleDefinitionData
}
