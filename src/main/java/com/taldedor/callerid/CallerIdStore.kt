/*
 * Keeps account, pairing, heartbeat status, a duplicate-call gate, recent call events and an
 * offline queue as keys in one private SharedPreferences file, with list data saved as JSON array
 * strings. init must run before any other member, because every getter and writer reads the
 * lateinit handle. Writes go through apply, and most writers then call bildir, which posts the
 * registered listener to the main thread so UI can re-read the getters. Read-modify-write methods
 * are synchronized on the object so their steps do not interleave.
 */
package com.taldedor.callerid

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uygulama geneli durum deposu: hesap, eşleşme, heartbeat, çağrı kilidi,
 * son çağrılar ve çevrimdışı kuyruk tek bir SharedPreferences dosyasında tutulur.
 */
object CallerIdStore {

    private const val PREFS = "taldedor_callerid"
    /**
     * olayEkle keeps the new event plus at most 39 older ones, giving 40 stored events.
     */
    private const val MAX_OLAY = 40
    /**
     * Once 50 records are stored, kuyrugaEkle rejects new ones rather than evicting old ones.
     */
    private const val MAX_KUYRUK = 50

    private lateinit var p: SharedPreferences
    private val ana = Handler(Looper.getMainLooper())

    /** Depo değiştiğinde ana thread'den bildirim (UI yenilemek için). */
    @Volatile
    var dinleyici: (() -> Unit)? = null

    /** SharedPreferences'ı açar. Zaten açıksa no-op. */
    @Synchronized
    fun init(ctx: Context) {
        // Later calls keep the first handle, and only the application context's preferences are
        // stored, not the passed context.
        if (::p.isInitialized) return
        p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun bildir() {
        // The field is read once so the listener that was checked is the one posted, and a null
        // listener posts nothing.
        val d = dinleyici ?: return
        ana.post { d() }
    }

    // ── Hesap / oturum ───────────────────────────────────────
    val rid: Int get() = p.getInt("rid", 0)
    val isletmeAdi: String get() = p.getString("isletme", "") ?: ""
    val email: String get() = p.getString("email", "") ?: ""
    val userId: Int get() = p.getInt("user_id", 0)
    val accessToken: String get() = p.getString("access_token", "") ?: ""
    /**
     * After cikis the defaults 0 and "" make this false.
     */
    val girisYapildi: Boolean get() = rid > 0 && accessToken.isNotBlank()

    fun hesapKaydet(userId: Int, rid: Int, isletmeAdi: String, email: String, accessToken: String) {
        p.edit().putInt("user_id", userId).putInt("rid", rid)
            .putString("isletme", isletmeAdi).putString("email", email)
            .putString("access_token", accessToken).apply()
        bildir()
    }

    // ── Eşleşme ──────────────────────────────────────────────
    val uuid: String get() = p.getString("uuid", "") ?: ""
    val secret: String get() = p.getString("secret", "") ?: ""
    val model: String get() = p.getString("model", "") ?: ""
    val eslesmeZamani: Long get() = p.getLong("eslesme_at", 0L)
    val etkin: Boolean get() = p.getBoolean("etkin", false)
    /**
     * Pairing also depends on the account rid, so clearing the account makes this false even if
     * uuid and secret remain.
     */
    val eslesik: Boolean get() = rid > 0 && secret.isNotBlank() && uuid.isNotBlank()

    fun eslestirKaydet(uuid: String, secret: String, model: String) {
        p.edit()
            .putString("uuid", uuid).putString("secret", secret).putString("model", model)
            .putLong("eslesme_at", System.currentTimeMillis())
            .putBoolean("etkin", true)
            .remove("son_hata").apply()
        bildir()
    }

    fun etkinAyarla(deger: Boolean) {
        p.edit().putBoolean("etkin", deger).apply()
        bildir()
    }

    /** Eşleşme bilgisini, kuyruğu ve heartbeat/hata durumunu siler. */
    fun eslesmeyiSil() {
        // Account keys, recent events and the call gate keys are left untouched here.
        p.edit().remove("uuid").remove("secret").remove("model")
            .remove("eslesme_at").remove("kuyruk").remove("son_hb")
            .remove("son_hata")
            .putBoolean("etkin", false).apply()
        bildir()
    }

    /** Çıkış: tüm kayıtlı veriyi sıfırla. */
    fun cikis() { p.edit().clear().apply(); bildir() }

    // ── Heartbeat / durum ────────────────────────────────────
    val sonHeartbeat: Long get() = p.getLong("son_hb", 0L)
    val sonHata: String? get() = p.getString("son_hata", null)

    /**
     * A successful heartbeat clears son_hata, so sonHata shows only errors since the last success.
     */
    fun heartbeatIsaretle() { p.edit().putLong("son_hb", System.currentTimeMillis()).remove("son_hata").apply(); bildir() }
    /**
     * Passing null to putString removes the key, which makes sonHata null.
     */
    fun hataAyarla(mesaj: String?) { p.edit().putString("son_hata", mesaj).apply(); bildir() }

    // ── Çağrı kilidi ─────────────────────────────────────────
    /** Aynı numara pencere süresi içinde tekrar gelirse false döner. */
    @Synchronized
    fun cagriKapisi(numara: String, pencereMs: Long): Boolean {
        val sonNo = p.getString("son_numara", "") ?: ""
        val sonZaman = p.getLong("son_numara_at", 0L)
        // With a 5000 ms window, the same number 3000 ms later returns false, while 6000 ms later
        // or a different number returns true. A blocked repeat does not rewrite the timestamp, so
        // it does not extend the window.
        if (sonNo == numara && System.currentTimeMillis() - sonZaman < pencereMs) return false
        p.edit().putString("son_numara", numara).putLong("son_numara_at", System.currentTimeMillis()).apply()
        return true
    }

    @Synchronized
    fun calisBitti() { p.edit().remove("son_numara").remove("son_numara_at").apply() }

    // ── Son çağrılar (en yeni başta, en fazla MAX_OLAY) ──────
    data class Olay(val zaman: Long, val numara: String, val kaynak: String, val durum: String)

    @Synchronized
    fun olayEkle(o: Olay) {
        /**
         * The new event goes to index 0, then up to 39 previous events follow, so the list stays
         * newest-first.
         */
        val arr = JSONArray().also { it.put(olayJson(o)) }
        for (e in olaylar().take(MAX_OLAY - 1)) arr.put(olayJson(e))
        p.edit().putString("olaylar", arr.toString()).apply()
        bildir()
    }

    private fun olayJson(o: Olay) = JSONObject()
        .put("z", o.zaman).put("n", o.numara).put("k", o.kaynak).put("d", o.durum)

    fun olaylar(): List<Olay> {
        // A missing key or unparsable JSON gives an empty list, and missing fields default to 0 or
        // "" through the opt getters.
        val raw = p.getString("olaylar", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val j = arr.getJSONObject(it)
                Olay(j.optLong("z"), j.optString("n"), j.optString("k"), j.optString("d"))
            }
        } catch (e: Throwable) { emptyList() }
    }

    // ── Çevrimdışı kuyruk (sınırlı) ──────────────────────────
    @Synchronized
    fun kuyrugaEkle(kayit: JSONObject) {
        val arr = kuyrukOku()
        // A dropped record triggers no save and no notification.
        if (arr.length() >= MAX_KUYRUK) return // kuyruk dolduysa yenisini düşür
        arr.put(kayit)
        p.edit().putString("kuyruk", arr.toString()).apply()
        bildir()
    }

    @Synchronized
    fun kuyruguAl(): List<JSONObject> {
        val arr = kuyrukOku()
        val liste = ArrayList<JSONObject>()
        // Entries that are not JSON objects are skipped.
        for (i in 0 until arr.length()) runCatching { arr.getJSONObject(i) }.getOrNull()?.let { liste.add(it) }
        // Reading and clearing happen under the same lock as kuyrugaEkle, so the caller owns the
        // returned records, and no listener is notified here.
        p.edit().remove("kuyruk").apply()
        return liste
    }

    fun kuyrukBoyu(): Int = kuyrukOku().length()

    private fun kuyrukOku(): JSONArray {
        val raw = p.getString("kuyruk", null) ?: return JSONArray()
        // A corrupt stored string reads as empty, so the next kuyrugaEkle overwrites it.
        return try { JSONArray(raw) } catch (e: Throwable) { JSONArray() }
    }
}
