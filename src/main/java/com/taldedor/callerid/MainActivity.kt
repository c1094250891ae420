/*
 * Main screen of a logged-in account: onCreate initialises CallerIdStore and, with no login, hands
 * off to LoginActivity and stops before any view is inflated. Otherwise it wires each button to a
 * store, API or job call. Network work runs on CallerIdUploader.io through arkaPlanda, and its
 * result comes back to the main thread. While the screen is resumed it registers itself as
 * CallerIdStore.dinleyici, so store changes call yenile, which repaints every status line from
 * store state.
 */
package com.taldedor.callerid

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Ana ekran: eşleşme, iletim, izin/rol durumu, kuyruk, son temas ve son aramalar.
 *  Oturum yoksa giriş ekranına geçer. */
class MainActivity : AppCompatActivity() {

    /**
     * Main-looper handler that arkaPlanda posts results through, so the sonra callbacks touch
     * views on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Used by zaman for the pairing time, last contact and event times. A fixed Locale.US keeps
     * the digits and layout the same on every device, e.g. "05.03.2025 14:07:09".
     */
    private val saat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
    /**
     * Assigned in onCreate after setContentView and read by yenile. It stays uninitialised on the
     * redirect path, which is why onResume and yenile return early when isFinishing.
     */
    private lateinit var swIlet: CompoundButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before girisYapildi or any other store field is read.
        CallerIdStore.init(this)
        // Without a session: start login, finish, and return so no layout or listener is set up.
        // finish() is what makes the isFinishing guards in onResume and yenile skip this instance.
        if (!CallerIdStore.girisYapildi) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        swIlet = findViewById(R.id.swIlet)
        // yenile sets isChecked programmatically, which fires this listener too. The comparison
        // keeps that echo from writing the same value back to the store.
        swIlet.setOnCheckedChangeListener { _, acik ->
            if (acik != CallerIdStore.etkin) CallerIdStore.etkinAyarla(acik)
        }
        tikla(R.id.btnIzin) {
            // The outcome is not read here. The permission lines change on the next yenile, which
            // onResume runs when the dialog closes.
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), 1)
        }
        tikla(R.id.btnRol) {
            // RoleManager call screening needs API 29. On older versions the button does nothing,
            // and yenile shows the role as unavailable when rolVerildi returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getSystemService(RoleManager::class.java)?.let {
                    @Suppress("DEPRECATION")
                    startActivityForResult(it.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 2)
                }
            }
        }
        tikla(R.id.btnPil) {
            // runCatching swallows the failure when no settings activity handles this intent.
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        tikla(R.id.btnTest) {
            // testGonder's result is destructured and its second component, the message, is shown
            // as a long toast.
            arkaPlanda({ CallerIdUploader.testGonder() }) { (_, mesaj) ->
                Toast.makeText(this, mesaj, Toast.LENGTH_LONG).show()
            }
        }
        // Sends a heartbeat in the background, then repaints whatever the outcome.
        tikla(R.id.btnYenile) { arkaPlanda({ CallerIdUploader.heartbeat(applicationContext) }) { yenile() } }
        tikla(R.id.btnEslestir) { eslestir() }
        tikla(R.id.btnAyir) {
            // The server call is made only when paired, and any exception is swallowed. The local
            // pairing is then cleared and the job cancelled even if the panel is unreachable, as
            // long as the activity is not destroyed first.
            arkaPlanda({
                if (CallerIdStore.eslesik) runCatching { CallerIdApi.ayir(CallerIdStore.rid, CallerIdStore.uuid, CallerIdStore.secret) }
            }) {
                CallerIdStore.eslesmeyiSil()
                CallerIdHeartbeatJob.iptal(this)
            }
        }
        tikla(R.id.btnCikis) {
            // Clears the session, cancels the periodic job and returns to the login screen.
            CallerIdStore.cikis()
            CallerIdHeartbeatJob.iptal(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Reached only on the logged-in path, after all listeners exist.
        CallerIdUploader.acilis(this)
    }

    override fun onResume() {
        super.onResume()
        // An instance that redirected in onCreate has no views, so it must not register the
        // listener or repaint.
        if (isFinishing) return
        // Store change notifications repaint the screen while it is visible. onPause clears the
        // reference so the store does not keep calling a paused activity.
        CallerIdStore.dinleyici = { yenile() }
        yenile()
    }

    override fun onPause() {
        CallerIdStore.dinleyici = null
        super.onPause()
    }

    private fun tikla(id: Int, gorev: () -> Unit) = findViewById<View>(id).setOnClickListener { gorev() }

    /** [gorev] arka planda çalışır; sonucu ekran hâlâ açıksa ana thread'de [sonra]'ya verilir. */
    private fun <T> arkaPlanda(gorev: () -> T, sonra: (T) -> Unit) {
        // gorev is not wrapped here. Callers that must survive a failure (unpairing, pairing) wrap
        // their work in runCatching themselves.
        CallerIdUploader.io.execute {
            val sonuc = gorev()
            // If the activity is destroyed before the work ends, the result is dropped and sonra
            // never runs.
            main.post { if (!isDestroyed) sonra(sonuc) }
        }
    }

    /** Kayıtlı hesapla telefonu yeniden eşleştirir (LoginActivity.eslestir ile aynı akış). */
    private fun eslestir() {
        // The device id is read on the main thread; the same value is sent to the server and saved
        // on success.
        val uuid = Cihaz.uuid(this)
        arkaPlanda({
            // Any exception becomes null, which the callback reports as the server being
            // unreachable.
            runCatching { CallerIdApi.eslestir(CallerIdStore.rid, CallerIdStore.userId, CallerIdStore.accessToken, uuid) }.getOrNull()
        }) { yanit ->
            if (yanit?.ok == true && yanit.govde.optString("secret", "").isNotBlank()) {
                // Saves the pairing, schedules the periodic heartbeat job and runs the startup
                // work again for the new pairing.
                CallerIdStore.eslestirKaydet(uuid, yanit.govde.optString("secret"), Cihaz.model)
                CallerIdHeartbeatJob.planla(this)
                CallerIdUploader.acilis(this)
            } else {
                // The message is stored as sonHata, and yenile shows it in hataKutusu.
                CallerIdStore.hataAyarla(
                    if (yanit == null) "Eşleştirme yapılamadı: sunucuya ulaşılamadı. Ana ekrandan tekrar deneyin."
                    else "Eşleştirme yapılamadı: ${yanit.hata}"
                )
            }
        }
    }

    private fun metin(id: Int, deger: String) { findViewById<TextView>(id).text = deger }

    /**
     * Zero or negative means "never", e.g. sonHeartbeat = 0 before the first contact shows "henüz
     * yok".
     */
    private fun zaman(ms: Long) = if (ms <= 0) "henüz yok" else saat.format(Date(ms))

    private fun yenile() {
        // Store notifications can arrive after finish or destroy; touching views then is skipped.
        if (isFinishing || isDestroyed) return
        metin(R.id.isletme, "${CallerIdStore.isletmeAdi}\n${CallerIdStore.email}")
        val hata = findViewById<TextView>(R.id.hataKutusu)
        val sonHata = CallerIdStore.sonHata
        hata.text = sonHata
        // A null or blank error hides the box entirely instead of leaving an empty gap.
        hata.visibility = if (sonHata.isNullOrBlank()) View.GONE else View.VISIBLE

        metin(R.id.dEslesme,
            if (CallerIdStore.eslesik) "Eşleşti: ${CallerIdStore.model} · ${zaman(CallerIdStore.eslesmeZamani)}"
            else "Telefon eşleşmedi")
        // This fires the switch listener, which ignores it because the value already matches the
        // store.
        swIlet.isChecked = CallerIdStore.etkin
        metin(R.id.dIletAlt,
            if (CallerIdStore.etkin) "Gelen aramalar panele iletiliyor." else "İletim kapalı: aramalar panele gönderilmez.")

        fun izin(ad: String, izin: String) =
            "$ad: " + if (CallerIdUploader.izinVar(this, izin)) "verildi" else "verilmedi"
        metin(R.id.dTelIzin, izin("Telefon durumu izni", Manifest.permission.READ_PHONE_STATE))
        metin(R.id.dKayitIzin, izin("Arama kaydı izni", Manifest.permission.READ_CALL_LOG))
        // rolVerildi is tri-state: null means the role does not exist on this Android version.
        metin(R.id.dRol, "Arama eleme rolü: " + when (CallerIdUploader.rolVerildi(this)) {
            true -> "verildi"
            false -> "verilmedi"
            null -> "bu Android sürümünde yok"
        })
        // Readiness is checked first; tamKapsam only picks between the two ready labels.
        metin(R.id.dYakalama, "Arama yakalama: " + when {
            !CallerIdUploader.yakalamaHazir(this) -> "hazır değil (izin ya da rol gerekli)"
            CallerIdUploader.tamKapsam(this) -> "hazır (tam kapsam)"
            else -> "hazır"
        })
        metin(R.id.dKuyruk, "Kuyrukta bekleyen: ${CallerIdStore.kuyrukBoyu()}")
        metin(R.id.dTemas, "Son temas: ${zaman(CallerIdStore.sonHeartbeat)}")

        // One line per stored event in the order the store returns them. KurallarTest shows that
        // order is newest first.
        val olaylar = CallerIdStore.olaylar()
        metin(R.id.olaylar,
            if (olaylar.isEmpty()) "Henüz arama yok."
            else olaylar.joinToString("\n") { "${zaman(it.zaman)}  ${it.numara}  (${it.kaynak})  ${it.durum}" })
    }
}
