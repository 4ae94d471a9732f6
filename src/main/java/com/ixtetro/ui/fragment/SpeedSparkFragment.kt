/*
 * Shows live tunnel traffic as a sparkline of combined download plus upload speed, with separate
 * download and upload labels. A fixed-length history list, filled with zeros in onCreate, backs
 * the SparkAdapter. Each run of updateRunnable reads the latest TrafficMonitor sample, appends its
 * total, drops the oldest point, refreshes the graph and labels, then reposts itself on the root
 * view after one second. onCreateView builds the binding by hand from required child views, and
 * onViewCreated sets the zero labels, attaches the adapter and observes TunnelState for the view's
 * lifetime.
 */
package com.ixtetro.ui.fragment

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import internal.main.databinding.FragmentSpeedSparkBinding
import internal.main.ui.observer.TunnelStateObserver
import internal.main.vpn.SpeedSample
import internal.main.vpn.TunnelState
import com.ixtetro.R
import com.ixtetro.core.TrafficMonitor
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import com.robinhood.spark.SparkAdapter
import com.robinhood.spark.SparkView

class SpeedSparkFragment : Fragment() {
    companion object {
        const val INITIAL_VALUE = 0
        /**
         * Number of points kept; at one sample per second the graph covers about 30 seconds.
         */
        private const val HISTORY_SIZE = 30
    }

    lateinit var binding: FragmentSpeedSparkBinding
    private val speedHistory = ArrayList<Float>()

    /**
     * Filling with zeros gives the graph a flat full-width baseline, so after a reset getCount
     * returns 30.
     */
    fun resetHistory() {
        speedHistory.clear()
        repeat(HISTORY_SIZE) { speedHistory.add(0f) }
    }

    /**
     * Reads speedHistory directly, so every change must be followed by notifyDataSetChanged.
     */
    private val sparkAdapter: SparkAdapter = object : SparkAdapter() {
        override fun getCount() = speedHistory.size
        override fun getItem(index: Int) = speedHistory[index]
        override fun getY(index: Int) = speedHistory[index]
    }

    internal val updateRunnable = object : Runnable {
        override fun run() {
            // A detached fragment returns here without reposting, which ends the update loop.
            if (context == null) return
            
            // With no sample yet, the history and labels stay as they are, but the loop still
            // reposts below.
            TrafficMonitor.speed.value?.let { speed: SpeedSample ->
                val totalSpeed = (speed.download + speed.upload).toFloat()
                speedHistory.add(totalSpeed)
                // With 30 entries the add makes 31, and removing index 0 brings it back to 30,
                // oldest first.
                if (speedHistory.size > HISTORY_SIZE) {
                    speedHistory.removeAt(0)
                }
                sparkAdapter.notifyDataSetChanged()

                binding.downloadValue.text = formatSpeed(speed.download)
                binding.uploadValue.text = formatSpeed(speed.upload)
            }
            binding.root.postDelayed(this, 1000)
        }
    }

    /**
     * Needs an attached context, because getString throws once the fragment is detached.
     */
    fun formatSpeed(bytes: Long): String {
        val formattedSize = Formatter.formatShortFileSize(context, bytes)
        return getString(R.string.single_speed_template, formattedSize)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resetHistory()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_speed_spark, container, false)
        val downloadTitle: MaterialTextView = view.requireChild(R.id.download_title)
        val downloadValue: MaterialTextView = view.requireChild(R.id.download_value)
        val spark: SparkView = view.requireChild(R.id.spark)
        val title: MaterialTextView = view.requireChild(R.id.title)
        val uploadTitle: MaterialTextView = view.requireChild(R.id.upload_title)
        val uploadValue: MaterialTextView = view.requireChild(R.id.upload_value)
        // The root layout must be a MaterialCardView or this cast throws.
        binding = FragmentSpeedSparkBinding(
            view as MaterialCardView,
            downloadTitle,
            downloadValue,
            spark,
            title,
            uploadTitle,
            uploadValue,
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.downloadValue.text = formatSpeed(INITIAL_VALUE.toLong())
        binding.uploadValue.text = formatSpeed(INITIAL_VALUE.toLong())
        binding.spark.adapter = sparkAdapter

        TunnelState.state.observe(viewLifecycleOwner, TunnelStateObserver(this))
    }

    /**
     * Fails early with the missing view's resource name instead of a later null error.
     */
    private fun <T : View> View.requireChild(@IdRes id: Int): T {
        return findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
    }
}
