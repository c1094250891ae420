package com.taldedor.callerid

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/** Cihaz bilgileri: model adı, işletim sistemi sürümü ve cihaz kimliği. */
object Cihaz {

    /** Üretici + model adı, ASCII'ye indirgenmiş (en fazla 80 karakter). */
    val model: String by lazy {
        val mfr = (Build.MANUFACTURER ?: "").trim()
        val dev = (Build.MODEL ?: "").trim()
        val full = when {
            mfr.isEmpty() -> dev
            dev.isEmpty() -> mfr
            // This avoids repeating the maker. Maker "abc" with model "X1" gives "Abc X1", while
            // model "ABC X1" stays unchanged.
            dev.startsWith(mfr, ignoreCase = true) -> dev       // cihaz adı zaten üreticiyle başlar
            else -> "${mfr.replaceFirstChar { it.uppercaseChar() }} $dev"
        }
        full.ascii().ifBlank { "Android" }
    }

    /** "Android <sürüm>" biçiminde işletim sistemi bilgisi. */
    val os: String by lazy { "Android ${Build.VERSION.RELEASE ?: ""}".ascii().trim() }

    /**
     * Characters outside printable ASCII become '?', and the result is cut to 80 characters after
     * mapping.
     */
    private fun String.ascii(): String = map { if (it.code in 32..126) it else '?' }.joinToString("").take(80)

    /** android_id öncelikli; yoksa bir kez üretilip saklanan rastgele UUID. */
    fun uuid(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId
        // Son çare: uygulama verisinde saklanan kalıcı fallback.
        val prefs = ctx.applicationContext.getSharedPreferences("taldedor_cihaz", Context.MODE_PRIVATE)
        return prefs.getString("uuid", null) ?: run {
            val yeni = UUID.randomUUID().toString()
            prefs.edit().putString("uuid", yeni).apply()
            yeni
        }
    }
}
