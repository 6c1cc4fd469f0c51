/*
 * Creates the app-wide AppContainer in onCreate and launches background work in its appScope:
 * photo cleanup, noise floor refresh, the upload coordinator and loud alerts, with
 * Context.container usable only after this assignment.
 */
package ch.elmera.app

import android.app.Application
import ch.elmera.app.ui.LoudAlerts
import ch.elmera.app.ui.ReportPhotos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ElmeRaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Beim Start liegen gebliebene Bild-Kopien säubern, danach bei jeder Änderung
        // der Meldungen erneut aufräumen.
        container.appScope.launch(Dispatchers.IO) {
            ReportPhotos.clearLeftovers(this@ElmeRaApp)
            val reports = container.upload.reports
            // Collecting the report state keeps this coroutine running, so photos are swept again
            // after each emitted change.
            reports.state.collect {
                ReportPhotos.sweep(this@ElmeRaApp, reports)
            }
        }
        container.noiseFloor.refresh()
        container.calibrationStatus

        // Upload-Koordinator im app-weiten Scope starten.
        container.appScope.launch { container.upload.start(container.appScope, container.live, container.recalibrator) }
        LoudAlerts.start(this, container)
    }
}
