/*
 * Builds PendingIntent flags that follow the platform's mutability rules, and opens activities
 * with them.
 */
package notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object PendingIntents {
    /** [base] with the mutability flag that API 23+ asks for. */
    fun flags(base: Int, mutable: Boolean): Int = when {
        // FLAG_MUTABLE exists only from API 31 (S), so a mutable request on an older device keeps
        // base unchanged.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mutable -> base or PendingIntent.FLAG_MUTABLE
        // For example, activity() on API 23 or later passes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mutable -> base or PendingIntent.FLAG_IMMUTABLE
        else -> base
    }

    fun activity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, flags(PendingIntent.FLAG_UPDATE_CURRENT, false))
}
