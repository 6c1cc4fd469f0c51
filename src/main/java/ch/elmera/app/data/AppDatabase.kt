/*
 * Opens the single database file NAME with every migration registered, so Room can step an older
 * file up one version at a time until it reaches the current schema.
 */
package ch.elmera.app.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's database, schema version 10; [AppDatabase_Impl] is its implementation. */
abstract class AppDatabase : RoomDatabase() {
    abstract fun measurements(): MeasurementDao

    abstract fun calibrations(): CalibrationDao

    companion object {
        const val NAME = "elmera.db"

        /**
         * Each entry steps one version to the next. A gap in the chain would leave Room unable to
         * open files from before it.
         */
        val MIGRATIONS = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
        )

        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, NAME).addMigrations(*MIGRATIONS).build()
    }
}
