package com.valvinor.content.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher

object RSAUtils {
    /**
     * RSA/PKCS#1 over the data in blocks that fit the key (117 bytes for a 1024-bit key); the
     * cipher blocks are joined and Base64-encoded.
     */
    fun publicEncrypt(publicKey: RSAPublicKey, data: ByteArray): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val blockSize = publicKey.modulus.bitLength() / 8 - 11
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            out.write(cipher.doFinal(data, offset, minOf(blockSize, data.size - offset)))
            offset += blockSize
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
