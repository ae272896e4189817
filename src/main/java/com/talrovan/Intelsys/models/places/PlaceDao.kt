/*
 * Room data access for Place rows: the queries return Flowables that re-emit when the table
 * changes, while insert, update and delete run synchronously on the calling thread.
 */
package com.talrovan.Intelsys.models.places

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface PlaceDao {
    @Query("SELECT * FROM Place")
    fun getAllPlaces(): Flowable<List<Place>>

    @Query("SELECT * FROM Place WHERE id = :id")
    fun getPlace(id: Int): Flowable<Place>

    /**
     * Rows with an existing id are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaces(vararg places: Place)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updatePlaces(vararg places: Place)

    @Query("DELETE FROM Place")
    fun deleteAllPlaces()
}
