package ch.elmera.app.upload

/** What the user publishes about the measuring site; sent with the site's point. */
data class SiteSettings(val label: String = "")

/** What the phone adds to the site: the model, the capture source and its calibration. */
data class SiteExtras(
    val device_model: String,
    val audio_source: String,
    val calibrated: Boolean,
    val calibration_offset_db: Double,
)
