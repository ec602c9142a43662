/*
 * Tests the location module end to end under Robolectric. Permissions come from the shadow
 * application's grants. Fixes are simulated on the shadow LocationManager and reach the module
 * through the fused location client. Stored fixes are read back from a per-day list in
 * SharedPreferences.
 */
package com.prinoro.daytrace

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = HostedModule(DayTraceLocationTrackerModule())
    /**
     * Must match the day the module files fixes under, since one test writes the key
     * locations_<today> itself. A run that crosses midnight would look up the wrong day.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private var fixes = 0

    /** Delivers the next fix, 5 minutes and about 1 km after the one before, and runs the main looper. */
    private fun deliverFix(): Map<String, Any> {
        fixes++
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            // 0.01° of latitude is about 1.1 km. For example, the second fix sits at 48.02° with
            // time 1_700_000_600_000.
            latitude = 48.0 + fixes * 0.01
            longitude = 11.0
            accuracy = 20f
            time = 1_700_000_000_000L + fixes * 300_000L
            elapsedRealtimeNanos = fixes * 300_000_000_000L
            altitude = 500.0 + fixes
            speed = 1.5f
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // The fused client passes fixes to its callback through Handler.post on the main looper.
        // Nothing reaches the module until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // The map the module should hand back: float accuracy and speed come back as Doubles, and
        // timestamp is the fix's time in milliseconds.
        return mapOf(
            "latitude" to fix.latitude, "longitude" to 11.0, "accuracy" to 20.0,
            "timestamp" to fix.time, "altitude" to fix.altitude, "speed" to 1.5
        )
    }

    @Test
    fun permissionStatusFollowsTheGrants() {
        // With no grant the status is denied and isEnabled is false. Coarse alone gives
        // granted_coarse.
        assertEquals("denied", host.call("getPermissionStatus"))
        assertEquals(false, host.call("isEnabled"))
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals("granted_coarse", host.call("getPermissionStatus"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals("granted", host.call("getPermissionStatus"))
        assertEquals(true, host.call("isEnabled"))
    }

    @Test
    fun trackingStoresEachFixOnceUntilStopped() {
        // Without permission, startTracking resolves false rather than rejecting.
        assertEquals(false, host.call("startTracking"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertEquals(true, host.call("startTracking"))
        assertEquals(true, host.call("isTracking"))
        val stored = mutableListOf(deliverFix(), deliverFix())
        assertEquals(stored, host.call("getLocationsForDate", today))

        // A second start while already tracking resolves true, and the next fix is still stored
        // only once.
        assertEquals(true, host.call("startTracking"))
        stored += deliverFix()
        assertEquals(stored, host.call("getTodayLocations"))

        assertEquals(true, host.call("stopTracking"))
        assertEquals(false, host.call("isTracking"))
        // A fix arrives after stopTracking, but the stored list stays the same.
        deliverFix()
        assertEquals(stored, host.call("getTodayLocations"))
    }

    @Test
    fun aFullDayStoresNoMoreFixes() {
        val full = JSONArray()
        // Seeds today's key with 200 fixes. commit writes before returning, so the module sees
        // them.
        repeat(200) { full.put(JSONObject(mapOf("latitude" to 1.0, "longitude" to 2.0, "timestamp" to it.toLong()))) }
        app.getSharedPreferences("daytrace_location", Context.MODE_PRIVATE).edit().putString("locations_$today", full.toString()).commit()
        // Coarse permission alone is enough for startTracking to resolve true.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(true, host.call("startTracking"))
        deliverFix()
        // Still 200: the new fix is dropped once the day already holds 200.
        assertEquals(200, (host.call("getTodayLocations") as List<*>).size)
    }

    @Test
    fun historyGivesTheStoredFixesAndTheLastOne() {
        assertNull(host.call("getLastKnownLocation"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertNull(host.call("getLastKnownLocation"))
        host.call("startTracking")
        deliverFix()
        val last = deliverFix()
        // The last-known map carries latitude, longitude, accuracy and timestamp only, without
        // altitude and speed.
        assertEquals(last - "altitude" - "speed", host.call("getLastKnownLocation"))
        // A day with nothing stored gives an empty list, not null.
        assertEquals(emptyList<Any>(), host.call("getLocationsForDate", "1999-01-01"))

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        assertNull(host.call("getLastKnownLocation"))
    }
}
