package F

import android.content.Intent
import android.os.Build
import android.os.Parcelable

/** A Parcelable extra of the given class (the framework's typed call from API 33, the old one before). */
object IntentExtras {
    @JvmStatic
    fun <T : Parcelable> get(intent: Intent, name: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(name, clazz)
        } else {
            @Suppress("DEPRECATION")
            clazz.cast(intent.getParcelableExtra<Parcelable>(name))
        }
}
