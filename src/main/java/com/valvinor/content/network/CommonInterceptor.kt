/*
 * Adds a shared block of device and app identifiers to each JSON request body and unwraps the
 * server's envelope from each successful response. initial should run before requests are sent,
 * because commonParams is an empty object until then. It loads or creates a uid in preferences,
 * fills imei, oaid and androidId, and builds the commonParams snapshot from them. The oaid can
 * arrive later through a reflective callback, which rebuilds the snapshot. intercept only reads
 * these fields and changes nothing but the request and response bodies.
 */
package com.valvinor.content.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valvinor.content.config.Config
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.PreferencesUtil
import com.valvinor.content.utils.checkMainProcess

import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.RealResponseBody

import okio.Buffer
import okio.Okio

internal object CommonInterceptor : Interceptor {

    private val tag = CommonInterceptor::class.java.simpleName

    /**
     * Empty until initial runs; a newly generated uid is 32 hex characters, since the 36-character
     * UUID loses its 4 dashes.
     */
    internal var uid: String = ""

    internal var oaid: String = ""

    internal var imei: String = ""

    internal var androidId: String = ""

    /**
     * Replaced as a whole by initialCommonParams rather than edited in place.
     */
    internal var commonParams = JsonObject()

    /**
     * Set only after initialCommon returns, so the identifiers are gathered at most once per
     * process.
     */
    @Volatile
    private var initial = false

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Only requests with a body are rewritten, and that body must parse as a JSON object;
        // otherwise the parser throws and the call fails.
        request.body()?.let {requestBody ->
            val buffer = Buffer()
            // Copies the body into a buffer so that its text can be read.
            requestBody.writeTo(buffer)
            val oldBodyJson = JsonParser.parseString(buffer.inputStream().reader().readText()).asJsonObject
            // For example, {"page":1} becomes {"page":1,"key_common":{...}}; a key_common already
            // in the body is replaced.
            oldBodyJson.add("key_common", this@CommonInterceptor.commonParams)
            val bodyString = oldBodyJson.toString()
            Logger.v(tag, "intercept: $bodyString")
            val body = RequestBody.create(MediaType.parse("application/json"), bodyString)
            // The rebuilt request is always a POST with an application/json body, whatever its
            // original method was.
            request = request.newBuilder()
                .post(body)
                .build()
        }

        var response = chain.proceed(request)

        // Non-2xx responses and responses without a body pass through unchanged.
        if (response.isSuccessful && response.body() != null) {
            // This reads the body stream to the end, so every branch below has to attach a new
            // body.
            val bodyText = response.body()!!.byteStream().reader().readText()
            try {
                val bodyJson = Gson().fromJson(bodyText, JsonObject::class.java)
                // code may be a string or a number, such as "200" or 200. Any other value, such as
                // 500, throws an IOException with msg and data; a missing code also throws. The
                // catch below wraps both.
                if (bodyJson.get("code").asString.toInt() != 200)
                    throw IOException("${bodyJson.get("msg")?.asString}\r\n${bodyJson.get("data")?.toString()}")

                // Only data is passed on: {"code":200,"data":{"a":1}} reaches the caller as
                // {"a":1}. A data value that is not an object throws and is wrapped below.
                if (bodyJson.has("data")) {
                    val dataJsonStr = bodyJson.get("data").asJsonObject.toString()
                    val dataBytes = dataJsonStr.toByteArray()
                    response = response.newBuilder()
                        .body(
                            RealResponseBody(
                                "application/json",
                                dataBytes.size.toLong(),
                                Okio.buffer(
                                    Okio.source(
                                        ByteArrayInputStream(
                                            dataBytes
                                        )
                                    )
                                )
                            )
                        ).build()
                } else {
                    // Without data, the whole envelope text is returned under the original content
                    // type.
                    response = response.newBuilder().body(ResponseBody.create(response.body()!!.contentType(), bodyText)).build()
                }
            } catch (throwable: Throwable) {
                Logger.w(tag, throwable)
                // Every parse or code failure reaches the caller as an IOException carrying the
                // full body text.
                throw IOException("cant parse response: $bodyText", throwable)
            }
        }

        return response
    }

    /**
     * Synchronized, so concurrent callers wait while one of them runs. writeFlag lets a non-main
     * process create the uid itself.
     */
    @Synchronized
    fun initial(writeFlag: Boolean = false) {
        if (!initial) {
            val mainProcess = checkMainProcess()
            // 子进程未读到Uid时先等待主进程生成，再次未读到则自行生成
            uid = PreferencesUtil.requestString("UID") ?: ""
            Logger.e(tag, "SharedPreferences读Uid: $uid")
            // A uid made only of whitespace counts as missing.
            if (uid.isEmpty() || uid.trim().isEmpty()) {
                if (mainProcess || writeFlag) {
                    Logger.e(tag, "从SharedPreferences未读取到Uid: $mainProcess")
                    uid = UUID.randomUUID().toString().replace("-", "")
                    PreferencesUtil.insertString("UID", uid)
                    Logger.e(tag, "生成新的Uid: $uid : $mainProcess")

                    initialCommon()
                    initial = true
                } else {
                    // A non-main process waits two seconds for the main process to write the uid,
                    // then retries with writeFlag true, so the second pass creates a uid if one is
                    // still missing. The sleep blocks the caller while it holds the lock.
                    Thread.sleep(2000)
                    initial(writeFlag = true)
                }
            } else {
                Logger.e(tag, "从SharedPreferences中读取到Uid: $uid : $mainProcess")

                initialCommon()
                initial = true
            }
        }
    }

    /**
     * The three ids are read before the snapshot is built, but oaid may still be empty at that
     * point; its callback fills it in later.
     */
    private fun initialCommon() {
        initialImei()
        initialOaid()
        initialAndroidId()
        initialCommonParams()
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    private fun initialImei() {
        try {
            val telephonyManager =
                Config.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // From M on, READ_PHONE_STATE must be granted at runtime before deviceId is read;
            // below M it is read directly. Any exception is caught below and leaves imei empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(
                        Config.application,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (telephonyManager.deviceId != null && telephonyManager.deviceId.isNotBlank()) {
                        imei = telephonyManager.deviceId
                    } else {
                        Logger.e(tag, "获取到的IMEI为空！")
                    }
                } else {
                    Logger.e(tag, "未授权获取手机状态权限（READ_PHONE_STATE），无法获取手机状态信息！")
                }
            } else {
                if (telephonyManager.deviceId != null && telephonyManager.deviceId.isNotBlank()) {
                    imei = telephonyManager.deviceId
                } else {
                    Logger.e(tag, "获取到的IMEI为空！")
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun initialAndroidId() {
        try {
            // A null or blank result leaves androidId empty.
            val id =
                Settings.System.getString(Config.application.contentResolver, Settings.Secure.ANDROID_ID)
            if (id != null && id.isNotBlank()) {
                androidId = id
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun initialOaid() {
        try {
            // The listener interface is looked up by name and implemented with a dynamic proxy.
            // Its handler takes the second call argument and calls getOAID on it reflectively.
            val proxy = Class.forName("com.bun.supplier.IIdentifierListener").run {
                Proxy.newProxyInstance(
                    this@CommonInterceptor::class.java.classLoader,
                    arrayOf(this)
                ) { _, _, objects ->
                    val result =
                        objects[1].javaClass.getDeclaredMethod("getOAID").invoke(objects[1])
                    // oaid is set only from inside the callback, possibly after
                    // initialCommonParams has run, so the snapshot is built again with it.
                    if (result is String && result.isNotBlank() && result.trim().isNotEmpty()) {
                        oaid = result
                        initialCommonParams()
                    }
                }
            }

            // InitSdk is called with the application context, true and the proxy. If a class or
            // method is absent, the exception is printed and oaid stays empty.
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper").run {
                val method =
                    this.getDeclaredMethod(
                        "InitSdk",
                        Context::class.java,
                        Boolean::class.java,
                        Class.forName("com.bun.supplier.IIdentifierListener")
                    )
                method.invoke(this, Config.application, true, proxy)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shares the object's lock with initial, so a callback arriving during initial waits for it.
     * Each call builds a fresh object from the current field values.
     */
    @Synchronized
    private fun initialCommonParams() {
        val json = JsonObject()
        json.addProperty("uid", uid)
        json.addProperty("imei", imei)
        json.addProperty("oaid", oaid)
        json.addProperty("android_id", androidId)
        json.addProperty("os_type", 1)
        json.addProperty("os_version", requestOSVersion())
        json.addProperty("brand", Build.BRAND)
        json.addProperty("model", Build.MODEL)
        json.addProperty("app_id", Config.appId)
        json.addProperty("package_name", Config.application.packageName)
        json.addProperty("sdk_version", NetConstants.SDK_VERSION)
        commonParams = json
    }

    /**
     * Maps known API levels to a version string; for example, API 25 (N_MR1) gives "7.1.1". Newer
     * or unlisted levels fall back to Build.VERSION.RELEASE.
     */
    fun requestOSVersion(): String? =
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.ECLAIR_MR1 -> "2.1"
            Build.VERSION_CODES.FROYO -> "2.2"
            Build.VERSION_CODES.GINGERBREAD -> "2.3"
            Build.VERSION_CODES.GINGERBREAD_MR1 -> "2.3.3"
            Build.VERSION_CODES.HONEYCOMB -> "3.0"
            Build.VERSION_CODES.HONEYCOMB_MR1 -> "3.1"
            Build.VERSION_CODES.HONEYCOMB_MR2 -> "3.2"
            Build.VERSION_CODES.ICE_CREAM_SANDWICH -> "4.0"
            Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 -> "4.0.3"
            Build.VERSION_CODES.JELLY_BEAN -> "4.1"
            Build.VERSION_CODES.JELLY_BEAN_MR1 -> "4.2"
            Build.VERSION_CODES.JELLY_BEAN_MR2 -> "4.3"
            Build.VERSION_CODES.KITKAT -> "4.4"
            Build.VERSION_CODES.LOLLIPOP -> "5.0"
            Build.VERSION_CODES.LOLLIPOP_MR1 -> "5.1"
            Build.VERSION_CODES.M -> "6.0"
            Build.VERSION_CODES.N -> "7.0"
            Build.VERSION_CODES.N_MR1 -> "7.1.1"
            Build.VERSION_CODES.O -> "8.0"
            Build.VERSION_CODES.O_MR1 -> "8.1"
            Build.VERSION_CODES.P -> "9.0"
            Build.VERSION_CODES.Q -> "10.0"
            else -> Build.VERSION.RELEASE
        }
}
