/*
 * Generic envelope around each API reply, holding the payload, an error flag, a code and a
 * message.
 */
package com.example.chamtn2025cs.api

data class ApiResponse<T>(
    val message: String?,
    val errorCode: String?,
    val error: Boolean,
    val data: T?
)
