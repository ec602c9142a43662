/*
 * Reads the Android module class names from expo-module.config.json and builds each one by
 * reflection inside HostedModule. For each module it prints the value of every call listed under
 * its definition name, then destroys it before building the next.
 */
package com.prinoro.daytrace

import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app host's part, under Robolectric: creates each module that expo-module.config.json names,
 * with the application's context, and calls a few functions by name as the app's JavaScript would.
 * Not one of the tests; started by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Keyed by the definition's Name, not the class name. A module with no entry here is only
     * created and destroyed.
     */
    private val calls = mapOf(
        "DayTraceAIModel" to listOf("getDeviceRAM", "getModelName", "isModelAvailable"),
        "DayTraceLocationTracker" to listOf("getPermissionStatus", "isTracking")
    )

    @Test
    fun start() {
        // The path is relative, so it resolves against the process's working directory.
        val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
        for (i in 0 until modules.length()) {
            // Each listed class must be a Module with an accessible no-argument constructor, or
            // this line throws.
            val host = HostedModule(Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module)
            val name = host.definition.name
            for (function in calls[name].orEmpty()) {
                println("$name.$function() -> ${host.call(function)}")
            }
            // Runs the module's OnDestroy before the next module is built.
            host.definition.destroy()
        }
    }
}
