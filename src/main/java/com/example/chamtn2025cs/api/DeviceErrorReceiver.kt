/*
 * Listens on the local broadcast bus for the "didReceiveOldDeviceError" action and passes the
 * ApiError from the intent's "error" extra to the callback. Call unregister after register so the
 * receiver is not left attached. Intents without a serializable ApiError under that key are
 * ignored.
 */
package com.example.chamtn2025cs.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class DeviceErrorReceiver(private val callback: (ApiError) -> Unit) : BroadcastReceiver() {

    fun register(context: Context) {
        val filter = IntentFilter("didReceiveOldDeviceError")
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val errorObj = intent?.getSerializableExtra("error") as? ApiError
        errorObj?.let { callback(it) }
    }
}
