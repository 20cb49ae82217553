/*
 * Sign-in identity sent inside TokenRequest, made of an id token, name and avatar.
 */
package com.example.chamtn2025cs.api

data class TokenData(
    val id_token: String,
    val name: String,
    val avatar: String
)
