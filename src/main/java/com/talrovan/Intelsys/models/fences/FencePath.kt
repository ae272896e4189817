package com.talrovan.Intelsys.models.fences

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is not generated and must be supplied; paths needs a type converter.
 */
@Entity(tableName = "FencePath")
data class FencePath(

        @PrimaryKey(autoGenerate = false) @ColumnInfo(name = "id") var id: Int
        , @ColumnInfo(name = "name") var name: String?
        , @ColumnInfo(name = "paths") var paths: List<Path> = emptyList()
)
