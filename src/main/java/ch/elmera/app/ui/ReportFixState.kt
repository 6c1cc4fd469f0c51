/*
 * Holds one of three states, SEARCHING, FIX or MOVED, without data.
 */
package ch.elmera.app.ui

enum class ReportFixState { SEARCHING, FIX, MOVED }
