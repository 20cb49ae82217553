/*
 * Account record from the user endpoints; checkScanLimit treats a count at or below zero as
 * exhausted.
 */
package com.example.chamtn2025cs.api

data class User(
    val avatar: String?,
    val count: Int,
    val email: String,
    val expire_at: String?,
    val name: String?,
    val type: String?,
    val deviceId: String?
)
