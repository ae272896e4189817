/*
 * Declares Room queries for the Fence table, in the same shape as AlarmDao: Flowable reads sorted
 * by id, and inserts and updates that replace conflicting rows.
 */
package com.talrovan.Intelsys.models.fences

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface FenceDao {

    @Query("DELETE FROM Fence")
    fun deleteAll()

    @Query("SELECT * FROM Fence ORDER by id ASC")
    fun loadAll(): Flowable<List<Fence>>

    @Query("SELECT * FROM Fence WHERE id=:p0")
    fun load(p0: Int): Flowable<Fence>

    /**
     * With REPLACE, inserting a fence whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg fences: Fence)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg fences: Fence)
}
