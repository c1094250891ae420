package com.taldedor.callerid

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Çağrı eleme servisi: çağrıya dokunmadan izin verir ve gelen çağrının
 * numarasını yükleyiciye iletir.
 */
class CallerIdScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // Çağrıya varsayılan yanıt; bu servisin işi yalnız numara yakalama/bildirim.
        respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())

        // callDirection exists only from API 29. Older versions pass on every screened call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return

        // This can be null and is passed on unchecked.
        val raw = callDetails.handle?.schemeSpecificPart
        CallerIdUploader.gelenCagri(applicationContext, raw, kaynak = "screening")
    }
}
