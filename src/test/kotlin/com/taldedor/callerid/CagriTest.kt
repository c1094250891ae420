/*
 * Robolectric tests that feed incoming calls in through Android's own entry points and check that
 * they reach the panel. The entry points are the call screening service bound over its binder
 * interface, the manifest's PHONE_STATE receiver, ConnectivityManager network callbacks and the
 * heartbeat JobService. Each test starts with hazirla, which supplies the running PanelSunucu, and
 * with a paired account from eslesikHesap. Assertions compare the local event log, keyed by masked
 * number, with the panel's received calls, keyed by normalised number.
 */
package com.taldedor.callerid

import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import android.widget.CompoundButton
import android.widget.TextView
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.taldedor.panel.PanelSunucu
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Gelen aramalar Android'in tarafından (servis, yayın, ağ geri çağrısı, iş) panele ulaşır. */
@RunWith(RobolectricTestRunner::class)
class CagriTest {
    private lateinit var panel: PanelSunucu
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun once() {
        panel = hazirla()
        eslesikHesap()
    }

    /**
     * Statuses of the local events recorded under one masked number.
     */
    private fun olaylar(maske: String) = CallerIdStore.olaylar().filter { it.numara == maske }.map { it.durum }
    /**
     * Calls the panel received for one normalised number.
     */
    private fun gelenler(telefon: String) = panel.cagrilar.filter { it.telefon == telefon }

    /** Telecom'un yaptığı gibi: servise bağlanır ve aramayı eleme bağdaştırıcısıyla verir. */
    private fun ele(numara: String?): List<String> {
        // onBind with SERVICE_INTERFACE returns the binder, which is wrapped as
        // ICallScreeningService just as Telecom does.
        val servis = Robolectric.buildService(CallerIdScreeningService::class.java).create().get()
        val baglanti = ICallScreeningService.Stub.asInterface(servis.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
        val yanitlar = mutableListOf<String>()
        // Records the call id of each screening response. A non-empty list means the service
        // answered Telecom.
        val bagdastirici = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(id: String, c: ComponentName, r: CallScreeningService.ParcelableCallResponse) {
                yanitlar += id
            }
        }
        // A null number gives a call with no handle, the hidden-number case. The builder is given
        // empty lists for fields that the parcel cannot leave null.
        baglanti.screenCall(bagdastirici, ParcelableCall.ParcelableCallBuilder().setId("arama-1")
            .setHandle(numara?.let { Uri.fromParts("tel", it, null) })
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setCallDirection(Call.Details.DIRECTION_INCOMING).createParcelableCall())
        bekle { yanitlar.isNotEmpty() }
        return yanitlar
    }

    /** Sistemin PHONE_STATE yayını; manifestteki alıcıya gider. */
    private fun yayin(durum: String, numara: String? = null) {
        // The broadcast carries the state and the incoming number, as the system sends them.
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, durum)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numara))
        bekle { true }
    }

    @Test
    fun elemeServisiAramayiPaneleIletir() {
        // The input normalises to "05551234567", and the event log stores it masked as
        // "0555***67".
        assertEquals(listOf("arama-1"), ele("+90 555 123 45 67"))
        bekle { olaylar("0555***67").isNotEmpty() }
        assertEquals(listOf("iletildi"), olaylar("0555***67"))
        val cagri = gelenler("05551234567").single()
        // Calls from the screening service are tagged "screening" and are not test calls.
        assertEquals("screening", cagri.kaynak)
        assertEquals(false, cagri.test)
    }

    @Test
    fun telefonDurumuYayiniTekrariEleyipIdleSonrasiYenidenIletir() {
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "0532 111 22 33")
        bekle { olaylar("0532***33").isNotEmpty() }
        assertEquals("phone_state", gelenler("05321112233").single().kaynak)

        // The repeat RINGING is dropped by the call gate. IDLE ends the call, so the third RINGING
        // is accepted again, giving exactly two events.
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "0532 111 22 33")
        yayin(TelephonyManager.EXTRA_STATE_IDLE)
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "0532 111 22 33")
        bekle { olaylar("0532***33").size == 2 }
        // Waits past the 300 ms gate window and then checks that no late duplicate arrived.
        Thread.sleep(300)
        bekle { true }
        assertEquals(2, olaylar("0532***33").size)
    }

    @Test
    fun gizliNumaraVeKapaliIletimHicbirSeyGondermez() {
        val once = panel.cagrilar.size
        // A call with no handle is logged as "atlandı" under the hidden-number label and never
        // sent.
        ele(null)
        assertEquals(listOf("atlandı"), olaylar("gizli / geçersiz"))

        val ana = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The paired account starts with forwarding on, so this click turns it off through the
        // switch listener.
        ana.findViewById<CompoundButton>(R.id.swIlet).performClick()
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "05324445566")
        ele("05324445566")
        Thread.sleep(300)
        bekle { true }
        // Nothing reached the panel, and the disabled-forwarding calls left no local event beyond
        // the hidden-number one.
        assertEquals(once, panel.cagrilar.size)
        assertEquals(1, CallerIdStore.olaylar().size)
    }

    @Test
    fun agYokkenUcDenemeSonraKuyrukVeAgGelinceSirayla() {
        // The open screen's store listener keeps the queue label current. Waiting for the first
        // heartbeat keeps startup traffic from overlapping the outage.
        val ana = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val kuyruk = ana.findViewById<TextView>(R.id.dKuyruk)
        bekle { CallerIdStore.sonHeartbeat > 0 }
        panel.durdur()
        val basla = System.currentTimeMillis()
        try {
            yayin(TelephonyManager.EXTRA_STATE_RINGING, "05327778899")
            // With the panel down, the call ends up queued only after its retries. At least 7000
            // ms must pass, so the attempts are spaced out, and 15 s bounds the wait.
            bekle(15_000) { olaylar("0532***99") == listOf("kuyrukta (ağ yok)") && kuyruk.text == "Kuyrukta bekleyen: 1" }
            assertTrue(System.currentTimeMillis() - basla >= 7_000)
        } finally {
            // Restarted in finally so a failed assertion does not leave the panel down for the
            // rest of the test.
            panel.baslat()
        }
        // A second record is queued directly, behind the failed call.
        CallerIdStore.kuyrugaEkle(JSONObject().put("n", "05320001122").put("d", "2026-01-02 03:04:05").put("k", "phone_state"))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Simulates the network coming back by calling onAvailable on every registered callback,
        // which triggers the queue drain.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        bekle { kuyruk.text == "Kuyrukta bekleyen: 0" && panel.cagrilar.any { it.telefon == "05320001122" } }
        // Queued uploads carry tani.kuyruk = true and arrive in queue order: the failed call
        // first, then the record added directly.
        val gelen = panel.cagrilar.filter { it.tani?.optBoolean("kuyruk") == true }.map { it.telefon }
        assertEquals(listOf("05327778899", "05320001122"), gelen)
    }

    @Test
    fun heartbeatIsiDurumYollarVeKuyruguBosaltir() {
        val zamanlayici = app.getSystemService(JobScheduler::class.java)
        // After logout the app's onCreate schedules nothing; once paired again it schedules
        // exactly one persisted job every 900000 ms (15 minutes).
        CallerIdStore.cikis()
        (app as CallerIdApp).onCreate()
        assertTrue(zamanlayici.allPendingJobs.isEmpty())
        eslesikHesap()
        (app as CallerIdApp).onCreate()
        val is_ = zamanlayici.allPendingJobs.single()
        assertEquals(15 * 60 * 1000L, is_.intervalMillis)
        assertTrue(is_.isPersisted)

        CallerIdStore.kuyrugaEkle(JSONObject().put("n", "05326667788").put("d", "2026-01-02 03:04:05").put("k", "screening"))
        val servis = Robolectric.buildService(CallerIdHeartbeatJob::class.java).create().get()
        val baglanti = IJobService.Stub.asInterface(servis.onBind(Intent()))
        // The job is started through the service's binder with the scheduled job's id and empty
        // bundles, as the scheduler would.
        baglanti.startJob(JobParameters(null, null, is_.id, PersistableBundle(), Bundle(), null, 0,
            false, false, false, null, null, null))
        // The job service reports completion through jobFinished, which the shadow exposes.
        bekle { shadowOf(servis).isJobFinished }
        // One run posts the device's capability JSON and drains the queue: the record arrives
        // flagged as queued and nothing is left.
        val yetenek = JSONObject(panel.cihazlar.getValue(CallerIdStore.uuid).yetenek!!)
        assertEquals(35, yetenek.getInt("sdk"))
        assertTrue(gelenler("05326667788").single().tani!!.getBoolean("kuyruk"))
        assertEquals(0, CallerIdStore.kuyrukBoyu())
    }

    @Test
    fun sunucuRetleriHataVeOlayOlarakKalir() {
        val dogruSir = CallerIdStore.secret
        // A wrong secret makes the panel reject the signature. The call is logged as rejected,
        // sonHata gets the re-pair message, and the correct secret is kept for restoring.
        CallerIdStore.eslestirKaydet(CallerIdStore.uuid, "yanlis-sir", CallerIdStore.model)
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "05321230001")
        bekle { olaylar("0532***01").isNotEmpty() }
        assertEquals(listOf("reddedildi: eşleştirme geçersiz"), olaylar("0532***01"))
        assertEquals("Eşleştirme geçersiz (IMZA). Uygulamadan yeniden eşleştirin.", CallerIdStore.sonHata)

        CallerIdStore.eslestirKaydet(CallerIdStore.uuid, dogruSir, CallerIdStore.model)
        // The device is deactivated on the panel side, so a correctly signed call is still
        // refused.
        panel.cihazlar.getValue(CallerIdStore.uuid).aktif = false
        yayin(TelephonyManager.EXTRA_STATE_RINGING, "05321230002")
        bekle { olaylar("0532***02").isNotEmpty() }
        assertEquals(listOf("reddedildi: panelde pasif"), olaylar("0532***02"))
        assertEquals("Bu telefon panelden pasife alınmış.", CallerIdStore.sonHata)
        // Neither rejected call was recorded by the panel.
        assertTrue(gelenler("05321230001").isEmpty() && gelenler("05321230002").isEmpty())
    }
}
