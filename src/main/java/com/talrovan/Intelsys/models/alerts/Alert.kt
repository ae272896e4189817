/*
 * Room entity for a stored alert, whose type is derived from its event and state strings.
 */
package com.talrovan.Intelsys.models.alerts

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alerts")
data class Alert(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo(name = "vehicle_reg_number") val regNumbers: List<String>,
    @ColumnInfo(name = "fence_id") val fenceId: Int,
    val event: String,
    val state: String)
{
    val type: AlertType by lazy {
        // Only event "fence" with state "exiting" gives FENCE_LOCK; ("fence", "entering") falls to
        // UNKNOWN.
        when (event == "fence" && state == "exiting") {
            true -> AlertType.FENCE_LOCK
            else -> AlertType.UNKNOWN
        }
    }
}
