/*
 * Records device locations through the fused location provider and keeps them per calendar day in
 * shared preferences, one JSON array per day, for use from JavaScript. startTracking registers a
 * callback whose results pass through saveLocation into a key built from "locations_" plus the
 * current yyyy-MM-dd date, and the read functions parse those same keys back into maps. The three
 * instance fields are shared state: startTracking sets them, and stopTracking and OnDestroy
 * unregister the same callback object that was registered. Either fine or coarse permission is
 * enough to read or track.
 */
package com.prinoro.daytrace

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Location Tracker Module
 *
 * - Requests location updates every 10 minutes while tracking
 * - Stores up to 200 locations per day in shared preferences
 */
class DayTraceLocationTrackerModule : Module() {

    /**
     * Created on first use by getFusedClient and reused afterwards; OnDestroy reads it directly,
     * so nothing is removed there while it is still null.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * The exact object passed to requestLocationUpdates; removeLocationUpdates needs this same
     * reference, so it must not be replaced while tracking is active.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Kept in memory only and set after requestLocationUpdates returns without throwing; it stops
     * a second callback from being registered.
     */
    private var isTracking = false

    companion object {
        private const val TAG = "DayTraceLocation"
        private const val PREFS_NAME = "daytrace_location"
        /**
         * Followed by a yyyy-MM-dd date string, so each day gets its own key holding a JSON array
         * of location objects.
         */
        private const val KEY_LOCATIONS = "locations_"
        /**
         * Once a day's array holds this many entries, saveLocation drops any further fixes for
         * that day instead of replacing older ones.
         */
        private const val MAX_LOCATIONS_PER_DAY = 200
    }

    override fun definition() = ModuleDefinition {
        Name("DayTraceLocationTracker")

        // Check location permission status
        AsyncFunction("getPermissionStatus") {
            val context = appContext.reactContext ?: return@AsyncFunction "not_asked"

            // Fine is checked first, so a device with both grants reports "granted";
            // "granted_coarse" appears only when coarse alone is granted.
            when {
                hasFineLocation(context) -> "granted"
                hasCoarseLocation(context) -> "granted_coarse"
                else -> "denied"
            }
        }

        // Check if location permission is granted
        AsyncFunction("isEnabled") {
            val context = appContext.reactContext ?: return@AsyncFunction false

            hasFineLocation(context) || hasCoarseLocation(context)
        }

        // Get last stored location of today
        AsyncFunction("getLastKnownLocation") {
            val context = appContext.reactContext ?: return@AsyncFunction null

            val hasPermission = hasFineLocation(context) || hasCoarseLocation(context)

            if (!hasPermission) return@AsyncFunction null

            try {
                val client = getFusedClient(context)
                client.lastLocation

                // Return the most recent of our stored locations
                val prefs = getPrefs(context)
                val today = getTodayDate()
                // A missing key falls back to an empty array, so a day with no saved fixes ends in
                // the null below.
                val locationsJson = prefs.getString(KEY_LOCATIONS + today, "[]") ?: "[]"
                val locations = JSONArray(locationsJson)

                if (locations.length() > 0) {
                    // Entries are appended in callback order, so the last element is the most
                    // recently saved fix.
                    val last = locations.getJSONObject(locations.length() - 1)
                    // Unlike parseLocationArray this omits altitude and speed; a missing latitude,
                    // longitude or timestamp throws and is caught below as a generic error.
                    return@AsyncFunction mapOf(
                        "latitude" to last.getDouble("latitude"),
                        "longitude" to last.getDouble("longitude"),
                        "accuracy" to last.optDouble("accuracy", 0.0),
                        "timestamp" to last.getLong("timestamp")
                    )
                }

                null
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception getting location", e)
                null
            } catch (e: Exception) {
                Log.e(TAG, "Error getting last location", e)
                null
            }
        }

        // Start tracking (balanced power accuracy)
        AsyncFunction("startTracking") {
            val context = appContext.reactContext ?: return@AsyncFunction false

            val hasPermission = hasFineLocation(context) || hasCoarseLocation(context)

            if (!hasPermission) return@AsyncFunction false

            // Returns early without building a second request, so only one callback is ever
            // registered at a time.
            if (isTracking) {
                return@AsyncFunction true
            }

            try {
                val client = getFusedClient(context)

                // Interval 10 × 60 × 1000 = 600000 ms; the minimum set below is 5 × 60 × 1000 =
                // 300000 ms, so updates may arrive faster than the target interval but no faster
                // than that.
                val locationRequest = LocationRequest.Builder(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    10 * 60 * 1000L  // 10 minutes
                ).apply {
                    setMinUpdateIntervalMillis(5 * 60 * 1000L)  // Min 5 min between updates
                    // With this distance filter, a device that stays put may store few or no
                    // points during a day.
                    setMinUpdateDistanceMeters(100f)  // Only if moved 100m
                }.build()

                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // One result can carry several locations, and each is saved in list order.
                        result.locations.forEach { location ->
                            saveLocation(context, location)
                        }
                    }
                }

                client.requestLocationUpdates(
                    locationRequest,
                    locationCallback!!,
                    Looper.getMainLooper()
                )

                isTracking = true
                Log.d(TAG, "Location tracking started")
                true
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception starting tracking", e)
                false
            } catch (e: Exception) {
                Log.e(TAG, "Error starting tracking", e)
                false
            }
        }

        // Stop tracking
        AsyncFunction("stopTracking") {
            val context = appContext.reactContext ?: return@AsyncFunction false

            // Having nothing registered counts as success, so calling stop twice is harmless.
            if (!isTracking || locationCallback == null) {
                return@AsyncFunction true
            }

            try {
                val client = getFusedClient(context)
                client.removeLocationUpdates(locationCallback!!)
                // Cleared after removal so that a later startTracking builds a fresh callback.
                locationCallback = null
                isTracking = false
                Log.d(TAG, "Location tracking stopped")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping tracking", e)
                false
            }
        }

        // Get today's locations
        AsyncFunction("getTodayLocations") {
            val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any>>()

            val prefs = getPrefs(context)
            val today = getTodayDate()
            val locationsJson = prefs.getString(KEY_LOCATIONS + today, "[]") ?: "[]"

            // There is no try block here, so malformed stored JSON makes the exception escape this
            // function.
            parseLocationArray(locationsJson)
        }

        // Get locations for a specific date
        AsyncFunction("getLocationsForDate") { date: String ->
            val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any>>()

            val prefs = getPrefs(context)
            // The date is used as given; it matches a stored key only when written as yyyy-MM-dd,
            // and otherwise the result is an empty list.
            val locationsJson = prefs.getString(KEY_LOCATIONS + date, "[]") ?: "[]"

            parseLocationArray(locationsJson)
        }

        // Check if tracking is active
        AsyncFunction("isTracking") {
            isTracking
        }

        // The callback belongs to this instance, so it is removed when the module goes away
        OnDestroy {
            // When tracking never started the callback is null and nothing is called.
            locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
        }
    }

    private fun hasFineLocation(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasCoarseLocation(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun getFusedClient(context: Context): FusedLocationProviderClient {
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        }
        return fusedLocationClient!!
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun getTodayDate(): String {
        // Locale.US keeps the digits ASCII; the default time zone applies, so the storage key
        // rolls over at local midnight.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return format.format(Date())
    }

    /**
     * Reads the day's whole array, appends one object and writes the whole array back each time.
     */
    private fun saveLocation(context: Context, location: Location) {
        try {
            val prefs = getPrefs(context)
            val today = getTodayDate()
            val key = KEY_LOCATIONS + today

            val locationsJson = prefs.getString(key, "[]") ?: "[]"
            val locations = JSONArray(locationsJson)

            // Limit storage
            if (locations.length() >= MAX_LOCATIONS_PER_DAY) {
                return
            }

            val locationObj = JSONObject().apply {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                // accuracy and speed are Float and altitude is Double on Location; time is
                // milliseconds since the epoch.
                put("accuracy", location.accuracy)
                put("timestamp", location.time)
                put("altitude", location.altitude)
                put("speed", location.speed)
            }

            locations.put(locationObj)

            // apply() writes to disk asynchronously, but the preferences object is updated at
            // once, so the next read sees the appended entry.
            prefs.edit().putString(key, locations.toString()).apply()

            Log.d(TAG, "Location saved: ${location.latitude}, ${location.longitude}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving location", e)
        }
    }

    /**
     * Converts each stored object into a map; accuracy, altitude and speed default to 0.0 when
     * absent, while the other fields must be present or the call throws.
     */
    private fun parseLocationArray(json: String): List<Map<String, Any>> {
        val jsonArray = JSONArray(json)
        val result = mutableListOf<Map<String, Any>>()

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            result.add(
                mapOf(
                    "latitude" to obj.getDouble("latitude"),
                    "longitude" to obj.getDouble("longitude"),
                    "accuracy" to obj.optDouble("accuracy", 0.0),
                    "timestamp" to obj.getLong("timestamp"),
                    "altitude" to obj.optDouble("altitude", 0.0),
                    "speed" to obj.optDouble("speed", 0.0)
                )
            )
        }

        return result
    }
}
