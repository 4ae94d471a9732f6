/*
 * Displays the URL from the required "url" extra in a WebView with JavaScript and DOM storage on.
 * It shows each started page's URL as the title and hides the loading view when a page finishes.
 * Other URLs go to external apps, and WebView state survives recreation and follows the activity's
 * lifecycle.
 */
package com.ixtetro.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import databinding.WebViewBinding

class WebViewActivity : FragmentActivity() {

    private lateinit var binding: WebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra makes requireNotNull throw; start() always supplies one.
        val url = requireNotNull(intent.getStringExtra("url"))

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            // Only the initial page loads here; any other URL goes to an external app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (request.url.toString() != url) {
                    try {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        true
                    } catch (e: ActivityNotFoundException) {
                        // If no app takes the URL or the launch fails, returning false lets the
                        // WebView load it itself.
                        e.printStackTrace()
                        false
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        false
                    } catch (e: AndroidRuntimeException) {
                        e.printStackTrace()
                        false
                    }
                } else {
                    false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Here url is the page being loaded, not the launch URL captured above.
                binding.title.text = url
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.loading.visibility = View.GONE
            }
        }

        // On recreation the saved history and page are restored instead of reloading the launch
        // URL.
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        } else {
            binding.webView.loadUrl(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webView.destroy()
    }

    companion object WebViewLauncher {
        fun start(context: Context, url: String) {
            Intent(context, WebViewActivity::class.java).putExtra("url", url).apply {
                context.startActivity(this)
            }
        }
    }
}
