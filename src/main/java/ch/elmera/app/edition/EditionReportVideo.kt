package ch.elmera.app.edition

import java.io.File

/** Offene Edition: kein Report-Video. */
object EditionReportVideo {
    const val AVAILABLE = false

    /**
     * Always false; neither file is read or written.
     */
    fun strip(src: File, dst: File): Boolean = false
}
