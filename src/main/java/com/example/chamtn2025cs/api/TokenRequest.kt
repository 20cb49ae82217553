/*
 * Request body for getToken, made of the TokenData plus imei, platform and type.
 */
package com.example.chamtn2025cs.api

data class TokenRequest(
    val token: TokenData,
    val imei: String,
    val platform: String,
    val type: String
)
