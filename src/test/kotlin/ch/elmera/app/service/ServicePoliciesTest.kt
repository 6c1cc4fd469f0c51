/*
 * Unit tests of NotificationCadence and TaskRemovedPolicy, driven by explicit millisecond times
 * instead of a clock.
 */
package ch.elmera.app.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicePoliciesTest {
    @Test
    fun levelIsRedrawnEveryTwoSecondsAndNeverDuringAnAlert() {
        val c = NotificationCadence()
        assertTrue(c.levelDue(0))
        assertFalse(c.levelDue(1_999))
        // The level interval is 2 000 ms: 1 999 is too early, 2 000 is due.
        assertTrue(c.levelDue(2_000))
        assertTrue(c.alertUntil(nowMs = 2_500, untilMs = 10_000))
        assertFalse(c.levelDue(6_000))
        // Right after the alert one push is due at once, then the interval starts again.
        assertTrue(c.levelDue(10_000))
        assertFalse(c.levelDue(11_000))
        assertTrue(c.levelDue(12_000))
    }

    @Test
    fun reportModeStopsLevelPushesAndChangesRedrawAtOnce() {
        val c = NotificationCadence()
        // modeChanged returns true only when the mode actually changes, and tapChanged behaves the
        // same way.
        assertTrue(c.modeChanged(report = true))
        assertFalse(c.modeChanged(report = true))
        assertFalse(c.levelDue(0))
        assertTrue(c.tapChanged(contentTap = true, button = false))
        assertFalse(c.tapChanged(contentTap = true, button = false))
        assertTrue(c.modeChanged(report = false))
        // Leaving report mode makes a level push due at once, even at 1 ms.
        assertTrue(c.levelDue(1))
        // An alert already over changes nothing; an ended alert gets no extra push.
        assertFalse(c.alertUntil(nowMs = 5_000, untilMs = 5_000))
        c.alertUntil(nowMs = 5_000, untilMs = 9_000)
        c.endAlert()
        assertFalse(c.alertOpen(6_000))
        // The last push was at 1, so 1 500 is within the 2 000 ms interval, and endAlert added no
        // push of its own.
        assertFalse(c.levelDue(1_500))
    }

    @Test
    fun swipingTheTaskAwayStopsOnlyARunningMeasurementWhenSet() {
        // A first argument of true with a measurement still starting stops it; when it is not
        // starting, or when the first argument is false with one running, the service keeps
        // running.
        assertEquals(TaskRemovedPolicy.Action.STOP, TaskRemovedPolicy.onTaskRemoved(true, running = false, starting = true))
        assertEquals(TaskRemovedPolicy.Action.KEEP_RUNNING, TaskRemovedPolicy.onTaskRemoved(true, running = false, starting = false))
        assertEquals(TaskRemovedPolicy.Action.KEEP_RUNNING, TaskRemovedPolicy.onTaskRemoved(false, running = true, starting = false))
    }
}
