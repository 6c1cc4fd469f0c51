package ch.elmera.app.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _measurementDao: Lazy<MeasurementDao> = lazy {
    MeasurementDao_Impl(this)
  }

  private val _calibrationDao: Lazy<CalibrationDao> = lazy {
    CalibrationDao_Impl(this)
  }

  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(10) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `minutes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startEpochMs` INTEGER NOT NULL, `startIso` TEXT NOT NULL, `durationSeconds` REAL NOT NULL, `laeqDb` REAL, `lafMaxDb` REAL, `lafMinDb` REAL, `l1Db` REAL, `l10Db` REAL, `l50Db` REAL, `l90Db` REAL, `eventCount` INTEGER NOT NULL, `dominantCategory` TEXT, `categorySharesJson` TEXT NOT NULL, `classifierFrames` INTEGER NOT NULL, `calibrationId` INTEGER, `calibrationOffsetDb` REAL NOT NULL, `audioSource` TEXT NOT NULL, `calibrated` INTEGER NOT NULL, `validSeconds` REAL NOT NULL, `coverage` REAL NOT NULL, `clockCorrections` INTEGER NOT NULL, `orig_laeq_db` REAL, `orig_lafmax_db` REAL, `orig_lafmin_db` REAL, `orig_l1_db` REAL, `orig_l10_db` REAL, `orig_l50_db` REAL, `orig_l90_db` REAL, `recalibrated_from_id` TEXT, `recalibration_offset_db` REAL, `local_floor_db` REAL, `wind_event_count` INTEGER NOT NULL DEFAULT 0, `mic` TEXT NOT NULL DEFAULT 'builtin')")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_minutes_startEpochMs` ON `minutes` (`startEpochMs`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startEpochMs` INTEGER NOT NULL, `startIso` TEXT NOT NULL, `durationSeconds` REAL NOT NULL, `lafMaxDb` REAL NOT NULL, `selDb` REAL NOT NULL, `backgroundDb` REAL NOT NULL, `thresholdDb` REAL NOT NULL, `dominantCategory` TEXT, `dominantScore` REAL NOT NULL, `topLabelsJson` TEXT NOT NULL, `classifierFrames` INTEGER NOT NULL, `calibrationId` INTEGER, `audioSource` TEXT NOT NULL, `calibrated` INTEGER NOT NULL, `min_level_db` REAL, `orig_lafmax_db` REAL, `orig_sel_db` REAL, `orig_background_db` REAL, `recalibrated_from_id` TEXT, `recalibration_offset_db` REAL, `local_floor_db` REAL, `excess_db` REAL, `rise_s` REAL, `decay_s` REAL, `jaggedness` REAL, `mid_band_rise_db` REAL, `lf_share` REAL, `lf_flutter_db` REAL, `wind` INTEGER NOT NULL DEFAULT 0, `shape` TEXT, `mic` TEXT NOT NULL DEFAULT 'builtin')")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_events_startEpochMs` ON `events` (`startEpochMs`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `calibrations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceModel` TEXT NOT NULL, `audioSource` TEXT NOT NULL, `offsetDb` REAL NOT NULL, `method` TEXT NOT NULL, `createdEpochMs` INTEGER NOT NULL, `createdIso` TEXT NOT NULL, `notes` TEXT NOT NULL, `referenceDb` REAL, `measuredRawDb` REAL, `stdDevDb` REAL, `durationSeconds` REAL, `calibratorNominalDb` REAL, `toneFrequencyHz` REAL, `tonality` REAL, `warnings` TEXT NOT NULL, `mic` TEXT NOT NULL DEFAULT 'builtin', `mic_label` TEXT)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calibrations_deviceModel_audioSource` ON `calibrations` (`deviceModel`, `audioSource`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start_ms` INTEGER NOT NULL, `end_ms` INTEGER, `cell` TEXT, `point_e` INTEGER, `point_n` INTEGER, `sigma_m` INTEGER, `unterwegs` INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_start_ms` ON `measurements` (`start_ms`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `moving_spans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start_ms` INTEGER NOT NULL, `end_ms` INTEGER)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_moving_spans_start_ms` ON `moving_spans` (`start_ms`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '800597efbf8e8042fb14bb18d65b2748')")
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `minutes`")
        db.execSQL("DROP TABLE IF EXISTS `events`")
        db.execSQL("DROP TABLE IF EXISTS `calibrations`")
        db.execSQL("DROP TABLE IF EXISTS `measurements`")
        db.execSQL("DROP TABLE IF EXISTS `moving_spans`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsMinutes: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(34)
        _columnsMinutes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("startEpochMs", TableInfo.Column("startEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("startIso", TableInfo.Column("startIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("laeqDb", TableInfo.Column("laeqDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("lafMaxDb", TableInfo.Column("lafMaxDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("lafMinDb", TableInfo.Column("lafMinDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("l1Db", TableInfo.Column("l1Db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("l10Db", TableInfo.Column("l10Db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("l50Db", TableInfo.Column("l50Db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("l90Db", TableInfo.Column("l90Db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("eventCount", TableInfo.Column("eventCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("dominantCategory", TableInfo.Column("dominantCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("categorySharesJson", TableInfo.Column("categorySharesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("classifierFrames", TableInfo.Column("classifierFrames", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("calibrationId", TableInfo.Column("calibrationId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("calibrationOffsetDb", TableInfo.Column("calibrationOffsetDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("audioSource", TableInfo.Column("audioSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("calibrated", TableInfo.Column("calibrated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("validSeconds", TableInfo.Column("validSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("coverage", TableInfo.Column("coverage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("clockCorrections", TableInfo.Column("clockCorrections", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_laeq_db", TableInfo.Column("orig_laeq_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_lafmax_db", TableInfo.Column("orig_lafmax_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_lafmin_db", TableInfo.Column("orig_lafmin_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_l1_db", TableInfo.Column("orig_l1_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_l10_db", TableInfo.Column("orig_l10_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_l50_db", TableInfo.Column("orig_l50_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("orig_l90_db", TableInfo.Column("orig_l90_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("recalibrated_from_id", TableInfo.Column("recalibrated_from_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("recalibration_offset_db", TableInfo.Column("recalibration_offset_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("local_floor_db", TableInfo.Column("local_floor_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("wind_event_count", TableInfo.Column("wind_event_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMinutes.put("mic", TableInfo.Column("mic", "TEXT", true, 0, "'builtin'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMinutes: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMinutes: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMinutes.add(TableInfo.Index("index_minutes_startEpochMs", false, listOf("startEpochMs"), listOf("ASC")))
        val _infoMinutes: TableInfo = TableInfo("minutes", _columnsMinutes, _foreignKeysMinutes, _indicesMinutes)
        val _existingMinutes: TableInfo = TableInfo.read(db, "minutes")
        if (!_infoMinutes.equals(_existingMinutes)) {
          return RoomOpenHelper.ValidationResult(false, """
              |minutes(ch.elmera.app.data.MinuteEntity).
              | Expected:
              |""".trimMargin() + _infoMinutes + """
              |
              | Found:
              |""".trimMargin() + _existingMinutes)
        }
        val _columnsEvents: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(32)
        _columnsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("startEpochMs", TableInfo.Column("startEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("startIso", TableInfo.Column("startIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("lafMaxDb", TableInfo.Column("lafMaxDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("selDb", TableInfo.Column("selDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("backgroundDb", TableInfo.Column("backgroundDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("thresholdDb", TableInfo.Column("thresholdDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("dominantCategory", TableInfo.Column("dominantCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("dominantScore", TableInfo.Column("dominantScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("topLabelsJson", TableInfo.Column("topLabelsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("classifierFrames", TableInfo.Column("classifierFrames", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("calibrationId", TableInfo.Column("calibrationId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("audioSource", TableInfo.Column("audioSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("calibrated", TableInfo.Column("calibrated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("min_level_db", TableInfo.Column("min_level_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("orig_lafmax_db", TableInfo.Column("orig_lafmax_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("orig_sel_db", TableInfo.Column("orig_sel_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("orig_background_db", TableInfo.Column("orig_background_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("recalibrated_from_id", TableInfo.Column("recalibrated_from_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("recalibration_offset_db", TableInfo.Column("recalibration_offset_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("local_floor_db", TableInfo.Column("local_floor_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("excess_db", TableInfo.Column("excess_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("rise_s", TableInfo.Column("rise_s", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("decay_s", TableInfo.Column("decay_s", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("jaggedness", TableInfo.Column("jaggedness", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("mid_band_rise_db", TableInfo.Column("mid_band_rise_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("lf_share", TableInfo.Column("lf_share", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("lf_flutter_db", TableInfo.Column("lf_flutter_db", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("wind", TableInfo.Column("wind", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("shape", TableInfo.Column("shape", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("mic", TableInfo.Column("mic", "TEXT", true, 0, "'builtin'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesEvents: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesEvents.add(TableInfo.Index("index_events_startEpochMs", false, listOf("startEpochMs"), listOf("ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = TableInfo.read(db, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return RoomOpenHelper.ValidationResult(false, """
              |events(ch.elmera.app.data.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsCalibrations: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(18)
        _columnsCalibrations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("audioSource", TableInfo.Column("audioSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("offsetDb", TableInfo.Column("offsetDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("method", TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("createdEpochMs", TableInfo.Column("createdEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("createdIso", TableInfo.Column("createdIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("referenceDb", TableInfo.Column("referenceDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("measuredRawDb", TableInfo.Column("measuredRawDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("stdDevDb", TableInfo.Column("stdDevDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("durationSeconds", TableInfo.Column("durationSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("calibratorNominalDb", TableInfo.Column("calibratorNominalDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("toneFrequencyHz", TableInfo.Column("toneFrequencyHz", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("tonality", TableInfo.Column("tonality", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("warnings", TableInfo.Column("warnings", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("mic", TableInfo.Column("mic", "TEXT", true, 0, "'builtin'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCalibrations.put("mic_label", TableInfo.Column("mic_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalibrations: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesCalibrations: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesCalibrations.add(TableInfo.Index("index_calibrations_deviceModel_audioSource", false, listOf("deviceModel", "audioSource"), listOf("ASC", "ASC")))
        val _infoCalibrations: TableInfo = TableInfo("calibrations", _columnsCalibrations, _foreignKeysCalibrations, _indicesCalibrations)
        val _existingCalibrations: TableInfo = TableInfo.read(db, "calibrations")
        if (!_infoCalibrations.equals(_existingCalibrations)) {
          return RoomOpenHelper.ValidationResult(false, """
              |calibrations(ch.elmera.app.data.CalibrationEntity).
              | Expected:
              |""".trimMargin() + _infoCalibrations + """
              |
              | Found:
              |""".trimMargin() + _existingCalibrations)
        }
        val _columnsMeasurements: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(8)
        _columnsMeasurements.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("start_ms", TableInfo.Column("start_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("end_ms", TableInfo.Column("end_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cell", TableInfo.Column("cell", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("point_e", TableInfo.Column("point_e", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("point_n", TableInfo.Column("point_n", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sigma_m", TableInfo.Column("sigma_m", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("unterwegs", TableInfo.Column("unterwegs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMeasurements: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMeasurements.add(TableInfo.Index("index_measurements_start_ms", false, listOf("start_ms"), listOf("ASC")))
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = TableInfo.read(db, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return RoomOpenHelper.ValidationResult(false, """
              |measurements(ch.elmera.app.data.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        val _columnsMovingSpans: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(3)
        _columnsMovingSpans.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovingSpans.put("start_ms", TableInfo.Column("start_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovingSpans.put("end_ms", TableInfo.Column("end_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMovingSpans: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMovingSpans: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMovingSpans.add(TableInfo.Index("index_moving_spans_start_ms", false, listOf("start_ms"), listOf("ASC")))
        val _infoMovingSpans: TableInfo = TableInfo("moving_spans", _columnsMovingSpans, _foreignKeysMovingSpans, _indicesMovingSpans)
        val _existingMovingSpans: TableInfo = TableInfo.read(db, "moving_spans")
        if (!_infoMovingSpans.equals(_existingMovingSpans)) {
          return RoomOpenHelper.ValidationResult(false, """
              |moving_spans(ch.elmera.app.data.MovingSpanEntity).
              | Expected:
              |""".trimMargin() + _infoMovingSpans + """
              |
              | Found:
              |""".trimMargin() + _existingMovingSpans)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "800597efbf8e8042fb14bb18d65b2748", "b3c0aa114f691a420bb64775a1c1ff71")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "minutes", "events",
        "calibrations", "measurements", "moving_spans")
  }

  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `minutes`")
      _db.execSQL("DELETE FROM `events`")
      _db.execSQL("DELETE FROM `calibrations`")
      _db.execSQL("DELETE FROM `measurements`")
      _db.execSQL("DELETE FROM `moving_spans`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> = HashMap<Class<out Any>, List<Class<out Any>>>()
    _typeConvertersMap.put(MeasurementDao::class.java, MeasurementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CalibrationDao::class.java, CalibrationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun measurements(): MeasurementDao = _measurementDao.value

  public override fun calibrations(): CalibrationDao = _calibrationDao.value
}
