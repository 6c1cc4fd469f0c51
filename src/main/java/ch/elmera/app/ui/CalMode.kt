/*
 * Lists three calibration modes; CalUiState.running holds one of them, or null.
 */
package ch.elmera.app.ui

internal enum class CalMode { REFERENCE, CALIBRATOR, NOISE_FLOOR }
