package ch.elmera.app.upload

import ch.elmera.app.data.EventEntity
import ch.elmera.app.data.MinuteEntity
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray

/**
 * Ships measurements and reports to the ElmeRa server.
 *
 * The upload only runs once the user decided YES ([enable]). [run] then
 * walks the backlog in bounded batches per category, stops at a per-run
 * request budget and resumes at the next trigger, advancing a marker per
 * category past what the server has answered (its refusals included).
 */
class Uploader(
    private val client: UploadClient,
    private val store: UploadStore,
    private val source: UploadSource,
    private val reports: ReportStore,
    private val appVersion: String,
    private val appBuild: Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxRequestsPerRun: Int = 24,
    private val minuteBatch: Int = 1440,
    private val eventBatch: Int = 2000,
    /**
     * A row only leaves the phone [holdMs] after its end. 0 disables the
     * hold.
     */
    private val holdMs: () -> Long = { 0L },
) {
    private val lock = Mutex()
    private val abort = AtomicBoolean(false)

    /** Upper bound of requests a single run sends. */
    val requestBudgetPerRun: Int get() = maxRequestsPerRun

    /**
     * Opt in. A device that never had a send floor and is not registered
     * opens the send window a week back; otherwise the window starts now,
     * and an older floor survives a re-opt-in.
     */
    fun enable(): Boolean {
        val now = clock()
        store.update {
            // A device that has no floor and is not registered starts 7 days (604_800_000 ms)
            // back; any other starts now. maxOf never moves the floor back here.
            val floor = if (it.sendFloorMs == 0L && !it.registered) now - MAX_AGE_MS else now
            it.copy(
                enabled = true,
                shareDecision = ShareDecision.YES,
                sendFloorMs = maxOf(it.sendFloorMs, floor),
                lastError = null,
            )
        }
        return true
    }

    /** Undo the opt-in; the server dataset is untouched ([deleteServerData]). */
    fun disable() {
        store.update {
            it.copy(
                enabled = false,
                // A literal NO, not an unanswered question.
                shareDecision = ShareDecision.NO,
            )
        }
        // Switching off also drops the reports still waiting to be sent.
        ReportQueue.dropPending(reports)
    }

    /**
     * Caps the send floor and both markers just before [measurementStartMs],
     * so the readings of that measurement are walked again.
     */
    suspend fun pointAttached(measurementStartMs: Long) {
        lock.withLock {
            // Example: a measurement starting at 10_000_000 gives a cap of 9_994_999. minOf only
            // ever lowers the floor and the markers.
            val cap = measurementStartMs - 5001L // a margin of just over five seconds
            store.update {
                it.copy(
                    sendFloorMs = minOf(it.sendFloorMs, cap),
                    minutesSentUpToMs = minOf(it.minutesSentUpToMs, cap),
                    eventsSentUpToMs = minOf(it.eventsSentUpToMs, cap),
                )
            }
        }
    }

    /**
     * Resets the minute and event markers so the whole walk starts over; under the lock, so a
     * running walk cannot advance the markers past the reset.
     */
    suspend fun rewindAfterReevaluation() = lock.withLock {
        // With zero markers, the walk starts again just below the send window.
        store.update {
            it.copy(
                minutesSentUpToMs = 0,
                eventsSentUpToMs = 0,
            )
        }
    }

    /**
     * The send window: the send floor, but never older than [MAX_AGE_MS]
     * minus [AGE_MARGIN_MS] before now.
     */
    fun effectiveFloorMs(s: UploadSnapshot = store.state.value): Long {
        val floor = s.sendFloorMs
        // With the defaults, the window reaches back at most 7 days less one hour, so 6 days 23
        // hours.
        return maxOf(floor, clock() - MAX_AGE_MS + AGE_MARGIN_MS)
    }

    /**
     * The marker the minute queries start from: the minute marker, but
     * never below [effectiveFloorMs] - 1.
     */
    fun minutesPendingAfterMs(s: UploadSnapshot = store.state.value): Long =
        maxOf(s.minutesSentUpToMs, effectiveFloorMs(s) - 1L)

    /** The current hold in milliseconds. */
    fun holdNowMs(): Long = holdMs()

    /** One upload run (identity, site, reports, minutes, events) under the lock. */
    suspend fun run(withMinutes: Boolean = true): Outcome = lock.withLock { runLocked(withMinutes) }

    private suspend fun runLocked(withMinutes: Boolean): Outcome {
        var snapshot = store.state.value
        if (!snapshot.enabled) return Outcome.Disabled
        if (snapshot.authFailed) return Outcome.AuthFailed

        var requests = 0
        var reportsSent = 0
        var minutesSent = 0
        var eventsSent = 0
        var refused = 0
        var more = false
        // Reports the server is too old for; they stay queued and are skipped in this run.
        val unknownReports = LinkedHashSet<PendingReport>()

        try {
            // identity --------------------------------------------------------
            if (!snapshot.registered) {
                val reg = client.register(appVersion, appBuild)
                requests++
                snapshot =
                    store.update {
                        // Clearing the site memory makes the new identity receive the site again.
                        it.copy(
                            deviceId = reg.deviceId,
                            token = reg.token,
                            lastSiteJson = null,
                            authFailed = false,
                        )
                    }
            }
            // After registering, the snapshot holds the id and token returned by the server.
            val id = snapshot.deviceId!!
            val token = snapshot.token!!

            // index of everything known --------------------------------------
            val measurements = source.measurements()
            val segments = source.movingSpans()
            val index = PlaceIndex(measurements, segments)

            // site field — only when the public fields changed ----------------
            val latest = index.latest
            if (latest != null) {
                val siteFields = Payloads.site(latest, snapshot.site, source.siteExtras())
                val body = siteFields.toString()
                // Compared as serialized text, so the site is only sent when a public field
                // changed. It is only remembered after the put succeeded, so a failed put is tried
                // again.
                if (body != snapshot.lastSiteJson) {
                    // Checked before the put, so a switch-off does not send the site.
                    if (stopRequested()) return Outcome.Disabled
                    client.putSite(id, token, siteFields)
                    requests++
                    store.update { it.copy(lastSiteJson = body) }
                }
            }

            // reports, in batches of 50 --------------------------------------
            while (true) {
                if (stopRequested()) return Outcome.Disabled
                // At most 50 per request; reports skipped as too old leave room for the rest.
                val batch = reports.state.value.pending.filter { it !in unknownReports }.take(50)
                if (batch.isEmpty() || requests >= maxRequestsPerRun) break

                val result =
                    try {
                        client.postReports(id, token, JsonArray(batch.map(Payloads::report)))
                    } catch (old: UploadClient.Failure.Rejected) {
                        // The failed request still counts against the budget.
                        requests++
                        // 404/405: the server has no report endpoint; stop sending reports.
                        if (old.status == 404 || old.status == 405) break
                        store.update { it.copy(refusedTotal = it.refusedTotal + batch.size) }
                        ReportQueue.acknowledge(reports, batch, batch.indices.toSet())
                        continue
                    }
                requests++
                reportsSent += result.accepted + result.duplicates

                val tooOld =
                    result.rejected.filter { r ->
                        val report = batch.getOrNull(r.index)
                        report != null && serverTooOld(report, r.fields)
                    }.map { it.index }.toSet()
                // These stay queued without an acknowledgement and are filtered out of later
                // batches of this run, which would otherwise fetch them again and again.
                unknownReports.addAll(tooOld.map { batch[it] })

                val spared =
                    result.rejected.filter { r ->
                        if (r.index in tooOld) return@filter false
                        val report = batch.getOrNull(r.index)
                        report != null && onlyOptional(report, r.fields)
                    }.map { it.index }.toSet()

                // Only rejections that are neither too old nor spared count as refused. Spared
                // reports are not acknowledged here; they are queued again below.
                val kept = result.rejected.map { it.index }.toSet() - spared - tooOld
                if (kept.isNotEmpty()) {
                    store.update { it.copy(refusedTotal = it.refusedTotal + kept.size) }
                }
                val acknowledged = batch.indices.filter { it !in spared && it !in tooOld }
                ReportQueue.acknowledge(
                    reports,
                    acknowledged.map { batch[it] },
                    acknowledged.withIndex().filter { it.value in kept }.map { it.index }.toSet(),
                )

                // Reports rejected only for optional parts are queued again without them.
                val spareFields = spared.map { i -> batch[i] to result.rejected.first { it.index == i }.fields }
                ReportQueue.dropDirection(
                    reports,
                    spareFields.filter { (_, fields) -> fields.any { isDirectionField(it) } }.map { it.first },
                )
                // A report rejected for several optional parts goes through each matching call.
                // Later calls get it with the parts named for the earlier ones already set to
                // null.
                ReportQueue.dropLevel(
                    reports,
                    spareFields.filter { (_, fields) -> fields.any { isLevelField(it) } }.map { (report, fields) ->
                        if (fields.any { isDirectionField(it) }) report.copy(direction = null) else report
                    },
                )
                ReportQueue.dropCount(
                    reports,
                    spareFields.filter { (_, fields) -> fields.any { isCountField(it) } }.map { (report, fields) ->
                        report.copy(
                            direction = if (fields.any { isDirectionField(it) }) null else report.direction,
                            level = if (fields.any { isLevelField(it) }) null else report.level,
                        )
                    },
                )
            }

            // Without minutes, more stays false and the events still run.
            if (withMinutes) {
                val minutes =
                    sendAll<MinuteEntity>(
                        kind = RefusedRecord.MINUTE,
                        batchSize = minuteBatch,
                        budget = { maxRequestsPerRun - requests },
                        marker = { it.minutesSentUpToMs },
                        fetch = { since, capacity -> source.minutesAfter(since, capacity) },
                        startOf = { it.startEpochMs },
                        endOf = { it.startEpochMs + (it.durationSeconds * 1000).toLong() },
                        include = { m ->
                            index.pointAt(m.startEpochMs, (m.durationSeconds * 1000).toLong()) != null
                        },
                        post = { batch ->
                            client.postMinutes(
                                id,
                                token,
                                JsonArray(
                                    batch.map { m ->
                                        Payloads.minute(m, index.pointAt(m.startEpochMs, (m.durationSeconds * 1000).toLong())!!)
                                    },
                                ),
                            )
                        },
                        advance = { s, start -> s.copy(minutesSentUpToMs = maxOf(s.minutesSentUpToMs, start)) },
                    ) ?: return Outcome.Disabled

                requests += minutes.requests
                minutesSent = minutes.sent
                refused += minutes.refused
                more = minutes.more
            }

            // events only once the minutes are through -----------------------
            if (!more) {
                val events =
                    sendAll<EventEntity>(
                        kind = RefusedRecord.EVENT,
                        batchSize = eventBatch,
                        budget = { maxRequestsPerRun - requests },
                        marker = { it.eventsSentUpToMs },
                        fetch = { since, capacity -> source.eventsAfter(since, capacity) },
                        startOf = { it.startEpochMs },
                        endOf = { it.startEpochMs + (it.durationSeconds * 1000).toLong() },
                        include = { e ->
                            Payloads.isMapEvent(e) &&
                                index.pointAt(e.startEpochMs, (e.durationSeconds * 1000).toLong()) != null
                        },
                        post = { batch ->
                            client.postEvents(
                                id,
                                token,
                                JsonArray(
                                    batch.map { e ->
                                        Payloads.event(e, index.pointAt(e.startEpochMs, (e.durationSeconds * 1000).toLong())!!)
                                    },
                                ),
                            )
                        },
                        advance = { s, start -> s.copy(eventsSentUpToMs = maxOf(s.eventsSentUpToMs, start)) },
                    ) ?: return Outcome.Disabled

                requests += events.requests
                eventsSent = events.sent
                refused += events.refused
                more = events.more
            }

            // Reports held back as too old stay visible as a status until a run no longer meets
            // them.
            val lastError = if (unknownReports.isNotEmpty()) SERVER_TOO_OLD_TEXT else null
            store.update {
                // The success time only moves when at least one request went out.
                if (requests > 0) {
                    it.copy(lastSuccessAtMs = clock(), lastError = lastError)
                } else {
                    it.copy(lastError = lastError)
                }
            }

            return Outcome.Done(minutesSent, eventsSent, refused, more, reportsSent)
        } catch (e: UploadClient.Failure.Unauthorized) {
            // The flag is kept, so every later run returns AuthFailed at once until [forget]
            // clears it.
            store.update { it.copy(authFailed = true, lastError = AUTH_FAILED_TEXT) }
            return Outcome.AuthFailed
        } catch (e: UploadClient.Failure.RateLimited) {
            store.update { it.copy(lastError = RETRY_TEXT) }
            return Outcome.Retry(e.message ?: "429", true)
        } catch (e: UploadClient.Failure.Rejected) {
            store.update { it.copy(lastError = "Vom Server abgelehnt (${e.status}).") }
            return Outcome.Failed(e.message ?: e.status.toString())
        } catch (e: UploadClient.Failure.Server) {
            store.update { it.copy(lastError = RETRY_TEXT) }
            return Outcome.Retry(e.message ?: e.status.toString(), false)
        } catch (e: IOException) {
            store.update { it.copy(lastError = NO_CONNECTION_TEXT) }
            return Outcome.Retry(e.javaClass.simpleName, false)
        }
    }

    /**
     * Whether the current run must stop: an abort was requested from
     * another call, or sharing has been switched off.
     */
    private fun stopRequested(): Boolean = abort.get() || !store.state.value.enabled

    /**
     * Walks one category in bounded batches. Returns null when the run was
     * stopped from outside.
     */
    private suspend fun <T> sendAll(
        kind: String,
        batchSize: Int,
        budget: () -> Int,
        marker: (UploadSnapshot) -> Long,
        fetch: suspend (since: Long, capacity: Int) -> List<T>,
        startOf: (T) -> Long,
        endOf: (T) -> Long,
        include: (T) -> Boolean = { true },
        post: (List<T>) -> UploadClient.Result,
        advance: (UploadSnapshot, Long) -> UploadSnapshot,
    ): Sent? {
        var requests = 0
        var sent = 0
        var refused = 0
        while (true) {
            if (stopRequested()) return null
            val snapshot = store.state.value
            // Checked before each fetch. An exhausted budget reports more, so the next trigger
            // resumes here.
            if (requests >= budget()) return Sent(requests, sent, refused, true)

            // The marker, raised to just below the send window; see [minutesPendingAfterMs].
            val since = maxOf(marker(snapshot), effectiveFloorMs(snapshot) - 1L)
            // One row more than a batch is fetched. If it arrives, the window holds more, and its
            // start shows whether the last bucket of the batch crosses the page end.
            val page = fetch(since, batchSize + 1)

            // Rows that ended less than the hold ago stay on the phone.
            val hold = holdMs()
            var rows =
                if (hold > 0L) {
                    val cutoff = clock() - hold
                    // Stops at the first row still inside the hold; rows after it stay back too,
                    // even if they already ended.
                    page.takeWhile { endOf(it) <= cutoff }
                } else {
                    page
                }
            val held = rows.size < page.size
            if (held) {
                // The bucket that crosses the hold line is held back as a whole.
                val cut = startOf(page[rows.size])
                // The marker records only a start time, so every row sharing the start of the
                // first held row stays back too. For example, with starts 100, 160, 160 and the
                // hold line inside the second row, only the row at 100 goes.
                rows = rows.dropLastWhile { startOf(it) == cut }
            }

            // Nothing ready: the marker stays, and the walk ends with nothing more to send.
            if (rows.isEmpty()) return Sent(requests, sent, refused, false)

            // The extra row can only be present when nothing was held back.
            val moreInWindow = !held && rows.size > batchSize

            // A bucket crossing the page end is left for the next page, unless
            // the page holds nothing else.
            if (moreInWindow) {
                val contained = rows.take(batchSize)
                val afterEndStart = startOf(rows[batchSize])
                rows =
                    if (startOf(contained.last()) == afterEndStart) {
                        // A bucket cut at the page end would leave the marker on its start with
                        // part of it unsent, so it waits for the next page. If the whole batch
                        // shares one start, it is sent anyway; otherwise the marker could never
                        // move.
                        contained.dropLastWhile { startOf(it) == afterEndStart }.ifEmpty { contained }
                    } else {
                        contained
                    }
            }

            // Rows the server refused before are never sent again.
            val refusedBefore = snapshot.refused.filter { it.kind == kind }.map { it.startEpochMs }.toHashSet()
            // Refused rows are matched by kind and start time only.
            val selected = rows.filter { startOf(it) !in refusedBefore && include(it) }

            if (selected.isNotEmpty()) {
                val result = post(selected)
                requests++
                sent += result.accepted + result.duplicates
                refused += result.rejected.size
                // The rejected indices point into the posted list, not into the page.
                recordRefused(kind, selected.map(startOf), result.rejected)
            }

            val lastStart = startOf(rows.last())
            // The marker advances even when nothing was posted, so skipped rows (refused before,
            // or without a point) are not fetched again. [pointAttached] lowers the marker when a
            // point for them appears.
            store.update { advance(it, lastStart) }

            if (!moreInWindow) return Sent(requests, sent, refused, false)
        }
    }

    private class Sent(
        val requests: Int,
        val sent: Int,
        val refused: Int,
        val more: Boolean,
    )

    /** Persists the refused rows (the latest 2000) and counts them. */
    private fun recordRefused(
        kind: String,
        starts: List<Long>,
        rejected: List<UploadClient.Rejected>,
    ) {
        if (rejected.isEmpty()) return
        val refusedRows =
            rejected.mapNotNull { r ->
                starts.getOrNull(r.index)?.let { start -> RefusedRecord(kind, start, r.reasons) }
            }
        store.update {
            it.copy(
                refused = (it.refused + refusedRows).takeLast(UploadSnapshot.REFUSED_KEEP),
                refusedTotal = it.refusedTotal + refusedRows.size,
            )
        }
    }

    /**
     * Stops a running upload, deletes the device on the server and, unless
     * that failed, forgets the local progress, switches sharing off and
     * drops the pending reports.
     */
    suspend fun deleteServerData(): DeleteOutcome {
        // Set before waiting for the lock, so a running upload stops at its next stop check.
        // Cleared once the lock is held, so later runs are not stopped.
        abort.set(true)
        return lock.withLock {
            abort.set(false)
            val outcome = deleteAndForget(disable = true)
            // Pending reports are only dropped when the server side is gone or unknown.
            if (outcome !is DeleteOutcome.Failed) ReportQueue.dropPending(reports)
            outcome
        }
    }

    /**
     * Stops a running upload, deletes the device on the server and, unless
     * that failed, forgets the local progress; sharing stays as it is.
     */
    suspend fun newIdentity(): DeleteOutcome {
        abort.set(true)
        return lock.withLock {
            abort.set(false)
            deleteAndForget(disable = false)
        }
    }

    /** Server first, then — only on success — forget progress and optionally switch off. */
    private fun deleteAndForget(disable: Boolean): DeleteOutcome {
        val outcome = deleteLocked()
        // A failed deletion keeps identity and progress, so it can be tried again.
        if (outcome !is DeleteOutcome.Failed) {
            store.update {
                val s = forget(it)
                if (disable) s.copy(enabled = false, shareDecision = ShareDecision.NO) else s
            }
        }
        return outcome
    }

    private fun deleteLocked(): DeleteOutcome {
        val snapshot = store.state.value
        // Without registration there is nothing on the server, so no request is sent.
        if (!snapshot.registered) return DeleteOutcome.Deleted
        return try {
            client.deleteDevice(snapshot.deviceId!!, snapshot.token!!)
            DeleteOutcome.Deleted
        } catch (e: UploadClient.Failure.Unauthorized) {
            // The server no longer accepts this identity; nothing is left to delete.
            DeleteOutcome.UnknownToServer
        } catch (e: IOException) {
            DeleteOutcome.Failed(if (e is UploadClient.Failure) e.message ?: "Fehler" else "Keine Verbindung zum Server.")
        }
    }

    /**
     * Forgets identity and progress: the send floor moves to now, markers,
     * site memory, status and refused rows are cleared.
     */
    private fun forget(s: UploadSnapshot): UploadSnapshot =
        s.copy(
            deviceId = null,
            token = null,
            sendFloorMs = clock(),
            minutesSentUpToMs = 0,
            eventsSentUpToMs = 0,
            lastSiteJson = null,
            lastSuccessAtMs = null,
            lastError = null,
            authFailed = false,
            refused = emptyList(),
            site = SiteSettings(),
        )

    sealed interface Outcome {
        data class Done(
            val minutes: Int,
            val events: Int,
            val refused: Int,
            val more: Boolean,
            val reports: Int = 0,
        ) : Outcome

        data class Retry(
            val message: String,
            /** Set when the server answered with a rate limit. */
            val rateLimited: Boolean = false,
        ) : Outcome

        data object AuthFailed : Outcome

        data object Disabled : Outcome

        data class Failed(val message: String) : Outcome
    }

    sealed interface DeleteOutcome {
        /** Deleted from the server. */
        data object Deleted : DeleteOutcome

        /** The server no longer accepts the identity. */
        data object UnknownToServer : DeleteOutcome

        /** The deletion failed; local data stays untouched. */
        data class Failed(val message: String) : DeleteOutcome
    }

    companion object {
        /** A report without a category that the server rejected for its category field. */
        fun serverTooOld(
            r: PendingReport,
            fields: List<String>,
        ): Boolean = r.category == null && fields.contains("category")

        /** Whether there are rejected fields and all of them concern the direction. */
        fun onlyDirection(fields: List<String>): Boolean =
            fields.isNotEmpty() && fields.all { isDirectionField(it) }

        /**
         * Whether there are rejected fields and each of them names a part the
         * report can be sent without: its direction, its level or a count
         * above one.
         */
        fun onlyOptional(
            r: PendingReport,
            fields: List<String>,
        ): Boolean =
            fields.isNotEmpty() &&
                fields.all {
                    (isDirectionField(it) && r.direction != null) ||
                        (isLevelField(it) && r.level != null) ||
                        (isCountField(it) && r.count > 1)
                }

        fun isDirectionField(f: String): Boolean = f == "direction" || f.startsWith("direction.")

        fun isLevelField(f: String): Boolean = f == "level" || f.startsWith("level.")

        fun isCountField(f: String): Boolean = f == "count"

        const val SERVER_TOO_OLD_TEXT = "Server zu alt – wird später gesendet"

        /** Shown when the server could not be reached. */
        const val NO_CONNECTION_TEXT = "Keine Verbindung zum Server. Neuer Versuch folgt."

        /** Shown after a server error or a rate limit. */
        const val RETRY_TEXT = "Senden klappt gerade nicht. Neuer Versuch folgt."

        /** Shown when the server no longer accepts this identity. */
        const val AUTH_FAILED_TEXT =
            "Nach 60 Tagen ohne Werte hat der Server deine Daten gelöscht. Tippe auf «Neu starten», um wieder zu teilen."

        const val AGE_MARGIN_MS = 60 * 60_000L

        /** Send window a fresh enabling looks back. */
        const val MAX_AGE_MS = 7 * 24 * 60L * 60_000L

        const val MOTION_HOLD_MS = 35_000L
    }
}
