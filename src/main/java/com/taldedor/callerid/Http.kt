/*
 * Posts a JSON body to a path appended to BASE and wraps the status code and parsed reply in
 * Yanit, so callers read success and error text without handling the connection. Every request
 * sends the app version and Cihaz values as headers.
 */
package com.taldedor.callerid

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Minimal JSON-over-HTTPS client (no third-party deps). */
object Http {
    /**
     * Read once, on the object's first use. The system property overrides the default, and paths
     * are joined by plain concatenation.
     */
    val BASE: String = System.getProperty("callerid.base") ?: "https://vantiro-app.example/"
    /** Sürüm adı: ana ekrandaki gösterim ve her isteğin User-Agent'ı. */
    const val APP_VERSION = "1.0.2"

    class Yanit(val kod: Int, val govde: JSONObject) {
        /**
         * Reads "ok", then falls back to "success", then to false. An empty body from a failed
         * parse therefore counts as not ok.
         */
        val ok: Boolean get() = govde.optBoolean("ok", govde.optBoolean("success", false))
        val kodMetni: String get() = govde.optString("kod", "")
        /**
         * With no usable "error" text the status is used instead; a 502 with an HTML body gives
         * "HTTP 502".
         */
        val hata: String get() = govde.optString("error", "").ifBlank { "HTTP $kod" }
    }

    /** POST JSON. Bağlantı/okuma zaman aşımı parametrik; gövde JSON değilse boş nesne döner. */
    fun postJson(yol: String, govde: JSONObject, baglanMs: Int = 10000, okuMs: Int = 15000): Yanit {
        val conn = (URL(BASE + yol).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = baglanMs
            readTimeout = okuMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "VantiroCallerID-Android/$APP_VERSION")
            setRequestProperty("X-App-Version", "callerid/$APP_VERSION")
            setRequestProperty("X-Device-Model", Cihaz.model)
            setRequestProperty("X-Device-OS", Cihaz.os)
        }
        try {
            conn.outputStream.use { it.write(govde.toString().toByteArray(Charsets.UTF_8)) }
            val kod = conn.responseCode
            // The error stream may be null, and the body then becomes an empty string.
            val akis = if (kod >= 400) conn.errorStream else conn.inputStream
            val metin = akis?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(metin) }.getOrElse { JSONObject() }
            return Yanit(kod, json)
        } finally {
            conn.disconnect()
        }
    }
}
