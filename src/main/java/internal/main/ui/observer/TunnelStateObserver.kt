package internal.main.ui.observer

import androidx.lifecycle.Observer
import com.ixtetro.ui.fragment.SpeedSparkFragment

/**
 * Runs the speed card's one-second update while the tunnel runs; when it stops, stops the
 * updates and clears the graph's history.
 */
class TunnelStateObserver(private val fragment: SpeedSparkFragment) : Observer<Boolean> {
    override fun onChanged(running: Boolean) {
        val root = fragment.binding.root
        root.removeCallbacks(fragment.updateRunnable)
        if (running) {
            root.post(fragment.updateRunnable)
        } else {
            fragment.resetHistory()
            fragment.binding.spark.adapter.notifyDataSetChanged()
        }
    }
}
