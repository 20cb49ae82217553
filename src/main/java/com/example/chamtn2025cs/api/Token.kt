/*
 * Auth reply payload that pairs the issued token string with its user.
 */
package com.example.chamtn2025cs.api

data class Token(
    val token: String,
    val user: User
)
