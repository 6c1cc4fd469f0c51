package ch.elmera.app.service

/** Reopens the capture pipeline of generation [gen] after a misrouted input. */
internal suspend fun MeasurementService.reopenPipeline(gen: Int) {
    // This only forwards gen; the reopen logic is in reopenAfterMisroute.
    reopenAfterMisroute(gen)
}
