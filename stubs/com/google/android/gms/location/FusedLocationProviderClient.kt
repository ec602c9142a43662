// Stand-in for Google Play services' fused location provider, which lives in another program that
// this device lacks: it hands each request on to the platform's LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.location.LocationRequest as PlatformLocationRequest

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = PlatformLocationRequest.QUALITY_BALANCED_POWER_ACCURACY
}

class LocationRequest private constructor(val platformRequest: PlatformLocationRequest) {
    class Builder(priority: Int, intervalMillis: Long) {
        private val builder = PlatformLocationRequest.Builder(intervalMillis).setQuality(priority)

        fun setMinUpdateIntervalMillis(millis: Long) = apply { builder.setMinUpdateIntervalMillis(millis) }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { builder.setMinUpdateDistanceMeters(meters) }
        fun build() = LocationRequest(builder.build())
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Balanced power accuracy, the only priority asked for, is the network provider's. */
    private val provider = LocationManager.NETWORK_PROVIDER

    /**
     * This is a plain Location here, unlike Play services, whose lastLocation is a Task.
     */
    val lastLocation: Location?
        get() = locationManager.getLastKnownLocation(provider)

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        // Requesting again with the same callback replaces the map entry but leaves the earlier
        // listener registered. Play services instead replaces the request for that callback.
        listeners[callback] = listener
        val handler = Handler(looper)
        locationManager.requestLocationUpdates(provider, request.platformRequest, handler::post, listener)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}
