/*
 * Stand-alone launcher: it starts a PanelSunucu, points the app at it through the callerid.base
 * system property, and runs UygulamayiAc with JUnitCore. Inside Robolectric, UygulamayiAc opens
 * the manifest's launcher activity and follows any activity it starts, such as the login screen.
 * It then prints the visible texts of the last screen and renders it to target/ekran.png. Failure
 * traces are printed, the panel is stopped, and the process exit code reports success.
 */
package com.taldedor.callerid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.taldedor.panel.PanelSunucu
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * README'deki başlatma komutu: önce panel yedeğini (stubs/) açar ve uygulamayı callerid.base
 * ayarıyla ona yöneltir; sonra Robolectric'te Android'in yaptığı gibi manifestteki Application'ı
 * ve başlatıcı etkinliği açar, ekrandaki yazıları basar, ekranın resmini target/ekran.png'ye kaydeder.
 */
fun main() {
    val panel = PanelSunucu().baslat()
    // Set before runClasses, because the Robolectric test runs in this same JVM and reads the
    // property from there.
    System.setProperty("callerid.base", panel.adres)
    println("Panel yedeği: ${panel.adres}")
    val sonuc = JUnitCore.runClasses(UygulamayiAc::class.java)
    sonuc.failures.forEach { println(it.trace) }
    panel.durdur()
    // Exit code 0 only when every test passed, 1 otherwise.
    exitProcess(if (sonuc.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UygulamayiAc {
    @Test
    fun ac() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent, as the home screen would fire it.
        var niyet = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var ekran: Activity
        // Başlatıcı başka bir etkinliğe geçip kapanırsa (oturum yoksa giriş ekranı) onu izle.
        while (niyet != null) {
            @Suppress("UNCHECKED_CAST")
            val sinif = Class.forName(niyet.component!!.className) as Class<Activity>
            // setup() drives create, start, postCreate and resume, so onResume code such as yenile
            // has run.
            ekran = Robolectric.buildActivity(sinif, niyet).setup().get()
            niyet = shadowOf(ekran).nextStartedActivity
        }
        println("── ${ekran.title} (${ekran.javaClass.simpleName}) ──")
        yazilar(ekran.window.decorView)
        val kok = ekran.window.decorView
        // NATIVE graphics mode gives real drawing, so the bitmap holds the laid-out decor view at
        // its measured size.
        val resim = Bitmap.createBitmap(kok.width, kok.height, Bitmap.Config.ARGB_8888)
        kok.draw(Canvas(resim))
        val dosya = File("target/ekran.png")
        // PNG is lossless, so the quality argument of 100 has no effect. The target directory must
        // already exist.
        dosya.outputStream().use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran resmi: ${dosya.path}")
    }

    private fun yazilar(v: View) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        when {
            // EditText is tested before TextView because it is a TextView subclass. It prints the
            // hint in brackets and then the typed text, even if empty.
            v is EditText -> println("[${v.hint}] ${v.text}")
            // Buttons are TextViews too, so their labels print. Blank TextViews are left out.
            v is TextView && v.text.isNotBlank() -> println(v.text)
            v is ViewGroup -> for (i in 0 until v.childCount) yazilar(v.getChildAt(i))
        }
    }
}
