/*
 * Three loading states of the map page: loading, loaded, error.
 */
package ch.elmera.app.ui

enum class MapLoad { LOADING, LOADED, ERROR }
