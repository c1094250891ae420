/*
 * Handles phone-state broadcasts. On ringing with a non-blank number, it hands the number to the
 * uploader and keeps the broadcast alive with goAsync. When the phone goes idle, it marks the call
 * as ended in the store. Any other action, a missing state or OFFHOOK leaves things untouched.
 */
package com.taldedor.callerid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Telefon durumu yedeği: PHONE_STATE yayınında çalan çağrının numarasını
 * yakalayıp yükleyiciye verir; çağrı bitince depoya bildirir.
 */
class CallerIdPhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val durum = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        when (durum) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                @Suppress("DEPRECATION")
                val num = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // An absent or blank number ends handling, and nothing is sent.
                if (num.isNullOrBlank()) return
                // The broadcast stays pending after onReceive returns, until sonuc.finish() is
                // called.
                val sonuc = goAsync()
                // The lambda passed to gelenCagri finishes the broadcast once the uploader invokes
                // it.
                if (!CallerIdUploader.gelenCagri(context, num, kaynak = "phone_state") {
                        sonuc.finish()
                    }
                ) {
                    // If gelenCagri returns false, the broadcast is finished here right away.
                    sonuc.finish()
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Çağrı bitti.
                CallerIdStore.init(context.applicationContext)
                // The store is initialised just before this call, so it works even if the store
                // was not yet loaded in this process.
                CallerIdStore.calisBitti()
            }
            // OFFHOOK: dokunulmaz.
        }
    }
}
