package launch

import android.content.Context
import android.content.Intent
import com.ixtetro.activity.MainActivity

/** Intents that open the main screen. */
object MainIntents {
    /** [newTask]: opened from outside an activity's task. */
    fun create(context: Context, newTask: Boolean): Intent = Intent(context, MainActivity::class.java).apply {
        if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
