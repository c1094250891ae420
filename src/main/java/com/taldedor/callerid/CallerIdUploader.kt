package com.taldedor.callerid

import android.Manifest
import android.app.ActivityManager
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Gelen arama → panel yolunun tek sahibi. Akış:
 *
 *   arama geldi → [normalize] → [CallerIdStore.cagriKapisi] (tekilleştirme) →
 *   wake-lock + arka-plan iş parçacığı → [CallerIdApi.cagri], 0/2/5 sn beklemeli 3 deneme →
 *   ulaşamazsa [CallerIdStore] kuyruğu → ekranda olay kaydı.
 *
 * Gönderim non-blocking: [cagriIo] tek iş parçacığı, wake-lock ≤45 sn.
 */
object CallerIdUploader {

    private const val TAG = "ExampleCallerID"

    /** Aynı numara için tekilleştirme penceresi (ms). */
    private const val TEKRAR_PENCERE_MS = 5_000L

    /** Her gönderim denemesinden önceki bekleme (ms). */
    private val DENEME_BEKLE_MS = longArrayOf(0, 2_000L, 5_000L)

    /** Genel arka plan işleri (heartbeat) için tek iş parçacığı. */
    val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Çağrı gönderimi ve kuyruk işleri için tek iş parçacıklı zamanlayıcı. */
    private val cagriIo: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * The retry waits total 0+2+5 = 7 s, which leaves the rest of the 45 s for three requests.
     */
    private const val WAKELOCK_MS = 45_000L

    /** Son deneme de ağ hatası verirse kuyruğun yeniden boşaltılacağı gecikmeler (sn). */
    private val KUYRUK_TEKRAR_SN = longArrayOf(30, 120)

    /** Çağrı tarihinin gönderilen biçimi. */
    private val tarihBicimi = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Yalnız rakamları alır; 00 ve 90 öneklerini atar, 0 ile başlayan 11 haneli
     *  biçime getirir. Geçersiz ya da boşsa null. */
    fun normalize(ham: String?): String? {
        // Example: "+90 555 123 45 67" → "905551234567" (12 digits, 90) → "5551234567" (10) →
        // "05551234567". "0090…" first loses 00 because it is longer than 12.
        var d = (ham ?: "").filter { it.isDigit() }
        if (d.isEmpty()) return null
        if (d.length > 12 && d.startsWith("00")) d = d.substring(2)
        if (d.length == 12 && d.startsWith("90")) d = d.substring(2)
        if (d.length == 10) d = "0$d"
        // Anything that is not 11 digits starting with 0 is rejected, for example 7-digit local
        // numbers.
        if (d.length != 11 || d[0] != '0') return null
        return d
    }

    /** Logcat'te bile numarayı tam sergilemeyiz. */
    fun maskele(numara: String): String =
        if (numara.length >= 7) numara.take(4) + "***" + numara.takeLast(2) else "***"

    /**
     * SimpleDateFormat is not thread-safe, and this runs on both the caller thread and cagriIo.
     */
    private fun simdiSql(): String = synchronized(tarihBicimi) { tarihBicimi.format(Date()) }

    /**
     * [hamNumara]'yı işle ve gönder. [kaynak] olayın nereden geldiğini belirtir.
     * [onBitti]: gönderimin ilk denemesi bittikten sonra, ilk deneme yapılamadıysa
     * iş sonunda çağrılır.
     * @return true = gönderim başlatıldı.
     */
    fun gelenCagri(
        ctx: Context, hamNumara: String?, kaynak: String,
        onBitti: (() -> Unit)? = null,
    ): Boolean {
        val app = ctx.applicationContext
        CallerIdStore.init(app)
        // These checks run before normalize, so a disabled or unpaired device records no event at
        // all.
        if (!CallerIdStore.etkin || !CallerIdStore.eslesik) {
            Log.i(TAG, "pasif ya da eşleşmemiş — $kaynak yok sayıldı")
            return false
        }
        val numara = normalize(hamNumara)
        if (numara == null) {
            Log.i(TAG, "numara yok/geçersiz ($kaynak) — gizli numara?")
            CallerIdStore.olayEkle(
                CallerIdStore.Olay(System.currentTimeMillis(), "gizli / geçersiz", kaynak, "atlandı")
            )
            return false
        }
        // A false gate means this number was already handled within 5 s. No event is recorded and
        // onBitti is never called.
        if (!CallerIdStore.cagriKapisi(numara, TEKRAR_PENCERE_MS)) {
            // Aynı aramanın tekrar bildirimi: ekrana olay düşürmüyoruz, log yeterli.
            Log.i(TAG, "aynı çalışın ikinci bildirimi (${maskele(numara)}, $kaynak) — atlandı")
            return false
        }
        Log.i(TAG, "📞 ${maskele(numara)} ($kaynak)")

        // The wake lock is taken on the caller's thread so the CPU stays awake until the worker
        // starts. The 45 s timeout caps it even if release never runs.
        val wl = wakeLockAl(app)
        // Olay anı burada ölçülür; gecikme teşhisi için gönderime eklenir.
        val tarih = simdiSql()
        val yakalandiMs = System.currentTimeMillis()
        val onem = onemDuzeyi()
        cagriIo.execute {
            var bitti = false
            try {
                for ((i, bekle) in DENEME_BEKLE_MS.withIndex()) {
                    if (bekle > 0) Thread.sleep(bekle)
                    val gonderim = gonder(
                        numara, tarih, kaynak, test = false, deneme = i + 1,
                        yakalandiMs = yakalandiMs, onem = onem,
                        // Yalnız son deneme başarısızsa kuyruğa alınır.
                        kuyrugaAl = i == DENEME_BEKLE_MS.lastIndex,
                    )
                    // onBitti fires once, after the first attempt, whatever its result. The later
                    // retries keep running without the caller waiting for them.
                    if (!bitti) {
                        bitti = true
                        onBitti?.invoke() // ilk deneme bitti → onBitti erken çağrılır
                    }
                    // Sunucudan kesin yanıt geldiyse (başarı ya da red) denemeler biter;
                    // yalnız ağ/5xx hatasında sonraki denemeye geçilir.
                    if (gonderim != Gonderim.AG_HATASI) break
                    // Son deneme de başarısız: kuyruğu sonra yeniden boşaltmayı planla.
                    if (i == DENEME_BEKLE_MS.lastIndex) {
                        // Reached only when the last attempt also failed. Drains are retried after
                        // 30 s and 120 s on the same single thread.
                        kuyruguSonraDene()
                    }
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                // The finally guarantees exactly one onBitti call per started send, even when an
                // interrupt or exception ends the task before the first attempt finishes.
                // runCatching keeps a throwing callback from skipping the wake-lock release.
                if (!bitti) runCatching { onBitti?.invoke() }
                runCatching { if (wl?.isHeld == true) wl.release() }
            }
        }
        // Önceki oturumdan kuyrukta kaldıysa şimdi dene (ağ geri gelmiş olabilir).
        cagriIo.execute { kuyruguBosalt() }
        return true
    }

    /** ≤45 sn zaman aşımlı WakeLock; alınamazsa null. */
    private fun wakeLockAl(app: Context): PowerManager.WakeLock? = try {
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "example:callerid")
            ?.apply { acquire(WAKELOCK_MS) }
    } catch (_: Throwable) {
        null
    }

    /** Süreç önemi (ActivityManager$RunningAppProcessInfo.IMPORTANCE_*): gecikme
     *  tanılamasında "uygulama hangi durumdaydı". -1 = okunamadı. */
    private fun onemDuzeyi(): Int = try {
        // getMyMemoryState fills info in place. Any failure yields -1.
        ActivityManager.RunningAppProcessInfo().let { info ->
            ActivityManager.getMyMemoryState(info)
            info.importance
        }
    } catch (_: Throwable) {
        -1
    }

    /** Kuyruğun [KUYRUK_TEKRAR_SN] gecikmeleriyle yeniden boşaltılmasını zamanlar. */
    private fun kuyruguSonraDene() {
        for (sn in KUYRUK_TEKRAR_SN) {
            runCatching {
                // A rejected schedule (for example after shutdown) is swallowed, so the other
                // delay is still tried.
                cagriIo.schedule({ kuyruguBosalt() }, sn, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * OK and RED are final and end retries. AG_HATASI (exception or 5xx/other code) is the only
     * retryable result.
     */
    private enum class Gonderim { OK, RED, AG_HATASI }

    /**
     * Tek gönderim denemesi. Başarı ve 4xx redleri burada kesinleşir; ağ hatası ya da
     * 5xx durumunda [kuyrugaAl] ise kayıt cihaz kuyruğuna yazılır.
     */
    private fun gonder(
        numara: String, callDate: String, kaynak: String, test: Boolean,
        deneme: Int = 1, yakalandiMs: Long = 0, onem: Int = -1,
        kuyrugaAl: Boolean = true, kuyruktan: Boolean = false,
    ): Gonderim {
        val mask = maskele(numara)
        val simdi = System.currentTimeMillis()
        // Teşhis verisi: gecikme, deneme sırası, süreç önemi ve kuyruktan gelip gelmediği.
        val teshis = JSONObject().apply {
            if (yakalandiMs > 0) put("gecikme_ms", simdi - yakalandiMs)
            put("deneme", deneme)
            put("onem", onem)
            if (kuyruktan) put("kuyruk", true)
        }
        val sonuc = runCatching {
            CallerIdApi.cagri(
                CallerIdStore.rid, CallerIdStore.uuid, CallerIdStore.secret,
                numara, callDate, kaynak, test, teshis,
            )
        }.onFailure { Log.w(TAG, "API gönderim hatası ($mask, deneme $deneme): ${it.message}") }
            .getOrNull()

        return when {
            sonuc == null -> {
                if (kuyrugaAl) {
                    kuyrugaEkle(numara, callDate, kaynak, test, yakalandiMs, onem)
                    // Kuyruktan geldiyse bu olay zaten kayıtlı; ikinci kez eklenmez.
                    if (!kuyruktan) CallerIdStore.olayEkle(
                        CallerIdStore.Olay(simdi, mask, kaynak, "kuyrukta (ağ yok)")
                    )
                }
                Gonderim.AG_HATASI
            }
            sonuc.ok -> {
                val dup = sonuc.govde.optBoolean("duplicate", false)
                Log.i(TAG, "API gönderildi ($mask, deneme $deneme) → HTTP ${sonuc.kod}" + if (dup) " mükerrer" else "")
                // Queue drains pass the default deneme = 1, so the retry hint only appears for
                // live retries.
                val ipUcu = if (deneme > 1 && !kuyruktan) " · $deneme. denemede" else ""
                CallerIdStore.olayEkle(
                    CallerIdStore.Olay(simdi, mask, kaynak, (if (dup) "iletildi (mükerrer)" else "iletildi") + ipUcu)
                )
                // Başarılı gönderim canlılık sinyali sayılır.
                CallerIdStore.heartbeatIsaretle()
                Gonderim.OK
            }
            // 401 and 403 must stay above the 400..499 branch so they set the persistent error
            // message.
            sonuc.kod == 401 -> {
                CallerIdStore.hataAyarla("Eşleştirme geçersiz (${sonuc.kodMetni}). Uygulamadan yeniden eşleştirin.")
                CallerIdStore.olayEkle(CallerIdStore.Olay(simdi, mask, kaynak, "reddedildi: eşleştirme geçersiz"))
                Gonderim.RED
            }
            sonuc.kod == 403 -> {
                CallerIdStore.hataAyarla("Bu telefon panelden pasife alınmış.")
                CallerIdStore.olayEkle(CallerIdStore.Olay(simdi, mask, kaynak, "reddedildi: panelde pasif"))
                Gonderim.RED
            }
            sonuc.kod in 400..499 -> {
                CallerIdStore.olayEkle(CallerIdStore.Olay(simdi, mask, kaynak, "reddedildi: ${sonuc.hata}"))
                Gonderim.RED
            }
            else -> { // 5xx / bilinmeyen — ağ hatası gibi ele alınır
                if (kuyrugaAl) {
                    kuyrugaEkle(numara, callDate, kaynak, test, yakalandiMs, onem)
                    if (!kuyruktan) CallerIdStore.olayEkle(
                        CallerIdStore.Olay(simdi, mask, kaynak, "kuyrukta (sunucu ${sonuc.kod})")
                    )
                }
                Gonderim.AG_HATASI
            }
        }
    }

    /** Gönderilemeyen çağrıyı tarih, kaynak, olay anı ve önem iziyle kuyruğa yazar. */
    private fun kuyrugaEkle(
        numara: String, callDate: String, kaynak: String, test: Boolean,
        yakalandiMs: Long, onem: Int,
    ) {
        CallerIdStore.kuyrugaEkle(
            JSONObject()
                .put("n", numara).put("d", callDate).put("k", kaynak).put("t", test)
                .put("at", System.currentTimeMillis()) // kuyruğa alınma anı
                .put("y", yakalandiMs).put("o", onem)  // ham olay anı + süreç önemi
        )
    }

    /**
     * Bekleyen çağrı kuyruğunu boşaltır. İlk ağ hatasından sonra kalan kayıtlar
     * gönderilmeden kuyruğa geri yazılır.
     */
    @Synchronized
    fun kuyruguBosalt() {
        if (!CallerIdStore.eslesik) return
        val kayitlar = CallerIdStore.kuyruguAl()
        if (kayitlar.isEmpty()) return
        Log.i(TAG, "kuyruk boşaltılıyor: ${kayitlar.size}")
        var ertele = false
        // Order is kept on failure. With 5 entries where entry 2 hits a network error, gonder
        // re-queues entry 2 and entries 3–5 are written back untried.
        kayitlar.forEachIndexed { idx, j ->
            if (ertele) {
                CallerIdStore.kuyrugaEkle(j)
            } else {
                val numara = j.optString("n")
                val eldekiTarih = j.optString("d")
                // Entries without a stored date are sent with the drain time.
                val tarih = if (eldekiTarih.isBlank()) simdiSql() else eldekiTarih
                val kaynak = j.optString("k", "kuyruk")
                val test = j.optBoolean("t", false)
                // 0 means no capture time, so gonder omits gecikme_ms.
                val yakalandiMs = j.optLong("y", 0)
                val onem = j.optInt("o", -1)
                val sonuc = gonder(
                    numara, tarih, kaynak, test,
                    yakalandiMs = yakalandiMs, onem = onem, kuyruktan = true,
                )
                // Ağ hatasında kalan kayıtlar denenmeden kuyruğa geri yazılır.
                if (sonuc == Gonderim.AG_HATASI) ertele = true
                // Pauses 200 ms after items at index 10, 20, …; only items actually sent count.
                if (idx > 0 && idx % 10 == 0) Thread.sleep(200)
            }
        }
    }

    /** Ayarlar'daki test düğmesi bununla bir test çağrısı yollar. */
    fun testGonder(): Pair<Boolean, String> {
        if (!CallerIdStore.eslesik) return false to "Önce telefonu işletmeyle eşleştirin."
        // Runs synchronously on the caller's thread and never queues. On failure the caller gets
        // the message directly.
        val sonuc = runCatching {
            CallerIdApi.cagri(
                CallerIdStore.rid, CallerIdStore.uuid, CallerIdStore.secret,
                TEST_NUMARA, simdiSql(), "test", test = true,
            )
        }.getOrNull() ?: return false to "Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin."

        val simdi = System.currentTimeMillis()
        return if (sonuc.ok) {
            CallerIdStore.olayEkle(CallerIdStore.Olay(simdi, maskele(TEST_NUMARA), "test", "iletildi"))
            CallerIdStore.heartbeatIsaretle() // test gönderimi de canlılık sinyali
            true to "Test araması sunucuya iletildi (0555 123 45 67). Kasada / panelde arama penceresi açılmalı."
        } else {
            CallerIdStore.olayEkle(CallerIdStore.Olay(simdi, maskele(TEST_NUMARA), "test", "hata: ${sonuc.hata}"))
            // Only 401/403 set the persistent error. Other failures stay in the event list.
            if (sonuc.kod == 401 || sonuc.kod == 403) CallerIdStore.hataAyarla(sonuc.hata)
            false to sonuc.hata
        }
    }

    // ──► Durum/heartbeat ─────────────────────────────────────────────────────────
    //
    // İzin/rol/pil/arka-plan-kısıtı/veri-tasarrufu bilgisini panele yollar. Hatası
    // arama gönderimini etkilemez.

    /** Açılışta: eşleşmişse durumu yolla + bekleyen kuyruğu boşalt. */
    fun acilis(ctx: Context) {
        val app = ctx.applicationContext
        CallerIdStore.init(app)
        if (!CallerIdStore.eslesik) return
        // The heartbeat uses io, not cagriIo, so it never waits behind call retries.
        io.execute { runCatching { heartbeat(app) } }
        cagriIo.execute { kuyruguBosalt() } // önceki oturumdan kalan çağrılar
    }

    /** Ağ geri geldi: kuyruğu hemen boşalt. */
    fun agGeriGeldi() {
        if (!CallerIdStore.eslesik) return
        cagriIo.execute { kuyruguBosalt() }
    }

    /** Arka plan iş parçacığında çağır. Panelin durum bilgisini günceller. */
    fun heartbeat(app: Context): Http.Yanit? {
        if (!CallerIdStore.eslesik) return null
        val sonuc = runCatching {
            CallerIdApi.durum(
                CallerIdStore.rid, CallerIdStore.uuid, CallerIdStore.secret,
                yetenekJson(app),
            )
        }.getOrNull() ?: return null

        if (sonuc.ok) {
            CallerIdStore.heartbeatIsaretle()
            // A missing "aktif" key counts as active.
            if (!sonuc.govde.optBoolean("aktif", true)) {
                CallerIdStore.hataAyarla("Bu telefon panelden pasife alınmış.")
            }
        } else if (sonuc.kod == 401) {
            CallerIdStore.hataAyarla("Eşleştirme geçersiz (${sonuc.kodMetni}). Yeniden eşleştirin.")
        }
        return sonuc
    }

    /** Belirli bir izin verildi mi? */
    fun izinVar(app: Context, izin: String): Boolean =
        ContextCompat.checkSelfPermission(app, izin) == PackageManager.PERMISSION_GRANTED

    /**
     * Çağrı karşılama rolü tutuluyor mu? API 29+. Desteklenmiyorsa null (rol mevcut değil).
     */
    fun rolVerildi(app: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val rm = app.getSystemService(RoleManager::class.java) ?: return null
        if (!rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) return null
        return rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Heartbeat/durum için kısa anahtarlı yetenek verisi. */
    fun yetenekJson(app: Context): String {
        val j = JSONObject()
        j.put("sdk", Build.VERSION.SDK_INT)
        // rolVerildi returns null below API 29. org.json's put with a null value drops the key, so
        // "rol" is absent instead of false.
        j.put("rol", rolVerildi(app))
        j.put("phone_state", izinVar(app, Manifest.permission.READ_PHONE_STATE))
        j.put("call_log", izinVar(app, Manifest.permission.READ_CALL_LOG))
        j.put("model", Cihaz.model)
        // Okunamayan alanlar hiç eklenmez.
        pilMuaf(app)?.let { j.put("pil", it) }
        arkaPlanKisitli(app)?.let { j.put("akisit", it) }
        veriTasarrufu(app)?.let { j.put("veri", it) }
        return j.toString()
    }

    /** Uygulama pil optimizasyonundan muaf mı? null = okunamadı. */
    fun pilMuaf(app: Context): Boolean? = runCatching {
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(app.packageName)
    }.getOrNull()

    /** Uygulama arka planda kısıtlanmış mı (ActivityManager.isBackgroundRestricted)? API 28+.
     *  null = sürüm desteklenmiyor ya da okunamadı. */
    fun arkaPlanKisitli(app: Context): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
            }.getOrNull()
        } else null

    /** Veri tasarrufu bu uygulama için etkin mi? null = okunamadı. */
    fun veriTasarrufu(app: Context): Boolean? = runCatching {
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }.getOrNull()

    /**
     * Yakalamanın çalışabilir minimumu:
     *   • CALL_SCREENING rolü → yalnız rol yeter.
     *   • Android 9+ (rolsüz) → READ_PHONE_STATE ve READ_CALL_LOG şart.
     *   • Android 8 ve altı → yalnız READ_PHONE_STATE.
     */
    fun yakalamaHazir(app: Context): Boolean {
        if (rolVerildi(app) == true) return true
        if (!izinVar(app, Manifest.permission.READ_PHONE_STATE)) return false
        val android9Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        // Without the role, API 28+ needs both permissions. For example, API 30 with only
        // READ_PHONE_STATE → false.
        return !(android9Plus && !izinVar(app, Manifest.permission.READ_CALL_LOG))
    }

    /** Tam kapsam: rolden bağımsız olarak gerekli izinlerin hepsi var mı? */
    fun tamKapsam(app: Context): Boolean =
        izinVar(app, Manifest.permission.READ_PHONE_STATE) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                izinVar(app, Manifest.permission.READ_CALL_LOG))

    const val TEST_NUMARA = "05551234567"
}
