package ch.elmera.app.data

import ch.elmera.dsp.MeasurementSplitter

/**
 * The SQL of each schema step up to version 10. Version 1 held the minutes and events with their
 * levels and classifier results; later steps added the calibrations, the event gate, the
 * recalibration originals, the event features, the measurements (built from the minutes), their
 * position, the moving spans with the unterwegs flag, the wind count and the microphone.
 */
object MigrationSql {
    val MIGRATE_1_2: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `calibrations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`deviceModel` TEXT NOT NULL, `audioSource` TEXT NOT NULL, `offsetDb` REAL NOT NULL, " +
            "`method` TEXT NOT NULL, `createdEpochMs` INTEGER NOT NULL, `createdIso` TEXT NOT NULL, " +
            "`notes` TEXT NOT NULL, `referenceDb` REAL, `measuredRawDb` REAL, `stdDevDb` REAL, " +
            "`durationSeconds` REAL, `calibratorNominalDb` REAL, `toneFrequencyHz` REAL, `tonality` REAL, " +
            "`warnings` TEXT NOT NULL)",
        "CREATE INDEX IF NOT EXISTS `index_calibrations_deviceModel_audioSource` ON `calibrations` (`deviceModel`, `audioSource`)",
    )

    val MIGRATE_2_3: List<String> = listOf("ALTER TABLE `events` ADD COLUMN `min_level_db` REAL")

    val MIGRATE_3_4: List<String> =
        listOf("orig_laeq_db", "orig_lafmax_db", "orig_lafmin_db", "orig_l1_db", "orig_l10_db", "orig_l50_db", "orig_l90_db")
            .map { "ALTER TABLE `minutes` ADD COLUMN `$it` REAL" } +
            listOf("orig_lafmax_db", "orig_sel_db", "orig_background_db").map { "ALTER TABLE `events` ADD COLUMN `$it` REAL" } +
            listOf("minutes", "events").flatMap {
                listOf(
                    "ALTER TABLE `$it` ADD COLUMN `recalibrated_from_id` TEXT",
                    "ALTER TABLE `$it` ADD COLUMN `recalibration_offset_db` REAL",
                )
            }

    val MIGRATE_4_5: List<String> = listOf("ALTER TABLE `minutes` ADD COLUMN `local_floor_db` REAL") +
        listOf("local_floor_db", "excess_db", "rise_s", "decay_s", "jaggedness", "mid_band_rise_db", "lf_share", "lf_flutter_db")
            .map { "ALTER TABLE `events` ADD COLUMN `$it` REAL" } +
        listOf(
            "ALTER TABLE `events` ADD COLUMN `wind` INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE `events` ADD COLUMN `shape` TEXT",
        )

    /**
     * Creates the measurements and one closed row per span that [MeasurementSplitter] finds in
     * the stored minutes ((start, duration in s) pairs). The numbers are the splitter's own
     * whole-millisecond results.
     */
    fun migrate5to6(legacy: List<Pair<Long, Double>>): List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`start_ms` INTEGER NOT NULL, `end_ms` INTEGER)",
        "CREATE INDEX IF NOT EXISTS `index_measurements_start_ms` ON `measurements` (`start_ms`)",
    ) + MeasurementSplitter.split(legacy).map { s ->
        "INSERT INTO `measurements` (`start_ms`, `end_ms`) VALUES (${s.startMs}, ${s.endMs})"
    }

    val MIGRATE_6_7: List<String> = listOf(
        "ALTER TABLE `measurements` ADD COLUMN `cell` TEXT",
        "ALTER TABLE `measurements` ADD COLUMN `point_e` INTEGER",
        "ALTER TABLE `measurements` ADD COLUMN `point_n` INTEGER",
        "ALTER TABLE `measurements` ADD COLUMN `sigma_m` INTEGER",
    )

    val MIGRATE_7_8: List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS `moving_spans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "`start_ms` INTEGER NOT NULL, `end_ms` INTEGER)",
        "CREATE INDEX IF NOT EXISTS `index_moving_spans_start_ms` ON `moving_spans` (`start_ms`)",
        "ALTER TABLE `measurements` ADD COLUMN `unterwegs` INTEGER NOT NULL DEFAULT 0",
    )

    val MIGRATE_8_9: List<String> = listOf("ALTER TABLE `minutes` ADD COLUMN `wind_event_count` INTEGER NOT NULL DEFAULT 0")

    val MIGRATE_9_10: List<String> = listOf("minutes", "events", "calibrations").map {
        "ALTER TABLE `$it` ADD COLUMN `mic` TEXT NOT NULL DEFAULT 'builtin'"
    } + "ALTER TABLE `calibrations` ADD COLUMN `mic_label` TEXT"
}
