/*
 * Errors of the API layer: Custom reports its own text as message, and the other three cases share
 * one fixed text.
 */
package com.example.chamtn2025cs.api

sealed class ApiError : Exception() {
    data class Custom(val msg: String) : ApiError()
    object NoLoginSocial : ApiError()
    object GetToken : ApiError()
    object ExpireToken : ApiError()

    override val message: String?
        get() = when (this) {
            is Custom -> this.msg
            else -> "Lỗi đăng nhập"
        }
}
