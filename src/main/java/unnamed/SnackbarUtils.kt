package unnamed

import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {
    @JvmStatic
    fun show(view: View, @StringRes text: Int) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }
}
