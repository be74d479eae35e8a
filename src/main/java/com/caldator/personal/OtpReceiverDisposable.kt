/*
 * Serves as the cleanup result of a DisposableEffect: on dispose it unregisters the receiver, but
 * only while otpSent is true.
 */
package com.caldator.personal

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class OtpReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val otpSent: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (otpSent.value) {
            // Any exception from unregistering is swallowed, so disposal never fails.
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
                // receiver may not be registered anymore
            }
        }
    }
}
