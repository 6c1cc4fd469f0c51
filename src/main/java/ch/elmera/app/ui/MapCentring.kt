package ch.elmera.app.ui

import ch.elmera.dsp.geo.LocationNoise

/**
 * Karte centring decisions in one place.
 *
 * The tab asks for the state. The WebView reports lifecycle and answers the
 * small availability check. The state object does not touch Android view
 * objects; it only decides which one script, if any, should run next.
 *
 * Before load it pins the URL. After load it re-centres only on changes,
 * holds one pending view if it arrives before the page is ready, and drops
 * duplicate requests. A failed page drops the sent state, so the next view
 * loads the page again.
 */
class MapCentring {
    /** A single action the WebView should perform. */
    sealed interface Step {
        data class Load(
            val url: String,
        ) : Step

        data class Recentre(
            val script: String,
        ) : Step

        data class Check(
            val script: String,
        ) : Step
    }

    private var loaded = false
    private var ready = false
    private var centredOn: String? = null
    private var pending: String? = null

    /**
     * Feeds the tab's current view.
     * Returns the single action to perform, or null when nothing should happen.
     */
    fun show(point: LocationNoise.Point?): Step? {
        if (!loaded) {
            loaded = true
            ready = false
            pending = null
            val url = MapLinks.url(point)
            // The fragment baked into the URL counts as already centred, so a show() with the same
            // point right after load produces no recentre. It is null when there is no point.
            centredOn = MapLinks.viewFragment(point)
            return Step.Load(url)
        }

        val wanted = MapLinks.viewFragment(point)
        val current = centredOn
        // A missing point never moves the map and leaves any pending view as it is.
        if (wanted == null) return null
        if (!ready) {
            // Only the latest view is kept before the page is ready. A view equal to the loaded
            // one clears it, because the page opens there anyway.
            pending = if (wanted == current) null else wanted
            return null
        }
        if (wanted == current) return null

        centredOn = wanted
        return Step.Recentre(MapLinks.recentreScript(wanted))
    }

    /**
     * The WebView reports a new page load. The page is not ready until it
     * reports that it has finished.
     */
    fun pageStarted() {
        // Pending is kept across a restart, so it is still flushed once this page finishes.
        ready = false
    }

    /**
     * Asks the page whether it is usable, only once it is loaded and ready.
     */
    fun check(): Step? =
        if (!loaded || !ready) {
            null
        } else {
            Step.Check(MapLinks.CHECK_SCRIPT)
        }

    /**
     * The WebView reports that the page has finished loading.
     * Flushes one pending recentre from before the page was ready.
     */
    fun pageFinished(): Step? {
        // A finish arriving after failed() is ignored, so a dropped page is never marked ready.
        if (!loaded) return null
        ready = true
        val flush = pending ?: return null
        pending = null
        // The pending view may have been overtaken by a later load of the same fragment; no script
        // is needed then.
        if (flush == centredOn) return null
        centredOn = flush
        return Step.Recentre(MapLinks.recentreScript(flush))
    }

    /**
     * The WebView reports that loading failed.
     * Forget the view we sent, so the next show() loads the page again and
     * centres it.
     */
    fun failed() {
        // centredOn is left as it is; the next show() loads the page and overwrites it.
        loaded = false
        ready = false
        pending = null
    }

    /**
     * The Karte tab is hidden. A page that started loading but never finished
     * is dropped, so the next show() loads it again.
     * Returns true when it asked for that reload.
     */
    fun hidden(): Boolean {
        // A page that finished loading stays loaded while hidden; only an unfinished load is
        // dropped.
        if (loaded && !ready) {
            failed()
            return true
        }
        return false
    }
}
