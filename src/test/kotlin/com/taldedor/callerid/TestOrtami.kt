package com.taldedor.callerid

import android.app.job.JobScheduler
import android.os.Looper
import com.taldedor.panel.PanelSunucu
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Panel yedeği JVM başına bir kez açılır; Http.BASE ilk okunmadan önce ona yöneltilir. */
object Panel {
    val sunucu: PanelSunucu by lazy {
        PanelSunucu().baslat().also { System.setProperty("callerid.base", it.adres) }
    }
}

/** Her testin başı: panel açık, depo boş. */
fun hazirla(): PanelSunucu {
    RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java).cancelAll()
    val panel = Panel.sunucu
    CallerIdStore.init(RuntimeEnvironment.getApplication())
    CallerIdStore.dinleyici = null
    CallerIdStore.cikis()
    return panel
}

/** Telefonu panelde gerçekten eşleştirir ve depoya LoginActivity'nin yazdığı gibi yazar. */
fun eslesikHesap(email: String = "kebap@ornek.test", sifre: String = "kebap123") {
    val user = CallerIdApi.giris(email, sifre, null).govde.getJSONObject("user")
    CallerIdStore.hesapKaydet(user.getInt("id"), user.getInt("restorant_id"), user.getString("name"), email, user.getString("access_token"))
    val uuid = Cihaz.uuid(RuntimeEnvironment.getApplication())
    val yanit = CallerIdApi.eslestir(CallerIdStore.rid, CallerIdStore.userId, CallerIdStore.accessToken, uuid)
    CallerIdStore.eslestirKaydet(uuid, yanit.govde.getString("secret"), Cihaz.model)
}

/** Ana looper'ı döndürerek arka plan işlerinin sonucunu bekler. */
fun bekle(sureMs: Long = 5_000, kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + sureMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        check(System.currentTimeMillis() < son) { "koşul ${sureMs} ms içinde sağlanmadı" }
        Thread.sleep(20)
    }
}
