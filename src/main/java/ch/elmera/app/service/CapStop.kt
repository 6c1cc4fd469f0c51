package ch.elmera.app.service

/** Stops the running measurement on behalf of the capture pipeline. */
internal fun MeasurementService.stopAfterCap() {
    // This only forwards to stopMeasurement, so all stop bookkeeping lives there.
    stopMeasurement()
}
