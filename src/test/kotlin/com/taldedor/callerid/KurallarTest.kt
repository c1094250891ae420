/*
 * Robolectric tests for the rules the call paths rely on. They cover number normalisation and
 * masking, the per-number call gate and its time window, the caps on the event list and upload
 * queue, queue draining on a network error, Http.Yanit's ok and hata rules, the request signature,
 * Cihaz.model formatting and the branches of yakalamaHazir. Each test starts from hazirla. Only
 * the drain test also pairs an account and stops the shared Panel.sunucu.
 */
package com.taldedor.callerid

import android.Manifest
import android.app.role.RoleManager
import android.os.Build
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

/** Aramaların dayandığı kurallar. */
@RunWith(RobolectricTestRunner::class)
class KurallarTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun once() { hazirla() }

    @Test
    fun numaraBicimlenirVeMaskelenir() {
        // Each Turkish mobile form, with +90, 0090, 90, no prefix or dashes, becomes 11 digits
        // with a leading 0, e.g. "905551234567" becomes "05551234567".
        for (ham in listOf("+90 555 123 45 67", "0090 555 123 45 67", "905551234567", "555 123 45 67", "0555-123-4567"))
            assertEquals(ham, "05551234567", CallerIdUploader.normalize(ham))
        // Null, empty, non-numeric, too-short, foreign and 12-digit inputs give null.
        for (ham in listOf(null, "", "gizli", "1234567", "+1 212 555 0100", "055512345678"))
            assertNull(ham, CallerIdUploader.normalize(ham))
        // The mask keeps the first four and last two digits. A short input such as "123456" shows
        // only "***".
        assertEquals("0555***67", CallerIdUploader.maskele("05551234567"))
        assertEquals("***", CallerIdUploader.maskele("123456"))
    }

    @Test
    fun cagriKapisiPencereTekrarVeCagriBitti() {
        // Window of 300 ms: the immediate repeat is refused, while a different number passes.
        // After that, the first number passes again at once (t1).
        assertTrue(CallerIdStore.cagriKapisi("05551112233", 300))
        assertFalse(CallerIdStore.cagriKapisi("05551112233", 300))
        assertTrue(CallerIdStore.cagriKapisi("05559998877", 300))
        assertTrue(CallerIdStore.cagriKapisi("05551112233", 300))
        // At 200 ms after t1 the call is still inside the window and refused.
        Thread.sleep(200)
        assertFalse(CallerIdStore.cagriKapisi("05551112233", 300))
        Thread.sleep(150)
        // Reddedilen tekrar pencereyi uzatmaz: ilk kabulden 350 ms sonra geçer.
        assertTrue(CallerIdStore.cagriKapisi("05551112233", 300))
        // calisBitti clears the gate, so the same number passes again immediately.
        CallerIdStore.calisBitti()
        assertTrue(CallerIdStore.cagriKapisi("05551112233", 300))
    }

    @Test
    fun olayListesi40KuyrukEllideSinirlanir() {
        // 45 events are added. The list keeps the newest 40, newest first: n45 through n6, with
        // n1..n5 dropped.
        for (i in 1..45) CallerIdStore.olayEkle(CallerIdStore.Olay(i.toLong(), "n$i", "k", "d"))
        val olaylar = CallerIdStore.olaylar()
        assertEquals(40, olaylar.size)
        assertEquals("n45", olaylar.first().numara)
        assertEquals("n6", olaylar.last().numara)

        // The queue stops at 50: the 51st insertion is dropped and records 1..50 keep their order.
        // kuyruguAl returns them all and empties the queue.
        for (i in 1..51) CallerIdStore.kuyrugaEkle(JSONObject().put("n", "$i"))
        assertEquals(50, CallerIdStore.kuyrukBoyu())
        val alinan = CallerIdStore.kuyruguAl()
        assertEquals((1..50).map { "$it" }, alinan.map { it.getString("n") })
        assertEquals(0, CallerIdStore.kuyrukBoyu())
    }

    @Test
    fun kuyrukBosaltmaIlkAgHatasindaDurupKalaniSirayaGeriYazar() {
        eslesikHesap()
        for (n in listOf("05320000001", "05320000002", "05320000003"))
            // "at" starts at 1 so a rewritten retry time can be told apart from an untouched
            // record.
            CallerIdStore.kuyrugaEkle(JSONObject().put("n", n).put("d", "2026-01-02 03:04:05").put("k", "screening").put("at", 1L))
        // Panel.sunucu is the shared panel instance; stopping it makes the drain fail on the first
        // upload.
        Panel.sunucu.durdur()
        try {
            CallerIdUploader.kuyruguBosalt()
        } finally {
            Panel.sunucu.baslat()
        }
        val kalan = CallerIdStore.kuyruguAl()
        assertEquals(listOf("05320000001", "05320000002", "05320000003"), kalan.map { it.getString("n") })
        // Yalnız ilk kayıt denendi ve yeniden yazıldı; ötekiler denenmeden olduğu gibi kaldı.
        assertTrue(kalan[0].getLong("at") > 1L)
        assertEquals(listOf(1L, 1L), kalan.drop(1).map { it.getLong("at") })
        // A network failure in the drain logs no event.
        assertTrue(CallerIdStore.olaylar().isEmpty())
    }

    @Test
    fun yanitOkSuccesstenOnceGelirHataMetniYoksaHttpKodu() {
        // An explicit "ok" wins over "success"; with neither present, ok is false.
        assertFalse(Http.Yanit(200, JSONObject("""{"ok":false,"success":true}""")).ok)
        assertTrue(Http.Yanit(200, JSONObject("""{"success":true}""")).ok)
        assertFalse(Http.Yanit(200, JSONObject()).ok)
        // hata is the reply's error text. A blank error falls back to "HTTP <code>", e.g. "HTTP
        // 502".
        assertEquals("Cihaz pasif", Http.Yanit(403, JSONObject("""{"error":"Cihaz pasif"}""")).hata)
        assertEquals("HTTP 502", Http.Yanit(502, JSONObject("""{"error":" "}""")).hata)
    }

    @Test
    fun imzaZamanVeHmacTasir() {
        // The signature has the form "t=<unix seconds>;h=<64 lowercase hex>". h is HMAC-SHA256
        // over "<uuid>|<t>" keyed with the secret, and t must be within 2 s of now.
        val imza = CallerIdApi.imza("sir", "cihaz-1")
        val eslesme = Regex("t=(\\d+);h=([0-9a-f]{64})").matchEntire(imza)!!
        val t = eslesme.groupValues[1].toLong()
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - t) <= 2)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("sir".toByteArray(), "HmacSHA256")) }
        val beklenen = mac.doFinal("cihaz-1|$t".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(beklenen, eslesme.groupValues[2])
    }

    /** Cihaz.model bir kez hesaplanır; her durum için sınıf yeni bir yükleyicide okunur. */
    private fun model(uretici: String, ad: String): String {
        // The shadow's Build values are set before the class is loaded, since the model is read
        // when Cihaz initialises.
        ShadowBuild.setManufacturer(uretici)
        ShadowBuild.setModel(ad)
        val ana = Cihaz::class.java.classLoader!!
        val yukleyici = object : ClassLoader(ana) {
            override fun loadClass(isim: String, coz: Boolean): Class<*> {
                // Only Cihaz and its nested classes, which share its name prefix, are defined
                // anew. Every other class comes from the parent loader.
                if (!isim.startsWith(Cihaz::class.java.name)) return super.loadClass(isim, coz)
                synchronized(getClassLoadingLock(isim)) {
                    // A class already defined in this loader is reused, because defining it twice
                    // would throw LinkageError.
                    findLoadedClass(isim)?.let { return it }
                    val bayt = ana.getResourceAsStream(isim.replace('.', '/') + ".class")!!.readBytes()
                    return defineClass(isim, bayt, 0, bayt.size)
                }
            }
        }
        val sinif = yukleyici.loadClass(Cihaz::class.java.name)
        // Reads the model through the fresh class's INSTANCE, so each case sees a newly computed
        // value.
        return sinif.getMethod("getModel").invoke(sinif.getField("INSTANCE").get(null)) as String
    }

    @Test
    fun cihazModeliUreticiyiBirKezYazar() {
        // A manufacturer is capitalised and prefixed unless the model already starts with it.
        // Blanks are trimmed, both empty gives "Android", and non-ASCII letters turn into '?':
        // "acılt" + "ş" gives "Ac?lt ?".
        assertEquals("Abc X1", model("abc", "X1"))
        assertEquals("ABC X1", model("abc", "ABC X1"))
        assertEquals("X1", model("", " X1 "))
        assertEquals("Android", model("", ""))
        assertEquals("Ac?lt ?", model("acılt", "ş"))
    }

    @Test
    fun yakalamaHazirUcDal() {
        // Holding the call screening role alone makes capture ready; removing it makes it not
        // ready.
        val rol = app.getSystemService(RoleManager::class.java)
        shadowOf(rol).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(rol).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertTrue(CallerIdUploader.yakalamaHazir(app))
        shadowOf(rol).removeHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertFalse(CallerIdUploader.yakalamaHazir(app))

        // On the test SDK the phone state permission alone is not enough. With SDK_INT forced down
        // to O_MR1 it is, and the static field is restored in finally because later tests share
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertFalse(CallerIdUploader.yakalamaHazir(app))
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        try {
            assertTrue(CallerIdUploader.yakalamaHazir(app))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // With call log access added, capture is ready on the test SDK too.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        assertTrue(CallerIdUploader.yakalamaHazir(app))
    }
}
