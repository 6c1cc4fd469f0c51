package ch.elmera.app.upload

/**
 * Pure queue transitions over the report slice.
 */
object ReportQueue {
    fun add(store: ReportStore, r: PendingReport) {
        store.update { it.copy(pending = it.pending + r) }
    }

    /**
     * Marks a flushed batch as sent and removes exactly those entries from the queue.
     * Entries at the [rejected] indices leave the queue without being added to the
     * sent log.
     */
    fun acknowledge(
        store: ReportStore,
        batch: List<PendingReport>,
        rejected: Set<Int> = emptySet(),
    ) {
        // Matching uses data-class equality, so every pending entry equal to one in the batch is
        // removed, including rejected ones and duplicates.
        val sent = batch.toSet()
        // The rejected set holds positions within batch, not within pending; indices outside the
        // batch match nothing.
        val sentNow = batch.filterIndexed { i, _ -> i !in rejected }.map { it.toSent() }
        // Keeps only the newest 500 sent entries: 498 logged plus 5 new keeps the last 500 and
        // drops the oldest 3.
        store.update { s ->
            s.copy(
                pending = s.pending.filterNot { it in sent },
                sent = (s.sent + sentNow).takeLast(ReportSnapshot.SENT_KEEP),
            )
        }
    }

    /**
     * The server rejected these entities' direction label: drop it so the rest of
     * the entity is kept and retried without it.
     */
    fun dropDirection(store: ReportStore, reports: List<PendingReport>) {
        // An empty list returns before any persisted write happens.
        if (reports.isEmpty()) return
        // Entries are found by equality, so a queued entry changed since the list was taken no
        // longer matches and stays untouched.
        val targets = reports.toSet()
        store.update { s ->
            s.copy(pending = s.pending.map { if (it in targets) it.copy(direction = null) else it })
        }
    }

    /**
     * The server rejected these entities' level: clear it in the local copy so the
     * entities retry without it.
     */
    fun dropLevel(store: ReportStore, reports: List<PendingReport>) {
        if (reports.isEmpty()) return
        val targets = reports.toSet()
        store.update { s ->
            s.copy(pending = s.pending.map { if (it in targets) it.copy(level = null) else it })
        }
    }

    /**
     * The server rejected these entities' count: reset it to 1 (the remaining fields
     * keep uploading).
     */
    fun dropCount(store: ReportStore, reports: List<PendingReport>) {
        if (reports.isEmpty()) return
        val targets = reports.toSet()
        store.update { s ->
            s.copy(pending = s.pending.map { if (it in targets) it.copy(count = 1) else it })
        }
    }

    /** The server lacks the image; forget it so we never attempt it again. */
    fun dropSentMedia(store: ReportStore, epochMs: Long, media: String) {
        store.update { s ->
            s.copy(sent = s.sent.map {
                // Both epochMs and media must match, so other entries with the same timestamp keep
                // their media.
                if (it.epochMs == epochMs && it.media == media) it.copy(media = null) else it
            })
        }
    }

    /** Media files still referenced by queued or logged entries (for cleanup). */
    fun media(s: ReportSnapshot): Set<String> =
        (s.pending.mapNotNull { it.media } + s.sent.mapNotNull { it.media }).toSet()

    /** Drops all queued (not yet sent) entities. */
    fun dropPending(store: ReportStore) {
        // The sent log is left as it is.
        store.update { it.copy(pending = emptyList()) }
    }
}
