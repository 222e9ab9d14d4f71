/*
 * Builds the HMAC-signed JWT that checkOrder sends as its bearer token, carrying the mod's client
 * id and a short expiry.
 */
package com.ralnotor.troposphere.thoughtindustriesstore.api

import com.ralnotor.troposphere.thoughtindustriesstore.Mod
import com.ralnotor.troposphere.utils.Utils

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

internal fun generateToken(mod: Mod): String {
    // The HMAC strength follows the secret's length, and a secret under 256 bits throws.
    val key = Keys.hmacShaKeyFor(mod.hmApiSecret.toByteArray())
    // Token expires four minutes from now (seconds since epoch)
    val ts = (System.currentTimeMillis() / 1000L) + 4 * 60
    val payload = Utils.json("clientId", mod.hmApiClientId, "exp", ts).toString()
    return Jwts.builder().setPayload(payload).signWith(key).compact()
}
