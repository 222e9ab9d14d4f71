@file:JvmName("NovoResultHandlerKt")

package com.ralnotor.troposphere.novosearchprovider.listeners

/**
 * Sent as the algorithm header and included in the signed text.
 */
val ALGORITHM = "SHA1"

val HMAC_ALGORITHM = "HmacSHA1"
