/*
 * YEDEK (stand-in): restoranın panel sunucusunun yerine geçen küçük HTTP sunucusu.
 * Gerçek panel bu makinelerde yok; testler ve README'deki başlatma komutu uygulamayı
 * bununla konuşturur (Http.BASE, callerid.base ayarıyla buraya yönelir).
 * Yalnız uygulamanın çağırdığı iki uç vardır: api/login_with_2fa.php ve
 * api/callerid_mobil.php (action: eslestir, cagri, durum, ayir). Hesaplar stubs/hesaplar.json'dan okunur.
 */
package com.taldedor.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class PanelSunucu(hesapDosyasi: File = File("stubs/hesaplar.json")) {

    class Hesap(
        val email: String, val sifre: String, val userId: Int, val rid: Int,
        val isletme: String, val kodIster: Boolean, val yonetici: Boolean,
    )

    class Cihaz(val uuid: String, val rid: Int, val secret: String, val model: String) {
        @Volatile var aktif = true
        @Volatile var yetenek: String? = null
        @Volatile var sonDurum = 0L
    }

    class Cagri(val uuid: String, val telefon: String, val tarih: String, val kaynak: String, val test: Boolean, val tani: JSONObject?)

    private val hesaplar: List<Hesap> = JSONArray(hesapDosyasi.readText()).let { arr ->
        (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            Hesap(j.getString("email"), j.getString("sifre"), j.getInt("user_id"), j.getInt("restorant_id"),
                j.getString("isletme"), j.getBoolean("kod_ister"), j.getBoolean("yonetici"))
        }
    }
    private val rastgele = SecureRandom()
    private val kodlar = ConcurrentHashMap<String, String>()
    /** access_token → hesap */
    private val oturumlar = ConcurrentHashMap<String, Hesap>()
    val cihazlar = ConcurrentHashMap<String, Cihaz>()
    val cagrilar = CopyOnWriteArrayList<Cagri>()

    private var sunucu: HttpServer? = null
    var port = 0
        private set
    val adres: String get() = "http://127.0.0.1:$port/"

    /** Döngü adresinde dinlemeye başlar; yeniden başlatmada aynı portu kullanır. */
    @Synchronized
    fun baslat(): PanelSunucu {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> runCatching { karsila(ex) }.onFailure { ex.close() } }
        s.start()
        port = s.address.port
        sunucu = s
        return this
    }

    @Synchronized
    fun durdur() {
        sunucu?.stop(0)
        sunucu = null
    }

    /** E-postayla gönderilmiş (konsola yazılmış) son doğrulama kodu. */
    fun sonKod(email: String): String? = kodlar[email.lowercase()]

    private fun karsila(ex: HttpExchange) {
        val govde = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val (kod, yanit) = when {
            ex.requestMethod != "POST" -> hata(405, "Yalnız POST.")
            govde == null -> hata(400, "Gövde JSON değil.")
            ex.requestURI.path == "/api/login_with_2fa.php" -> giris(govde)
            ex.requestURI.path == "/api/callerid_mobil.php" -> mobil(govde)
            else -> hata(404, "Bulunamadı.")
        }
        val bayt = yanit.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(kod, bayt.size.toLong())
        ex.responseBody.use { it.write(bayt) }
    }

    private fun hata(kod: Int, mesaj: String, kodMetni: String? = null): Pair<Int, JSONObject> =
        kod to JSONObject().put("success", false).put("error", mesaj).apply { if (kodMetni != null) put("kod", kodMetni) }

    private fun tamam(j: JSONObject = JSONObject()): Pair<Int, JSONObject> = 200 to j.put("success", true)

    private fun jeton(bayt: Int): String = ByteArray(bayt).also { rastgele.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun giris(g: JSONObject): Pair<Int, JSONObject> {
        val email = g.optString("email").trim().lowercase()
        val h = hesaplar.firstOrNull { it.email.lowercase() == email && it.sifre == g.optString("password") }
            ?: return hata(401, "E-posta veya şifre hatalı.")
        if (h.yonetici) return tamam(JSONObject().put("admin_panel", true))
        if (h.kodIster) {
            if (!g.optBoolean("is_verification_step", false)) {
                val kod = String.format("%06d", rastgele.nextInt(1_000_000))
                kodlar[email] = kod
                println("[panel] doğrulama kodu e-postayla gönderildi: $email → $kod")
                return tamam(JSONObject().put("requires_verification", true))
            }
            val bekleyen = kodlar[email]
            if (bekleyen == null || bekleyen != g.optString("verification_code"))
                return hata(401, "Doğrulama kodu hatalı.")
            kodlar.remove(email)
        }
        val token = jeton(24)
        oturumlar[token] = h
        return tamam(JSONObject().put("user", JSONObject()
            .put("id", h.userId).put("restorant_id", h.rid).put("name", h.isletme).put("access_token", token)))
    }

    private fun mobil(g: JSONObject): Pair<Int, JSONObject> {
        val rid = g.optInt("restorant_id", 0)
        val uuid = g.optString("device_uuid")
        val eylem = g.optString("action")
        if (eylem == "eslestir") {
            val h = oturumlar[g.optString("access_token")]
            if (h == null || h.rid != rid || h.userId != g.optInt("user_id", -1))
                return hata(401, "Oturum geçersiz; yeniden giriş yapın.", "OTURUM")
            if (uuid.isBlank()) return hata(400, "device_uuid gerekli.")
            val c = Cihaz(uuid, rid, jeton(32), g.optString("model"))
            cihazlar[uuid] = c
            println("[panel] eşleşti: ${h.isletme} ← ${c.model} (${g.optString("os")}, ${g.optString("app_version")})")
            return tamam(JSONObject().put("secret", c.secret))
        }
        if (eylem !in setOf("cagri", "durum", "ayir")) return hata(400, "Bilinmeyen işlem: $eylem")
        val c = cihazlar[uuid]?.takeIf { it.rid == rid }
            ?: return hata(401, "Cihaz bu işletmeyle eşleşmemiş.", "ESLESME_YOK")
        if (!imzaGecerli(c, g.optString("imza"))) return hata(401, "İmza geçersiz.", "IMZA")
        return when (eylem) {
            "cagri" -> {
                if (!c.aktif) return hata(403, "Cihaz panelde pasif.", "PASIF")
                val telefon = g.optString("phone_number")
                val tarih = g.optString("call_date")
                if (cagrilar.any { it.telefon == telefon && it.tarih == tarih }) return tamam(JSONObject().put("duplicate", true))
                val test = g.optBoolean("test", false)
                cagrilar.add(Cagri(uuid, telefon, tarih, g.optString("kaynak"), test, g.optJSONObject("tani")))
                println("[panel] gelen arama: $telefon ($tarih, ${g.optString("kaynak")}${if (test) ", test" else ""})")
                tamam()
            }
            "durum" -> {
                c.yetenek = g.optString("yetenek")
                c.sonDurum = System.currentTimeMillis()
                tamam(JSONObject().put("aktif", c.aktif))
            }
            else -> {
                cihazlar.remove(uuid)
                println("[panel] eşleşme kaldırıldı: ${c.model}")
                tamam()
            }
        }
    }

    /** imza = "t=<sn>;h=<hex>", h = HMAC-SHA256(secret, "uuid|t"); t en fazla 5 dk sapabilir. */
    private fun imzaGecerli(c: Cihaz, imza: String): Boolean {
        val alan = imza.split(";").map { it.split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        val t = alan["t"]?.toLongOrNull() ?: return false
        if (abs(System.currentTimeMillis() / 1000 - t) > 300) return false
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(c.secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val beklenen = mac.doFinal("${c.uuid}|$t".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(beklenen.toByteArray(), (alan["h"] ?: "").toByteArray())
    }
}
