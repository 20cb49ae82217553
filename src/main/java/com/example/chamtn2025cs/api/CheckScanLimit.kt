/*
 * Contract for scan-quota checks that depend on whether the account is paid.
 */
package com.example.chamtn2025cs.api

interface CheckScanLimit {
    val isPaidAccount: Boolean
    fun checkScanLimit()
    fun resetDataWhenLimit()
    fun showLimit()
}
