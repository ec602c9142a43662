/*
 * Drives the AI model module through HostedModule under Robolectric. Each test sets the shadow
 * ActivityManager's total RAM, then checks the tier's model name, the RAM figure the module
 * reports, and whether the tier's model file is found.
 */
package com.prinoro.daytrace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = HostedModule(DayTraceAIModelModule())

    @Test
    fun modelNameFollowsRamTier() {
        val gb = 1024L * 1024 * 1024
        // Each step down in RAM picks a smaller model, and 2 GB gets none. One host serves all
        // four cases, so the module must read RAM on every call rather than once.
        for ((ram, name) in listOf(8 * gb to "Gemma 4 E4B", 6 * gb to "Gemma 4 E2B", 3 * gb to "Gemma 3 1B", 2 * gb to "unavailable")) {
            setRam(ram)
            assertEquals(name, host.call("getModelName"))
        }
    }

    @Test
    fun deviceRamIsRoundedToOneDecimal() {
        setRam(6_000_000_000L)
        // 6,000,000,000 bytes / 1024³ ≈ 5.588 GB, which rounds to 5.6.
        assertEquals(5.6, host.call("getDeviceRAM"))
    }

    @Test
    fun modelIsAvailableOnceTheTierFileIsInPlace() {
        setRam(3L * 1024 * 1024 * 1024)
        assertFalse(host.call("isModelAvailable") as Boolean)
        // 3 GB is the tier whose file is gemma3-1b-it-int4.task. That file existing in
        // filesDir/models, whatever it contains, is enough to count as available.
        File(app.filesDir, "models").apply { mkdirs() }.resolve("gemma3-1b-it-int4.task").writeText("weights")
        assertTrue(host.call("isModelAvailable") as Boolean)
    }
}
