package com.valvinor.content.utils

import java.security.MessageDigest

/**
 * Lower-case hex MD5 of the text's UTF-8 bytes.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("md5Of")
fun md5(text: String) = text.md5()
