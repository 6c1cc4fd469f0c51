package ch.elmera.app.ui

/**
 * Next step of the report flow.
 */
enum class ReportNext { READY, WAIT, SEND, FAILED }
