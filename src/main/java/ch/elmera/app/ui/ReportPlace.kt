/*
 * Holds a latitude, longitude, accuracy value and cell string together as one immutable value.
 */
package ch.elmera.app.ui

data class ReportPlace(
    val lat: Double,
    val lon: Double,
    val accuracyM: Double,
    val cell: String,
)
