/*
 * Robolectric tests that drive LoginActivity and MainActivity against the PanelSunucu returned by
 * hazirla. Extension helpers fill in the login form and wait for a finished request's error.
 * Another helper follows the intent the login screen starts into a real MainActivity. Assertions
 * check the screens' texts and toasts, the panel's device and call records, and the JobScheduler's
 * pending jobs.
 */
package com.taldedor.callerid

import android.app.job.JobScheduler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taldedor.panel.PanelSunucu
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Giriş, doğrulama kodu, eşleştirme ve ana ekranın sunucu işleri, panel yedeğine karşı. */
@RunWith(RobolectricTestRunner::class)
class SunucuTest {
    private lateinit var panel: PanelSunucu
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Jobs currently pending in the app's JobScheduler.
     */
    private fun planliIsler() = app.getSystemService(JobScheduler::class.java).allPendingJobs

    @Before
    fun once() { panel = hazirla() }

    private fun girisEkrani() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.gir(email: String, sifre: String) {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.sifre).setText(sifre)
        findViewById<Button>(R.id.girisBtn).performClick()
    }

    private fun LoginActivity.hataBekle(): String {
        val hata = findViewById<TextView>(R.id.hata)
        // The login button is enabled again once the request has finished, so this waits for a
        // complete reply and not for a transient error.
        bekle { hata.visibility == View.VISIBLE && findViewById<Button>(R.id.girisBtn).isEnabled }
        return hata.text.toString()
    }

    /** Giriş ekranının açtığı ana ekran. */
    private fun LoginActivity.anaEkranaGec(): MainActivity {
        // After a successful login the screen finishes itself, and the main screen is built from
        // the intent it started.
        bekle { isFinishing }
        val niyet = shadowOf(this).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, niyet).setup().get()
    }

    private fun anaEkran() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.yazi(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.tikla(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun kodsuzGirisEslestirirVeAnaEkraniAcar() {
        // Login without a code pairs the phone and opens the main screen. The panel records the
        // device under rid 101, and exactly one job with id 7001 is scheduled.
        val ana = girisEkrani().apply { gir("kebap@ornek.test", "kebap123") }.anaEkranaGec()
        assertEquals("Köşe Kebap\nkebap@ornek.test", ana.yazi(R.id.isletme))
        assertTrue(ana.yazi(R.id.dEslesme).startsWith("Eşleşti: "))
        assertEquals(101, panel.cihazlar.getValue(CallerIdStore.uuid).rid)
        assertEquals(listOf(7001), planliIsler().map { it.id })
    }

    @Test
    fun dogrulamaKoduIsteyenHesapKodlaGirer() {
        val giris = girisEkrani()
        giris.gir("pide@ornek.test", "pide123")
        // This account needs a code: the code box appears, and pressing login with it still empty
        // gives a local message.
        bekle { giris.findViewById<View>(R.id.kodKutusu).visibility == View.VISIBLE }
        giris.findViewById<Button>(R.id.girisBtn).performClick()
        assertEquals("Doğrulama kodunu girin.", giris.findViewById<TextView>(R.id.hata).text.toString())

        // The code is taken from what the panel last issued for this account.
        giris.findViewById<EditText>(R.id.kod).setText(panel.sonKod("pide@ornek.test"))
        giris.findViewById<Button>(R.id.girisBtn).performClick()
        val ana = giris.anaEkranaGec()
        assertTrue(CallerIdStore.eslesik)
        assertEquals("Pideci Usta\npide@ornek.test", ana.yazi(R.id.isletme))
        assertEquals(102, panel.cihazlar.getValue(CallerIdStore.uuid).rid)
    }

    @Test
    fun girisEkraniRetleriGosterir() {
        val giris = girisEkrani()
        giris.gir("kebap@ornek.test", "yanlis")
        assertEquals("E-posta veya şifre hatalı.", giris.hataBekle())

        giris.gir("yonetici@ornek.test", "yonetici123")
        assertEquals("Bu bir yönetici hesabı. İşletme (restoran) hesabıyla giriş yapın.", giris.hataBekle())

        // With the panel stopped, the unreachable-server message appears. After all three failures
        // no session is saved.
        panel.durdur()
        try {
            giris.gir("kebap@ornek.test", "kebap123")
            assertEquals("Sunucuya ulaşılamadı. İnternet bağlantısını kontrol edin.", giris.hataBekle())
        } finally {
            panel.baslat()
        }
        assertFalse(CallerIdStore.girisYapildi)
    }

    @Test
    fun reddedilenEslestirmeHataKutusundaGorunurVeYenidenEslestirilir() {
        // A stored invalid token makes pairing fail, and the server's reason is shown after the
        // fixed prefix in hataKutusu.
        CallerIdStore.hesapKaydet(11, 101, "Köşe Kebap", "kebap@ornek.test", "gecersiz-jeton")
        val ana = anaEkran()
        ana.tikla(R.id.btnEslestir)
        val kutu = ana.findViewById<TextView>(R.id.hataKutusu)
        bekle { kutu.visibility == View.VISIBLE }
        assertEquals("Eşleştirme yapılamadı: Oturum geçersiz; yeniden giriş yapın.", kutu.text.toString())

        // A real access token from the login API makes the same button succeed, hides the error
        // box, registers the device and schedules job 7001.
        val user = CallerIdApi.giris("kebap@ornek.test", "kebap123", null).govde.getJSONObject("user")
        CallerIdStore.hesapKaydet(11, 101, "Köşe Kebap", "kebap@ornek.test", user.getString("access_token"))
        ana.tikla(R.id.btnEslestir)
        bekle { CallerIdStore.eslesik && kutu.visibility == View.GONE }
        assertTrue(panel.cihazlar.containsKey(CallerIdStore.uuid))
        assertEquals(listOf(7001), planliIsler().map { it.id })
    }

    @Test
    fun testDugmesiPanelePenceresiniAcar() {
        CallerIdStore.hesapKaydet(11, 101, "Köşe Kebap", "kebap@ornek.test", "jeton")
        // Without pairing, the test button only shows a toast asking to pair first.
        val eslesmemis = anaEkran()
        eslesmemis.tikla(R.id.btnTest)
        bekle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Önce telefonu işletmeyle eşleştirin.", ShadowToast.getTextOfLatestToast())

        eslesikHesap()
        val ana = anaEkran()
        val once = panel.cagrilar.size
        ana.tikla(R.id.btnTest)
        // The second toast confirms the send. The panel holds one new test call with TEST_NUMARA
        // and this uuid, and the event line uses yenile's "(kaynak)  durum" spacing.
        bekle { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test araması sunucuya iletildi"))
        val cagri = panel.cagrilar.drop(once).single()
        assertEquals(CallerIdUploader.TEST_NUMARA, cagri.telefon)
        assertEquals(CallerIdStore.uuid, cagri.uuid)
        assertTrue(cagri.test)
        bekle { ana.yazi(R.id.olaylar).contains("(test)  iletildi") }
    }

    @Test
    fun yenileDugmesiDurumYollarVePasifCihaziGosterir() {
        eslesikHesap()
        val ana = anaEkran()
        val cihaz = panel.cihazlar.getValue(CallerIdStore.uuid)
        // Waits until the startup heartbeat has reached the panel and the screen shows a contact
        // time.
        bekle { cihaz.sonDurum > 0 && !ana.yazi(R.id.dTemas).endsWith("henüz yok") }
        val ilkTemas = ana.yazi(R.id.dTemas)
        // The shown time has one-second resolution, so without this sleep a second heartbeat could
        // print the same text.
        Thread.sleep(1_100)
        ana.tikla(R.id.btnYenile)
        bekle { ana.yazi(R.id.dTemas) != ilkTemas }
        val yetenek = JSONObject(cihaz.yetenek!!)
        assertEquals(35, yetenek.getInt("sdk"))
        // No phone state permission was granted in this test, so the reported capability is false.
        assertFalse(yetenek.getBoolean("phone_state"))
        assertEquals(Cihaz.model, yetenek.getString("model"))

        // After the panel deactivates the device, a refresh shows the inactive message in
        // hataKutusu.
        cihaz.aktif = false
        ana.tikla(R.id.btnYenile)
        val kutu = ana.findViewById<TextView>(R.id.hataKutusu)
        bekle { kutu.visibility == View.VISIBLE }
        assertEquals("Bu telefon panelden pasife alınmış.", kutu.text.toString())
    }

    @Test
    fun ayirDugmesiEslesmeyiPanelVeTelefondanKaldirir() {
        eslesikHesap()
        CallerIdHeartbeatJob.planla(app)
        val uuid = CallerIdStore.uuid
        val ana = anaEkran()
        ana.tikla(R.id.btnAyir)
        // Unpairing removes the device from the panel and cancels the job. The login, the rid and
        // a clear error state remain.
        bekle { ana.yazi(R.id.dEslesme) == "Telefon eşleşmedi" }
        assertFalse(panel.cihazlar.containsKey(uuid))
        assertTrue(planliIsler().isEmpty())
        assertTrue(CallerIdStore.girisYapildi)
        assertNull(CallerIdStore.sonHata)
        assertNotEquals(0, CallerIdStore.rid)
    }
}
