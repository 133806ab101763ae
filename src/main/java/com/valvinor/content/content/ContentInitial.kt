/*
 * Gathers device, identifier, location and network details into bean objects, each public value
 * built lazily once on first read and then kept for the life of the process. Reading deviceParams
 * builds udidParams, and reading networkParams builds wifiApsParams, so the private values are
 * only ever built through those two. Every loader checks a runtime permission first, and on
 * denial, null data or any caught exception it returns a fixed default (empty string, 0, 0.0,
 * false or an unknown code) instead of throwing. Config.application, the Config screen size and
 * the CommonInterceptor identifiers must be set before first access, because later changes are
 * never picked up.
 */
package com.valvinor.content.content

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import com.valvinor.content.config.Config
import com.valvinor.content.content.bean.DeviceParams
import com.valvinor.content.content.bean.GpsParams
import com.valvinor.content.content.bean.NetworkParams
import com.valvinor.content.content.bean.ScreenSizeParams
import com.valvinor.content.content.bean.UDIDParams
import com.valvinor.content.content.bean.WifiApsParams
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.utils.md5
import java.net.NetworkInterface
import java.util.Collections

object ContentInitial {
    /**
     * Codes returned by loadOperatorType; 0 covers both a missing READ_PHONE_STATE permission and
     * a null subscriber ID or a caught exception.
     */
    private const val OPERATOR_UNKNOWN = 0
    private const val OPERATOR_CHINA_MOBILE = 1 //中国移动
    private const val OPERATOR_CHINA_TELECOM = 2 //中国电信
    private const val OPERATOR_CHINA_UNICOM = 3//中国联通
    private const val OPERATOR_OTHER = 99 //中国其他
    /**
     * Codes returned by loadNetworkType: 0 when no active connected network, 100 for Wi-Fi, 1 to 5
     * for cellular, and 999 for a denied permission, an exception, a non-Wi-Fi non-mobile
     * connection or an explicitly unknown subtype.
     */
    private const val NETWORK_CONNECTION_UNKNOWN = 0
    private const val NETWORK_TYPE_WIFI = 100
    private const val NETWORK_CELL_UNKNOWN = 1
    private const val NETWORK_CELL_2G = 2
    private const val NETWORK_CELL_3G = 3
    private const val NETWORK_CELL_4G = 4
    private const val NETWORK_CELL_5G = 5
    private const val NETWORK_TYPE_UNKNOWN = 999

    /**
     * The first read also forces udidParams to be built, so the identifiers are captured at that
     * moment.
     */
    val deviceParams by lazy {
        DeviceParams(1, 1, Build.VERSION.RELEASE, udidParams).also {
            it.vendor = Build.BRAND
            it.model = Build.MODEL
            // Screen size is copied from Config once; values set in Config after the first read
            // are not reflected here.
            it.screenSize = ScreenSizeParams(Config.screenWidth, Config.screenHeight)
        }
    }
    /**
     * Coordinates and timestamp are captured together on first read and never refreshed; the
     * timestamp is in seconds, e.g. 1234567 ms becomes 1234. A coordinate of 0.0 means it was
     * unavailable, and each coordinate comes from its own location query.
     */
    val gpsParams by lazy {
        GpsParams().also {
            it.coordinateType = 1
            it.latitude = loadGPSLatitude()
            it.longitude = loadGPSLongitude()
            it.timestamp = System.currentTimeMillis() / 1000
        }
    }
    /**
     * The IP address, network type and operator are sampled once on first read; wifiApsParams is
     * built here if not already.
     */
    val networkParams by lazy {
        NetworkParams(loadIpv4Address(), loadNetworkType(), loadOperatorType()).also {
            it.wifiAps = wifiApsParams
        }
    }

    /**
     * Identifiers are copied from CommonInterceptor at first access; later changes there are not
     * seen.
     */
    private val udidParams by lazy {
        val imei = CommonInterceptor.imei
        val oaid = CommonInterceptor.oaid
        val androidId = CommonInterceptor.androidId
        UDIDParams("", imei, androidId, oaid).also {
            // Hashes are set only when the identifier has non-whitespace content, so blank
            // identifiers leave the hash fields at their bean defaults.
            if (imei.isNotBlank() && imei.trim().isNotEmpty())
                it.imeiMd5 = imei.md5()
            if (oaid.isNotBlank() && oaid.trim().isNotEmpty())
                it.oaidMd5 = oaid.md5()
            it.outerUid = CommonInterceptor.uid
            it.mac = loadMacAddress()
        }
    }

    private val wifiApsParams by lazy {
        WifiApsParams().also {
            it.apMac = loadWifiAddress()
            it.apName = loadWifiName()
            it.rssi = loadWifiRSSI()
            it.isConnected = loadWifiConnection()
        }
    }

    private fun loadIpv4Address(): String {
        try {
            val nifs = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in nifs) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4)
                            return sAddr
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ""
    }

    /**
     * Either of the two permissions is enough to attempt the lookup; with neither, the result is
     * 999.
     */
    @SuppressLint("InlinedApi")
    private fun loadNetworkType(): Int {
        // type为0：移动网络；为1:WIFI
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_NETWORK_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val connectivityManager =
                    Config.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                // A missing or disconnected active network gives 0, which is kept distinct from
                // the 999 returned on errors.
                if (networkInfo != null && networkInfo.isConnected) {
                    if (ConnectivityManager.TYPE_WIFI == networkInfo.type) {
                        return NETWORK_TYPE_WIFI
                    } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        val subtypeName = networkInfo.subtypeName
                        // Known subtypes map straight to a generation; any other subtype falls
                        // back to matching three subtype names as 3G, and anything else is 1.
                        return when (networkInfo.subtype) {
                            //5g 20
                            TelephonyManager.NETWORK_TYPE_NR -> NETWORK_CELL_5G
                            //4g 13
                            TelephonyManager.NETWORK_TYPE_LTE -> NETWORK_CELL_4G
                            //3g 3,5,6,8,9,10,12,14,15
                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> NETWORK_CELL_3G
                            //2g 1,2,4,7,11
                            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> NETWORK_CELL_2G

                            // An explicitly unknown subtype gives 999 rather than the
                            // cellular-unknown code 1.
                            TelephonyManager.NETWORK_TYPE_UNKNOWN -> NETWORK_TYPE_UNKNOWN
                            else -> {
                                when {
                                    subtypeName == "TD-SCDMA" || subtypeName == "WCDMA" || subtypeName == "CDMA2000" -> {
                                        NETWORK_CELL_3G
                                    }
                                    else -> {
                                        NETWORK_CELL_UNKNOWN
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return NETWORK_CONNECTION_UNKNOWN
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return NETWORK_TYPE_UNKNOWN
    }

    //获取服务商名称
    @SuppressLint("HardwareIds", "MissingPermission")
    private fun loadOperatorType(): Int {
        // Needs READ_PHONE_STATE; a denied permission, a null subscriber ID or an exception thrown
        // by the lookup all end in 0.
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val telManager =
                    Config.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // 通过 运营商的SIM卡 获取相关的信息
                val subscriberID = telManager.subscriberId
                if (subscriberID != null) {
                    //0:未知, 1:中国移动, 2: 中国电信, 3: 中国联通, 99: 中国其他
                    return when {
                        // Branches are tried in order and the first matching prefix wins, e.g.
                        // "46002…" gives 1, "46001…" gives 3, "46003…" gives 2 and any other
                        // non-null ID gives 99.
                        subscriberID.startsWith("46000") || subscriberID.startsWith("46002") || subscriberID.startsWith(
                            "46007"
                        ) -> OPERATOR_CHINA_MOBILE
                        subscriberID.startsWith("46001") -> OPERATOR_CHINA_UNICOM
                        subscriberID.startsWith("46003") -> OPERATOR_CHINA_TELECOM
                        else -> OPERATOR_OTHER
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return OPERATOR_UNKNOWN
    }

    @SuppressLint("HardwareIds")
    private fun loadMacAddress(): String {
        // Returned unchanged when ACCESS_WIFI_STATE is denied or the lookup throws; with the
        // permission granted but no connection info, the result is an empty string instead.
        var macAddress = "02:00:00:00:00:00"
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val wifiManager =
                    Config.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                macAddress = if (wifiInfo != null) wifiInfo.macAddress else ""
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return macAddress
    }

    /**
     * Returns the BSSID of the current connection, or an empty string when permission is denied,
     * connection info is null or the lookup throws.
     */
    private fun loadWifiAddress(): String {
        var address = ""
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val wifiManager =
                    Config.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                address = if (wifiInfo != null) wifiInfo.bssid else ""
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return address
    }

    private fun loadWifiName(): String {
        var name = ""
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val wifiManager =
                    Config.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                // Strips every double quote and angle bracket from the SSID, e.g. "\"HomeNet\""
                // becomes HomeNet and "<unknown ssid>" becomes "unknown ssid".
                name = if (wifiInfo != null) wifiInfo.ssid.replace("\"", "").replace("<", "").replace(">", "") else ""
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return name
    }

    /**
     * Returns 0 when permission is denied, connection info is null or the lookup throws; real
     * readings are signal strengths in dBm and are normally negative, so 0 marks a missing value.
     */
    private fun loadWifiRSSI(): Int {
        var rssi = 0
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val wifiManager =
                    Config.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                rssi = wifiInfo?.rssi ?: 0
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return rssi
    }

    private fun loadWifiConnection(): Boolean {
        var isConnected = false
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val wifiManager =
                    Config.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                // True only when the supplicant state maps to the CONNECTED detailed state; every
                // other state, a null info and a denied permission give false.
                wifiInfo?.let {
                    isConnected =
                        WifiInfo.getDetailedStateOf(wifiInfo.supplicantState) == NetworkInfo.DetailedState.CONNECTED
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return isConnected
    }

    /**
     * Requires both fine and coarse location; uses only the GPS provider's last known fix without
     * requesting a new one, and gives 0.0 when the provider is disabled, no fix exists or a call
     * throws.
     */
    private fun loadGPSLatitude(): Double {
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val service =
                    Config.application.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = service.getProviders(true)
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    val location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    return location?.latitude ?: 0.0
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return 0.0
    }

    /**
     * Same rules as loadGPSLatitude, but queried separately, so the two coordinates may come from
     * different last known fixes if the location updates between the calls.
     */
    private fun loadGPSLongitude(): Double {
        if (ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                Config.application,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val service =
                    Config.application.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = service.getProviders(true)
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    val location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    return location?.longitude ?: 0.0
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        return 0.0
    }
}
