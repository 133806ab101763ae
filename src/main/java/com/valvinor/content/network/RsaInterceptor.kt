/*
 * Encrypts the bodies of POST requests sent to NetConstants.HOST with the RSA public key from
 * NetConstants, then passes the rewritten request down the chain. The key text is decoded and
 * parsed once, on first use, as an X.509 SubjectPublicKeyInfo RSA key.
 */
package com.valvinor.content.network

import android.util.Base64
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.RSAUtils
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

object RsaInterceptor : Interceptor {

    private val tag = RsaInterceptor::class.java.simpleName

    private val publicKey by lazy {
        val spkiData = X509EncodedKeySpec(Base64.decode(NetConstants.RSA_PUBLIC, Base64.NO_PADDING))
        KeyFactory.getInstance("RSA").generatePublic(spkiData) as RSAPublicKey
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // The host must match exactly, but the method is compared ignoring case. Other hosts,
        // non-POST methods and bodyless requests pass through unchanged.
        if (NetConstants.HOST == request.url().host() && request.method().equals("post", true)) {
            request.body()?.let {
                val buffer = Buffer()
                it.writeTo(buffer)
                // The whole body is copied into memory before encryption, so its full size is held
                // at once.
                val requestBytes = buffer.inputStream().readBytes()
                Logger.v(tag, String(requestBytes))
                val content = RSAUtils.publicEncrypt(publicKey, requestBytes)
                Logger.v(tag, content)
                // The new body is labelled application/json whatever the original content type
                // was. post() replaces the method and body and keeps the URL and headers.
                val requestBody = RequestBody.create(MediaType.parse("application/json"), content)
                request = request.newBuilder().post(requestBody).build()
            }
        }
        return chain.proceed(request)
    }


}
