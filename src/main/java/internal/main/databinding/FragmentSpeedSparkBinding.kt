/*
 * View binding of fragment_speed_spark: the card root, the download and upload titles and values,
 * the SparkView graph and the title. It has no inflate method, so the caller passes in the views.
 */
package internal.main.databinding

import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.robinhood.spark.SparkView

/** View binding of fragment_speed_spark (written like a generated one). */
class FragmentSpeedSparkBinding(
    private val rootView: MaterialCardView,
    @JvmField val downloadTitle: MaterialTextView,
    @JvmField val downloadValue: MaterialTextView,
    @JvmField val spark: SparkView,
    @JvmField val title: MaterialTextView,
    @JvmField val uploadTitle: MaterialTextView,
    @JvmField val uploadValue: MaterialTextView,
) : ViewBinding {
    /**
     * The card is the layout's root.
     */
    override fun getRoot(): MaterialCardView = rootView
}
