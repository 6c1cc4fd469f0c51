package ch.elmera.app.data

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign one on insert. A null endMs means the end is derived when read.
 */
data class MeasurementEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startMs: Long,
    val endMs: Long? = null,
    @ColumnInfo(name = "grid_cell") val cell: String? = null,
    val pointE: Int? = null,
    val pointN: Int? = null,
    @ColumnInfo(name = "acc_m") val sigmaM: Int? = null,
    @ColumnInfo(name = "unterwegs") val unterwegs: Boolean = false,
)
