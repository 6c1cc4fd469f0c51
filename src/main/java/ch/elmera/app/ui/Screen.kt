package ch.elmera.app.ui

/** Hauptbildschirme der App. */
enum class Screen { MEASURE, MEASUREMENTS, MAP, SHARE, SETTINGS }
