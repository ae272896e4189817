package com.talrovan.Intelsys.models.fences

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * carNames is not stored, so rows read back from the table hold an empty list.
 */
@Entity(tableName = "Fence")
data class Fence @JvmOverloads constructor(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Int,
                 @ColumnInfo(name = "name") var name: String?,
                 @ColumnInfo(name = "car_count") val carCount: Int,
                 @ColumnInfo(name = "area") val area: Long,
                 @ColumnInfo(name = "description") val description: String?,
                 @Ignore val carNames: List<String> = emptyList())
