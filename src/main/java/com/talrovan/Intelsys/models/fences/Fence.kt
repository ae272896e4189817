package com.talrovan.Intelsys.models.fences

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * carNames is stored as a JSON list through Converters.
 */
@Entity(tableName = "Fence")
data class Fence(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int,
                 @ColumnInfo(name = "name") var name: String?,
                 @ColumnInfo(name = "car_count") val carCount: Int,
                 @ColumnInfo(name = "area") val area: Long,
                 @ColumnInfo(name = "description") val description: String?,
                 @ColumnInfo(name = "car_names") val carNames: List<String> = emptyList())
