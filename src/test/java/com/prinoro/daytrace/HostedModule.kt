/*
 * Test harness shared by the module tests. HostedModule gives a module an AppContext and builds
 * its definition once. It calls functions by name, turning settled promises into return values or
 * thrown CodedExceptions. setRam sets the device's total RAM on the shadow ActivityManager.
 */
package com.prinoro.daytrace

import android.app.ActivityManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Starts a module as the app host does, through the Expo stand-in, and records the events it sends. */
class HostedModule(val module: Module, context: Context = RuntimeEnvironment.getApplication()) {
    /**
     * Every sent event with its body, in send order. A CopyOnWriteArrayList lets events be added
     * from any thread while a test filters or clears the list.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    val definition: ModuleDefinitionData

    init {
        // This must come before definition(): appContext is lateinit in Module, and sendEvent
        // reads its listener.
        module.appContext = AppContext(context).apply { eventListener = { name, body -> events += name to body } }
        definition = module.definition()
    }

    /** Calls a function as the app's JavaScript does and waits for its settled promise. */
    fun call(name: String, vararg args: Any?): Any? = definition.call(name, *args).await()

    /** Calls a function that must reject, and gives its rejection. */
    fun rejection(name: String, vararg args: Any?): CodedException {
        try {
            call(name, *args)
        } catch (e: CodedException) {
            return e
        }
        throw AssertionError("$name resolved")
    }

    /**
     * Gives the bodies only. An event sent with a null body makes the !! throw.
     */
    fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second!! }
}

/** Sets the device's total RAM, which picks the model tier. */
fun setRam(bytes: Long) {
    val am = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Only totalMem is set; the other MemoryInfo fields keep their defaults.
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = bytes })
}
