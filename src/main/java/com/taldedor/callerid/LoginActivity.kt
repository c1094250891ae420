/*
 * Runs first-time setup as a login screen. giris validates the fields, calls CallerIdApi.giris on
 * CallerIdUploader.io and posts the reply back through the main Handler, where exactly one branch
 * handles it. A reply asking for verification reveals the code box, so the next tap resends the
 * login with the code. A complete reply passes the account to CallerIdStore and chains into
 * eslestir, which pairs the device and schedules the heartbeat.
 */
package com.taldedor.callerid

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** İlk kurulum: e-posta/şifre ile giriş yapar, gerekirse doğrulama kodu ister,
 *  ardından telefonu sunucuya eşleştirir. */
class LoginActivity : AppCompatActivity() {

    private lateinit var email: EditText
    private lateinit var sifre: EditText
    private lateinit var kod: EditText
    private lateinit var kodKutusu: LinearLayout
    private lateinit var hata: TextView
    private lateinit var girisBtn: Button
    /**
     * Background results are posted through this handler so that every view change runs on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallerIdStore.init(this)
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.email)
        sifre = findViewById(R.id.sifre)
        kod = findViewById(R.id.kod)
        kodKutusu = findViewById(R.id.kodKutusu)
        hata = findViewById(R.id.hata)
        girisBtn = findViewById(R.id.girisBtn)
        findViewById<TextView>(R.id.surum).text =
            "Vantiro CallerID v${Http.APP_VERSION} · ${Cihaz.model}"
        if (CallerIdStore.email.isNotBlank()) email.setText(CallerIdStore.email)

        girisBtn.setOnClickListener { giris() }
    }

    private fun hataGoster(mesaj: String?) {
        if (mesaj.isNullOrBlank()) { hata.visibility = View.GONE } else {
            hata.text = mesaj; hata.visibility = View.VISIBLE
        }
    }

    private fun mesgul(acik: Boolean, metin: String) {
        girisBtn.isEnabled = !acik
        girisBtn.text = metin
    }

    private fun giris() {
        val e = email.text.toString().trim()
        val s = sifre.text.toString()
        // The code box's visibility is the only marker of the second step. While the box is
        // hidden, k stays null and the login is sent without a code.
        val gosteriliyor = kodKutusu.visibility == View.VISIBLE
        val k = if (gosteriliyor) kod.text.toString().trim() else null
        if (e.isBlank() || s.isBlank()) { hataGoster("E-posta ve şifre gerekli."); return }
        if (gosteriliyor && k.isNullOrBlank()) { hataGoster("Doğrulama kodunu girin."); return }
        hataGoster(null)
        mesgul(true, "Giriş yapılıyor…")
        CallerIdUploader.io.execute {
            // Any exception thrown by the call becomes null here, and the first branch below
            // reports that as an unreachable server.
            val yanit = runCatching { CallerIdApi.giris(e, s, k) }.getOrNull()
            main.post {
                when {
                    yanit == null -> {
                        mesgul(false, "Giriş yap ve telefonu eşleştir")
                        hataGoster("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.")
                    }
                    !yanit.ok -> {
                        mesgul(false, "Giriş yap ve telefonu eşleştir")
                        hataGoster(yanit.hata)
                    }
                    // Branch order matters: a failed reply is reported before the admin and
                    // verification flags are checked, and the session fields are only read when
                    // neither flag is set.
                    yanit.govde.optBoolean("admin_panel", false) -> {
                        mesgul(false, "Giriş yap ve telefonu eşleştir")
                        hataGoster("Bu bir yönetici hesabı. İşletme (restoran) hesabıyla giriş yapın.")
                    }
                    yanit.govde.optBoolean("requires_verification", false) -> {
                        kodKutusu.visibility = View.VISIBLE
                        kod.requestFocus()
                        mesgul(false, "Kodu doğrula ve eşleştir")
                        hataGoster(null)
                    }
                    else -> {
                        val user = yanit.govde.optJSONObject("user")
                        // A missing user object or missing fields yield 0 or an empty token. For
                        // example, a body of {"ok":true} with no user stops here with the
                        // old-server message instead of pairing.
                        val rid = user?.optInt("restorant_id", 0) ?: 0
                        val accessToken = user?.optString("access_token", "") ?: ""
                        if (rid <= 0 || accessToken.isBlank()) {
                            mesgul(false, "Giriş yap ve telefonu eşleştir")
                            hataGoster("Sunucu oturum bilgisi döndürmedi; sunucu sürümü eski olabilir.")
                            return@post
                        }
                        CallerIdStore.hesapKaydet(
                            user?.optInt("id", 0) ?: 0,
                            rid,
                            user?.optString("name", "") ?: "",
                            e,
                            accessToken,
                        )
                        // This must follow hesapKaydet, because eslestir reads rid, userId and
                        // accessToken back from CallerIdStore.
                        eslestir()
                    }
                }
            }
        }
    }

    /** Giriş sonrası cihazı sunucuya eşleştirir; dönen secret kaydedilince heartbeat
     *  planlanır, hata olursa mesaj ana ekrana bırakılır. */
    private fun eslestir() {
        mesgul(true, "Telefon eşleştiriliyor…")
        // The uuid is taken on the main thread and captured, so the value sent to the server is
        // the same one stored with the secret.
        val uuid = Cihaz.uuid(this)
        CallerIdUploader.io.execute {
            val yanit = runCatching {
                CallerIdApi.eslestir(CallerIdStore.rid, CallerIdStore.userId, CallerIdStore.accessToken, uuid)
            }.getOrNull()
            main.post {
                // Pairing only counts when ok is true and a non-blank secret came back. An ok
                // reply without a secret goes to the error branch.
                if (yanit?.ok == true && yanit.govde.optString("secret", "").isNotBlank()) {
                    val secret = yanit.govde.optString("secret")
                    CallerIdStore.eslestirKaydet(uuid, secret, Cihaz.model)
                    CallerIdHeartbeatJob.planla(this)
                } else {
                    CallerIdStore.hataAyarla(
                        if (yanit == null) "Eşleştirme yapılamadı: sunucuya ulaşılamadı. Ana ekrandan tekrar deneyin."
                        else "Eşleştirme yapılamadı: ${yanit.hata}"
                    )
                }
                // The main screen opens on both success and failure; the failure text was already
                // handed to hataAyarla. CLEAR_TOP plus finish keeps this screen off the back
                // stack.
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
        }
    }
}
