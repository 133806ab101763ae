/*
 * Collects the device's locale language, screen density, pixel size and a coarse
 * "longitude,latitude" string into read-only properties when initial is called with a Context. The
 * location is seeded from the value stored under "LOCATION" by PreferencesUtil. It is then
 * replaced by the network provider's last known fix, or, if none exists, filled later by location
 * update callbacks that also persist it. Callers should read the properties after initial;
 * location may still change afterwards from those callbacks.
 */
package com.valvinor.content.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle

import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.PreferencesUtil

object StarNetwork {
    private val tag = StarNetwork::class.java.simpleName
    /**
     * Each property starts as an empty string and only this object can set it, through initial or
     * the location listener.
     */
    var lang = ""
        private set
    var screen = ""
        private set
    var dpi = ""
        private set
    var location = ""
        private set

    fun initial(context: Context) {
        // On API 24 and above the first entry of the locale list is used, otherwise the single
        // legacy locale; both yield a language code such as "en".
        lang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].language
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale.language
        }
        dpi = context.resources.displayMetrics.densityDpi.toString()
        // Pixel size formatted as width*height, for example "1080*2340".
        screen = "${context.resources.displayMetrics.widthPixels}*" +
                "${context.resources.displayMetrics.heightPixels}"
        val hasPermission = context.checkCallingOrSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            try {
                // Reuses the last persisted value first, so a fix from an earlier run is kept when
                // no fresh one arrives; a missing key gives "".
                location =
                    PreferencesUtil.requestString("LOCATION") ?: ""
                val locationManager =
                    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val locationProviders = locationManager.allProviders
                // Only the network provider is consulted; if it is not listed, location keeps the
                // stored value.
                if (locationProviders.any { it == LocationManager.NETWORK_PROVIDER }) {
                    val lastKnownLocation =
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (lastKnownLocation != null) {
                        // Longitude comes before latitude, for example "116.4,39.9".
                        location = "${lastKnownLocation.longitude},${lastKnownLocation.latitude}"
                        Logger.w(tag, "use location lastKnownLocation: $location")
                        PreferencesUtil.insertString("LOCATION", location)
                    } else {
                        // Asks for updates at least 1000 ms apart and after at least 100 m of
                        // movement; every callback overwrites both the property and the stored
                        // value.
                        locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            1000,
                            100f,
                            object : LocationListener {
                                override fun onLocationChanged(location: Location) {
                                    // The object name is needed here because the callback
                                    // parameter is also called location.
                                    StarNetwork.location = "${location.longitude},${location.latitude}"
                                    PreferencesUtil.insertString("LOCATION", StarNetwork.location)
                                    Logger.w(tag, "use location onLocationChanged: ${StarNetwork.location}")
                                }

                                @Deprecated("Deprecated in Java")
                                override fun onStatusChanged(
                                    provider: String?,
                                    status: Int,
                                    extras: Bundle?
                                ) {
                                }

                                override fun onProviderEnabled(provider: String) {}

                                override fun onProviderDisabled(provider: String) {}

                            })
                    }
                }
            } catch (throwable: Throwable) {
                // Any throwable, such as a SecurityException, is only logged; properties assigned
                // before it keep their values.
                Logger.w(tag, throwable)
            }
        } else {
            // Without the permission, location is neither loaded from preferences nor requested,
            // so on a first call it stays "".
            Logger.e(tag, "未授权定位权限（ACCESS_COARSE_LOCATION），无法获取位置信息！")
        }
    }
}
