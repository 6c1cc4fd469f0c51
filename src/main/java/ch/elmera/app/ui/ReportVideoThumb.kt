package ch.elmera.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Vorschau eines Videos: erstes Bild und Länge. */
data class ReportVideoThumb(
    /** Erstes Bild des Clips; `null`, wenn das Gerät es nicht dekodieren kann. */
    val frame: ImageBitmap?,
    /** Tatsächliche Länge in Millisekunden; `null` ohne lesbare Zeitangabe. */
    val durationMs: Long?,
)
