/*
 * Closes the wrapped fetcher when Compose disposes the effect that returned it.
 */
package ch.elmera.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ReportTileFetcherDisposer(private val fetcher: ReportTileFetcher) :
    DisposableEffectResult {
    override fun dispose() = fetcher.close()
}
