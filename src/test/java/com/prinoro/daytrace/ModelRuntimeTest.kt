/*
 * Loads a model at each RAM tier and checks init, close, destroy, whole and streamed summaries,
 * and testModel. Both runtimes here only check that the file is readable and reply with the
 * prompt's user text, so replies can be compared with the input.
 */
package com.prinoro.daytrace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

/** Each job runs on both runtimes: a `.task` file in MediaPipe, a `.litertlm` file in LiteRT-LM. */
@RunWith(RobolectricTestRunner::class)
class ModelRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept beside the host so the test can read the module's runtime fields directly.
     */
    private val module = DayTraceAIModelModule()
    private val host = HostedModule(module)
    private val events = "09:10 Calendar: standup\n12:30 Maps: Riverside Cafe"
    /**
     * The key is RAM in GB. The map keeps insertion order, so loops load MediaPipe's file first,
     * then LiteRT-LM's.
     */
    private val runtimes = mapOf(3L to "gemma3-1b-it-int4.task", 6L to "gemma-4-E2B-it.litertlm")

    /** Sets the RAM tier and writes that tier's model file, then loads it. */
    private fun load(ramGb: Long) {
        setRam(ramGb * 1024 * 1024 * 1024)
        // Clearing the folder leaves only this tier's file. It only needs to be readable, not hold
        // real weights.
        File(app.filesDir, "models").apply { deleteRecursively(); mkdirs() }.resolve(runtimes.getValue(ramGb)).writeText("weights")
        assertEquals("Model loaded successfully", host.call("initModel"))
    }

    @Test
    fun initModelLoadsEachKindOfFileAndCloseModelReleasesIt() {
        load(3)
        assertTrue(module.llmInference != null && module.liteRtEngine == null)
        load(6)
        // Loading the 6 GB file drops the MediaPipe runtime, so only one runtime is held at a
        // time.
        assertTrue(module.liteRtEngine != null && module.llmInference == null)
        assertEquals(true, host.call("closeModel"))
        // NOT_INITIALIZED is the module's own rejection code, not the host's ERR_FUNCTION_CALL.
        assertEquals("NOT_INITIALIZED", host.rejection("generateSummary", events, "English").code)
    }

    @Test
    fun initModelRejectsWithNoModelFile() {
        assertEquals("INIT_ERROR", host.rejection("initModel").code)
        assertFalse(module.isModelLoaded)
    }

    @Test
    fun onDestroyReleasesTheRuntime() {
        load(6)
        host.definition.destroy()
        // awaitTermination returns true only if OnDestroy shut the executor down and it finished
        // within 10 s.
        assertTrue(module.aiExecutor.awaitTermination(10, TimeUnit.SECONDS))
        assertFalse(module.isModelLoaded)
        assertNull(module.liteRtEngine)
    }

    @Test
    fun generateSummaryCarriesTheEventsOnEachRuntime() {
        assertEquals("NOT_INITIALIZED", host.rejection("generateSummary", events, "English").code)
        for (ram in runtimes.keys) {
            load(ram)
            // The reply echoes the user text, so the events appear in it.
            assertTrue(events in host.call("generateSummary", events, "English") as String)
        }
    }

    @Test
    fun generateSummaryStreamSendsTheReplyAsTokensOnEachRuntime() {
        for (ram in runtimes.keys) {
            load(ram)
            val whole = host.call("generateSummary", events, "English") as String
            // Drops events from earlier tiers and from the non-streamed call.
            host.events.clear()
            // The host has no built-in addListener or removeListeners, so these must be functions
            // in the module's own definition.
            host.call("addListener", "DayTraceToken")
            assertEquals("done", host.call("generateSummaryStream", events, "English"))
            host.call("removeListeners", 1.0)
            val tokens = host.eventsNamed("DayTraceToken")
            assertTrue(tokens.size > 2)
            assertEquals(whole, tokens.joinToString("") { it["token"] as String })
            // isComplete is true on the last token only.
            assertEquals(tokens.indices.map { it == tokens.lastIndex }, tokens.map { it["isComplete"] })
        }
    }

    @Test
    fun testModelRepliesOnEachRuntime() {
        for (ram in runtimes.keys) {
            load(ram)
            assertTrue((host.call("testModel") as String).isNotBlank())
        }
    }
}
