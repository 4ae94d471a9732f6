/*
 * Lists the translation project's members as a word cloud. onCreate applies the theme, draws the
 * window edge to edge, wires the toolbar and queues one members request tagged with this activity.
 * On success the loading view is hidden, and each member's name becomes a randomly rotated
 * TextView in the cloud. onDestroy cancels every request carrying that tag, so a late response
 * cannot reach a finished screen. The toolbar's open item launches the translation site URL.
 */
package com.ixtetro.ui.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.app.network.Network
import com.app.network.ResponseListener
import com.ixtetro.base.BaseActivity
import com.ixtetro.R
import com.ixtetro.base.inflaterOf
import com.ixtetro.core.common.AppPrefs
import com.ixtetro.databinding.ActivityTranslatorListBinding
import com.android.volley.VolleyError as HttpError
import com.android.volley.Request as HttpRequest
import com.android.volley.RequestQueue as HttpRequestQueue
import model.MembersResponse
import request.MembersRequest
import theme.ThemeManager
import util.open

class TranslatorListActivity : BaseActivity(), Toolbar.OnMenuItemClickListener {
    lateinit var binding: ActivityTranslatorListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.appTheme(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        super.onCreate(savedInstanceState)
        binding = ActivityTranslatorListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Padding the root by the system bar sizes keeps content out from under the status and
        // navigation bars. Returning the insets unconsumed leaves them visible to child views.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        binding.toolbar.setOnMenuItemClickListener(this)
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // The base URL is joined to "projects" with no separator, so it must end in a slash. One
        // request asks for every role, with at most 500 members per the limit parameter.
        val request: HttpRequest<MembersResponse> = MembersRequest(
            "${AppPrefs.getCrowdinApiUrl()}projects/${AppPrefs.getCrowdinProjectId()}/members?role=all&limit=500",
            object : ResponseListener<MembersResponse> {
                // Errors are only logged, and the view is not changed.
                override fun onError(error: HttpError) {
                    error.printStackTrace()
                }

                override fun onSuccess(response: MembersResponse) {
                    binding.loading.visibility = View.GONE
                    for (member in response.data) {
                        val wordCloud = binding.wordCloud
                        val name: String = member.name
                        val listener = View.OnClickListener { }
                        // Inflating with attachToRoot false returns the TextView itself for the
                        // cast, and addView below attaches it exactly once.
                        val textView = inflaterOf(wordCloud)
                            .inflate(R.layout.item_word_cloud, wordCloud, false) as TextView
                        textView.text = name
                        // Each name gets one of the word cloud's preset rotations at random
                        val rotations = wordCloud.rotations
                        textView.rotation = rotations[wordCloud.random.nextInt(rotations.size)]
                        textView.setOnClickListener(listener)
                        wordCloud.addView(textView)
                    }
                }
            }
        )
        val requestQueue: HttpRequestQueue = Network.requestQueue
        // The tag is what onDestroy passes to cancelAll.
        request.setTag(this)
        requestQueue.add(request)
    }

    override fun onDestroy() {
        Network.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    /**
     * Returning false for other items leaves them to any other handler.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.open -> {
            val url: String = getString(R.string.setting_crowdin_translation_url)
            open(url)
            true
        }
        else -> false
    }
}
