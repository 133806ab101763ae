/*
 * Builds three lazily created OkHttp clients that share redirect, retry and user-agent interceptor
 * settings, and offers blocking get and post helpers that send through the first client and return
 * the whole response body as UTF-8 text. When Config.debug is true, each client gets an SSL socket
 * factory from a TLS context holding PlatformTrustManager, plus PlatformHostnameVerifier; both
 * forward every check to the platform defaults. Only ownOkHttpClient adds CommonInterceptor and
 * RsaInterceptor, so requests sent through the other two clients never have their bodies
 * RSA-encrypted. Because each client is lazy, Config.debug is read once, on that client's first
 * access.
 */
package com.valvinor.content.network

import com.valvinor.content.config.Config
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object NetClient {

    /**
     * Every check is delegated to the platform's default X509 trust manager, so
     * chains are validated against the system trust store.
     */
    private object PlatformTrustManager : X509TrustManager {
        /**
         * The factory lookup runs on the first certificate check. Passing a null KeyStore makes
         * the factory use the system default trust store, and first() throws
         * NoSuchElementException if the factory returns no X509 manager.
         */
        private val platformTrustManager: X509TrustManager by lazy {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            platformTrustManager.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            platformTrustManager.checkServerTrusted(chain, authType)
        }

        /**
         * The issuer list comes straight from the platform manager, so it matches the system trust
         * store.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return platformTrustManager.acceptedIssuers
        }
    }

    /**
     * The default verifier is fetched on every call rather than stored, so a later change made
     * with HttpsURLConnection.setDefaultHostnameVerifier takes effect here.
     */
    private class PlatformHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }

    /**
     * Any exception during context setup, for example TLS being unavailable, is swallowed and null
     * is returned instead.
     */
    fun createSSLSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            val sc = SSLContext.getInstance("TLS")
            // The null key managers mean no client certificate is offered, and only
            // PlatformTrustManager decides server trust.
            sc.init(null, arrayOf<TrustManager>(PlatformTrustManager), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (ignored: Exception) {

        }
        return ssfFactory
    }

    /**
     * 用于SDK自身的服务接口
     */
    val ownOkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        if (Config.debug) {
            // The !! turns a null factory into a NullPointerException on the first access of this
            // client. The same trust manager is passed alongside the factory so OkHttp can clean
            // certificate chains with it.
            builder.sslSocketFactory(createSSLSocketFactory()!!, PlatformTrustManager)
                    .hostnameVerifier(PlatformHostnameVerifier())
        }
        // Interceptors run in the order they are added: UA, then Common, then Rsa. RsaInterceptor
        // therefore encrypts the body as the earlier two leave it.
        builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .addInterceptor(UAInterceptor)
                .addInterceptor(CommonInterceptor)
                .addInterceptor(RsaInterceptor)
                .build()
    }

    /**
     * This blocks the calling thread. A non-2xx status still returns the body text, use closes the
     * response even if reading fails, and a missing body throws at !!.
     */
    fun get(url: String): String {
        val request = Request.Builder().url(url).build()
        val response = ownOkHttpClient.newCall(request).execute()
        return response.use { it.body()!!.byteStream().reader(Charsets.UTF_8).readText() }
    }

    fun post(url: String, body: RequestBody): String {
        val request = Request.Builder().url(url).post(body).build()
        val response = ownOkHttpClient.newCall(request).execute()
        return response.use { it.body()!!.byteStream().reader(Charsets.UTF_8).readText() }
    }

    /**
     * This client and contentOkHttpClient are configured identically, but each new Builder creates
     * its own connection pool and dispatcher.
     */
    val netOkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        if (Config.debug) {
            builder.sslSocketFactory(createSSLSocketFactory()!!, PlatformTrustManager)
                    .hostnameVerifier(PlatformHostnameVerifier())
        }
        builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .addInterceptor(UAInterceptor)
                .build()
    }

    val contentOkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        if (Config.debug) {
            builder.sslSocketFactory(createSSLSocketFactory()!!, PlatformTrustManager)
                    .hostnameVerifier(PlatformHostnameVerifier())
        }
        builder.followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .addInterceptor(UAInterceptor)
                .build()
    }

}
