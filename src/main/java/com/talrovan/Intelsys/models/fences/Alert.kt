package com.talrovan.Intelsys.models.fences

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room needs a type converter to store the reg_numbers list.
 */
@Entity(tableName = "Alert")
data class Alert(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int,
                 @ColumnInfo(name = "fence_id") var fenceId: Int,
                 @ColumnInfo(name = "reg_numbers") var regNumbers: List<String>,
                 @ColumnInfo(name = "state") var state: String)
