/*
 * A WebView subclass whose every constructor swaps the given context for one built from an empty
 * Configuration before the WebView is created. The view therefore reads its resources through that
 * derived context instead of the caller's context.
 */
package com.ixtetro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView
{
    public LollipopFixedWebView(Context context)
    {
        super(withDefaultConfiguration(context));
    }

    // Creates a context carrying a default configuration for the WebView.
    public static Context withDefaultConfiguration(Context context)
    {
        // createConfigurationContext returns a new context, and the caller's context is not
        // modified, so each constructor call builds a fresh one.
        return context.createConfigurationContext(new Configuration());
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs)
    {
        super(withDefaultConfiguration(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(withDefaultConfiguration(context), attrs, defStyleAttr);
    }

    /**
     * TargetApi only affects lint checks: the four-argument WebView constructor exists from
     * Lollipop on, so callers must check the API level themselves.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(withDefaultConfiguration(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
        super(withDefaultConfiguration(context), attrs, defStyleAttr, privateBrowsing);
    }
}
