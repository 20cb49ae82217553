/*
 * Payload returned by getQRCode, which holds only a nullable url string.
 */
package com.example.chamtn2025cs.api

data class UpgradeTransaction(
    val url: String?
)
