package ch.elmera.app.ui

import ch.elmera.dsp.geo.LocationNoise
import ch.elmera.dsp.geo.Lv95

import java.util.Locale

/**
 * Thin adapter that links to the map website instead of embedding a map.
 *
 * LV95 -> WGS84 goes through [Lv95]. The view is always opened at zoom
 * level [ZOOM].
 */
object MapLinks {
    /**
     * Anchor used while no point exists.
     */
    const val NO_POINT_ANCHOR = "#metric"

    const val ZOOM = 16

    private const val HOST = "quiet-streets.example"

    /**
     * Hosts the app may hand to the system browser.
     * Listed so nothing else can be opened.
     */
    val ALLOWED_HOSTS = setOf(HOST, "wmts.geo.admin.ch", "api.quiet-data.example", "api.city-quiet.example")

    /**
     * The address to load: the map page followed by the view fragment, or
     * [NO_POINT_ANCHOR] when there is no point.
     */
    fun url(point: LocationNoise.Point?): String = "https://$HOST/karte.html" + (viewFragment(point) ?: NO_POINT_ANCHOR)

    /**
     * The view part of [url]: `#lat=..&lon=..&z=..`, or null when there is no
     * point.
     *
     * Exposed on its own because it is the one part of the address that
     * changes after the page has loaded. [recentreScript] moves Karte to it
     * without loading anything.
     */
    fun viewFragment(point: LocationNoise.Point?): String? {
        val c = point ?: return null
        val wgs = Lv95.lv95ToWgs84(c.e, c.n)

        // For example: "#lat=46.94810&lon=7.44744&z=16". ZOOM must stay within two digits to pass
        // VIEW_FRAGMENT.
        return "#lat=${deg(wgs.lat)}&lon=${deg(wgs.lon)}&z=$ZOOM"
    }

    // Only fragments of exactly this shape may be put into the recentre script.
    private val VIEW_FRAGMENT = Regex("""^#lat=-?\d{1,3}\.\d{5}&lon=-?\d{1,3}\.\d{5}&z=\d{1,2}$""")

    /**
     * Moves Karte to a new view by replacing the page's location with
     * [fragment].
     *
     * [fragment] is interpolated into a string the WebView runs as JavaScript,
     * so it has to match [VIEW_FRAGMENT].
     */
    fun recentreScript(fragment: String): String {
        // Fails with IllegalArgumentException otherwise. The pattern allows only digits, dots,
        // minus signs and the fixed keys, so no quote can end the script's string.
        require(VIEW_FRAGMENT.matches(fragment)) { "not a view fragment: $fragment" }

        // replace() adds no history entry, and changing only the fragment does not reload the
        // page.
        return "location.replace('$fragment')"
    }

    /**
     * Script that asks the page whether it is usable.
     */
    const val CHECK_SCRIPT = "window.KarteCheck && window.KarteCheck()"

    /**
     * Locale.ROOT keeps the dot as decimal separator. A German locale would give a comma, which
     * VIEW_FRAGMENT rejects. For example, 46.9481 becomes "46.94810".
     */
    private fun deg(v: Double): String = "%.5f".format(Locale.ROOT, v)

    /**
     * The map page itself, optionally followed by a query or a fragment.
     */
    private val MAP_PAGE = Regex("^" + Regex.escape("https://$HOST/karte.html") + "([?#].*)?$")

    /**
     * Decides whether a URL is the map page, which stays in the app WebView
     * instead of being handed on.
     */
    fun staysInApp(url: String): Boolean = MAP_PAGE.matches(url)

    /**
     * Decides whether a URL may be handed to the system browser at all.
     *
     * Only https on a host in [ALLOWED_HOSTS].
     */
    fun allowedHost(url: String): Boolean {
        // The host group runs up to the first "/", "?" or "#". A user part or a port stays in it,
        // so the set lookup fails for those. Matching is case-sensitive.
        val rest = Regex("^https://([^/?#]*)([/?#].*)?$").matchEntire(url) ?: return false

        return rest.groupValues[1] in ALLOWED_HOSTS
    }
}
