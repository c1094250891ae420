/*
 * Robolectric tests that drive the app's screens against CallerIdStore and the local panel server.
 * Before each test, hazirla cancels scheduled jobs, starts the panel once per JVM, and logs the
 * store out. Tests that need a paired phone call eslesikHesap first. It logs in and pairs through
 * the real HTTP calls and writes the results into the store. Assertions that wait on background
 * work go through bekle, which runs the main looper until a condition holds or 5000 ms pass.
 */
package com.taldedor.callerid

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class UygulamaTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * This must run before every test, because CallerIdStore state would otherwise carry over from
     * the previous test.
     */
    @Before
    fun once() { hazirla() }

    /**
     * setup() takes the activity through create, start and resume, so views are laid out and any
     * onResume work has begun.
     */
    private fun anaEkran() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.yazi(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun baslaticiOturumYoksaGirisEkraniniAcarVeBosAlanlariReddeder() {
        assertEquals(CallerIdApp::class.java, app.javaClass)
        // The !! makes the test fail outright if the manifest declares no launcher activity.
        val niyet = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val ana = Robolectric.buildActivity(MainActivity::class.java, niyet).setup().get()
        // nextStartedActivity removes the recorded intent from the queue. Because hazirla logged
        // the store out, the launcher should forward to LoginActivity and finish itself.
        val sonraki = shadowOf(ana).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, sonraki.component?.className)
        assertTrue(ana.isFinishing)

        val giris = Robolectric.buildActivity(LoginActivity::class.java, sonraki).setup().get()
        // Clicking with both fields empty must show the error without any network call.
        giris.findViewById<Button>(R.id.girisBtn).performClick()
        val hata = giris.findViewById<TextView>(R.id.hata)
        assertEquals(View.VISIBLE, hata.visibility)
        assertEquals("E-posta ve şifre gerekli.", hata.text.toString())
    }

    @Test
    fun anaEkranDepodakiDurumuGosterirVeDegisinceYenilenir() {
        eslesikHesap()
        // Only READ_PHONE_STATE is granted, so the call-log line reads "verilmedi" and capture
        // stays not ready.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        CallerIdStore.olayEkle(CallerIdStore.Olay(System.currentTimeMillis(), "0555***67", "screening", "iletildi"))
        val ana = anaEkran()
        // This waits until a heartbeat time is stored and the contact line no longer ends in
        // "henüz yok". Both are filled in asynchronously.
        bekle { CallerIdStore.sonHeartbeat > 0 && !ana.yazi(R.id.dTemas).endsWith("henüz yok") }

        assertEquals("Köşe Kebap\nkebap@ornek.test", ana.yazi(R.id.isletme))
        assertTrue(ana.yazi(R.id.dEslesme), ana.yazi(R.id.dEslesme).startsWith("Eşleşti: ${Cihaz.model}"))
        assertTrue(ana.findViewById<CompoundButton>(R.id.swIlet).isChecked)
        assertEquals("Telefon durumu izni: verildi", ana.yazi(R.id.dTelIzin))
        assertEquals("Arama kaydı izni: verilmedi", ana.yazi(R.id.dKayitIzin))
        assertEquals("Arama yakalama: hazır değil (izin ya da rol gerekli)", ana.yazi(R.id.dYakalama))
        assertTrue(ana.yazi(R.id.olaylar).contains("0555***67  (screening)  iletildi"))
        assertEquals(View.GONE, ana.findViewById<View>(R.id.hataKutusu).visibility)

        // Changes made after the screen is up must reach it without recreating the activity. bekle
        // is needed because the update is not synchronous.
        CallerIdStore.hataAyarla("Bu telefon panelden pasife alınmış.")
        CallerIdStore.kuyrugaEkle(JSONObject().put("n", "05551112233"))
        bekle { ana.findViewById<View>(R.id.hataKutusu).visibility == View.VISIBLE }
        assertEquals("Bu telefon panelden pasife alınmış.", ana.yazi(R.id.hataKutusu))
        assertEquals("Kuyrukta bekleyen: 1", ana.yazi(R.id.dKuyruk))
    }

    @Test
    fun sunucusuzDugmelerIsleriniYapar() {
        eslesikHesap()
        val ana = anaEkran()
        val golge = shadowOf(ana)

        ana.findViewById<Button>(R.id.btnIzin).performClick()
        // The order matters: phone state first, then call log.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
            golge.lastRequestedPermission.requestedPermissions.toList())

        ana.findViewById<Button>(R.id.btnRol).performClick()
        // The role request is started for a result, so it sits in the for-result queue and not in
        // nextStartedActivity.
        val rol = golge.nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, rol.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, rol.getStringExtra(Intent.EXTRA_ROLE_NAME))

        ana.findViewById<Button>(R.id.btnPil).performClick()
        val pil = golge.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pil.action)
        assertEquals("package:${app.packageName}", pil.dataString)

        // eslesikHesap leaves forwarding enabled, so one click turns it off. The store flag
        // changes at once, but the subtitle only changes later.
        ana.findViewById<CompoundButton>(R.id.swIlet).performClick()
        assertFalse(CallerIdStore.etkin)
        bekle { ana.yazi(R.id.dIletAlt).startsWith("İletim kapalı") }

        // Logging out clears the account, opens LoginActivity, and finishes the main screen.
        ana.findViewById<Button>(R.id.btnCikis).performClick()
        assertFalse(CallerIdStore.girisYapildi)
        assertEquals(LoginActivity::class.java.name, golge.nextStartedActivity.component?.className)
        assertTrue(ana.isFinishing)
    }
}
