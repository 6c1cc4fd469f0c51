package ch.elmera.app.ui

import android.content.Context
import android.view.ContextThemeWrapper
import android.webkit.WebSettings

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

/** WebView dark handling: one colour scheme, no browser repainting. */
object MapDark {
    /**
     * A copy of [base] wrapped in the dark Material theme when [isDark],
     * otherwise [base] unchanged.
     */
    fun context(
        base: Context,
        isDark: Boolean,
    ): Context =
        if (!isDark) {
            base
        } else {
            // Views built from this context take the dark Material system colours.
            ContextThemeWrapper(base, android.R.style.Theme_Material_NoActionBar)
        }

    /**
     * Gives [settings] one colour scheme.
     *
     * - ALGORITHMIC_DARKENING, where supported, is switched off.
     * - Otherwise force-dark follows [isDark], and where a force-dark strategy
     *   is supported, only the page's own dark theme is used.
     *
     * Where neither feature exists, the page keeps its own colours.
     */
    fun settings(
        settings: WebSettings,
        isDark: Boolean,
    ) {
        // Switching algorithmic darkening off means the browser never repaints the page; only its
        // own colours remain.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Fallback for WebViews without algorithmic darkening. Here force-dark follows the
            // app's theme instead.
            WebSettingsCompat.setForceDark(
                settings,
                if (isDark) {
                    WebSettingsCompat.FORCE_DARK_ON
                } else {
                    WebSettingsCompat.FORCE_DARK_OFF
                },
            )
            // Limits force-dark to the page's own dark styles, so the browser does no automatic
            // inversion.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(
                    settings,
                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY,
                )
            }
        }
    }
}
