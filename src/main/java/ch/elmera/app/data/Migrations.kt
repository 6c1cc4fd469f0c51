package ch.elmera.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Forward schema migrations.

/** v1 → v2 (see [MigrationSql.MIGRATE_1_2]). */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The statements run in list order inside Room's migration transaction.
        MigrationSql.MIGRATE_1_2.forEach { db.execSQL(it) }
    }
}

/** v2 → v3 (see [MigrationSql.MIGRATE_2_3]). */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_2_3.forEach { db.execSQL(it) }
    }
}

/** v3 → v4 (see [MigrationSql.MIGRATE_3_4]). */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_3_4.forEach { db.execSQL(it) }
    }
}

/** v4 → v5 (see [MigrationSql.MIGRATE_4_5]). */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_4_5.forEach { db.execSQL(it) }
    }
}

/** v5 → v6: statements built from the existing minutes' start and duration (see [MigrationSql.migrate5to6]). */
val MIGRATION_5_6 = object : Migration(5, 6) {
    // The minutes rows are read fully before any statement runs, so the generated SQL sees the v5
    // data.
    override fun migrate(db: SupportSQLiteDatabase) {
        val legacy = mutableListOf<Pair<Long, Double>>()
        // use closes the cursor before the generated statements execute.
        db.query("SELECT `startEpochMs`, `durationSeconds` FROM `minutes`").use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position: 0 is startEpochMs and 1 is durationSeconds, as in
                // the SELECT.
                legacy += cursor.getLong(0) to cursor.getDouble(1)
            }
        }
        // The statement list is built from the collected rows. With an empty minutes table it gets
        // no row data.
        MigrationSql.migrate5to6(legacy).forEach { db.execSQL(it) }
    }
}

/** v6 → v7 (see [MigrationSql.MIGRATE_6_7]). */
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_6_7.forEach { db.execSQL(it) }
    }
}

/** v7 → v8 (see [MigrationSql.MIGRATE_7_8]). */
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_7_8.forEach { db.execSQL(it) }
    }
}

/** v8 → v9 (see [MigrationSql.MIGRATE_8_9]). */
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_8_9.forEach { db.execSQL(it) }
    }
}

/** v9 → v10 (see [MigrationSql.MIGRATE_9_10]). */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        MigrationSql.MIGRATE_9_10.forEach { db.execSQL(it) }
    }
}
