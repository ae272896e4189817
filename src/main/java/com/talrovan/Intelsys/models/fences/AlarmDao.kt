/*
 * Declares Room queries for the Alert table. Reads return Flowables that Room emits again whenever
 * the table changes, and writes replace any conflicting rows.
 */
package com.talrovan.Intelsys.models.fences

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface AlarmDao {

    @Query("DELETE FROM Alert")
    fun deleteAll()

    /**
     * Rows are sorted by fence_id, so alerts for the same fence end up next to each other.
     */
    @Query("SELECT * FROM Alert ORDER by fence_id ASC")
    fun loadAll(): Flowable<List<Alert>>

    @Query("SELECT * FROM Alert WHERE id=:p0")
    fun load(p0: Int): Flowable<Alert>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg alerts: Alert)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg alerts: Alert)
}
