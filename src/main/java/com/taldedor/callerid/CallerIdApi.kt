/*
 * Builds JSON request bodies for the caller-ID server and sends each through Http.postJson,
 * returning its Http.Yanit unchanged. Login goes to its own endpoint, while pairing, call reports,
 * status reports and unpairing all post to one endpoint and are told apart by the "action" field.
 * The call, status and unpair requests each carry a fresh signature from imza, so callers must
 * hold the device secret and uuid for them.
 */
package com.taldedor.callerid

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Sunucu arayüzü — api/callerid_mobil.php; istekler eylem (action)
 * alanıyla ayrışır. Cihaz istekleri HMAC imzası taşır.
 */
object CallerIdApi {

    /**
     * Shared endpoint for every request that is routed by the "action" field.
     */
    private const val UC = "api/callerid_mobil.php"

    /** Cihaz imzası üretir: "t=<sn>;h=<hex>" (HMAC-SHA256, "uuid|t" üzerinden). */
    fun imza(secret: String, uuid: String): String {
        // Whole seconds; integer division drops the milliseconds, so 12345678 ms gives t = 12345.
        val t = System.currentTimeMillis() / 1000
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The signed message is the uuid and t joined by "|". Each of the 32 HMAC bytes is
        // formatted as two lowercase hex digits, negative bytes included, so h is 64 characters.
        val h = mac.doFinal("$uuid|$t".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // t is returned in plain next to h, so the same message can be rebuilt from the uuid and
        // the secret.
        return "t=$t;h=$h"
    }

    /** 1. ADIM: e-posta + şifre (+ varsa doğrulama kodu) ile giriş. */
    fun giris(email: String, sifre: String, kod: String?): Http.Yanit {
        val v = JSONObject().apply {
            put("email", email)
            put("password", sifre)
            // The flag is true exactly when a code is passed. A first call with null sends no
            // verification_code, and a retry with the code sends both.
            put("is_verification_step", kod != null)
            if (kod != null) put("verification_code", kod)
        }
        return Http.postJson("api/login_with_2fa.php", v)
    }

    /** 2. ADIM: seçilen modülü cihaza bağla. */
    fun eslestir(rid: Int, userId: Int, accessToken: String, uuid: String): Http.Yanit {
        // Pairing is not signed. It uses the owner's userId and accessToken and reports the device
        // model, OS and app version.
        val v = JSONObject().apply {
            put("action", "eslestir")
            put("restorant_id", rid)
            put("user_type", "owner")
            put("user_id", userId)
            put("access_token", accessToken)
            put("device_uuid", uuid)
            put("model", Cihaz.model)
            put("os", Cihaz.os)
            put("app_version", Http.APP_VERSION)
            put("kanal", "apk")
        }
        return Http.postJson(UC, v)
    }

    /** Gelen çağrı bildirimi. */
    fun cagri(rid: Int, uuid: String, secret: String, telefon: String, callDate: String, kaynak: String, test: Boolean, tani: JSONObject? = null): Http.Yanit {
        // tani is added only when it is non-null. call_type is always "incoming". This request
        // uses shorter timeouts than the others, which rely on postJson's defaults.
        val v = JSONObject().apply {
            put("action", "cagri")
            put("restorant_id", rid)
            put("device_uuid", uuid)
            // A new signature is computed per request, so each one holds the current second.
            put("imza", imza(secret, uuid))
            put("phone_number", telefon)
            put("call_date", callDate)
            put("call_type", "incoming")
            put("kaynak", kaynak)
            put("test", test)
            if (tani != null) put("tani", tani)
        }
        // 6000 ms bağlantı / 8000 ms yanıt zaman aşımı.
        return Http.postJson(UC, v, 6000, 8000)
    }

    /** Yetenek / durum bildirimi. */
    fun durum(rid: Int, uuid: String, secret: String, yetenek: String): Http.Yanit {
        // The signed status report carries the capability string and the app version.
        val v = JSONObject().apply {
            put("action", "durum")
            put("restorant_id", rid)
            put("device_uuid", uuid)
            put("imza", imza(secret, uuid))
            put("yetenek", yetenek)
            put("app_version", Http.APP_VERSION)
        }
        return Http.postJson(UC, v)
    }

    /** Eşleşmeyi çöz. */
    fun ayir(rid: Int, uuid: String, secret: String): Http.Yanit {
        // Unpairing sends only the signed device identity.
        val v = JSONObject().apply {
            put("action", "ayir")
            put("restorant_id", rid)
            put("device_uuid", uuid)
            put("imza", imza(secret, uuid))
        }
        return Http.postJson(UC, v)
    }
}
