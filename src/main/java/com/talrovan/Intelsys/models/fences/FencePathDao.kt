/*
 * Declares Room queries for the FencePath table: Flowable reads sorted by id, deletion of all
 * rows, and writes that replace rows with a matching id.
 */
package com.talrovan.Intelsys.models.fences

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface FencePathDao {

    @Query("DELETE FROM FencePath")
    fun deleteAll()

    @Query("SELECT * FROM FencePath ORDER by id ASC")
    fun loadAll(): Flowable<List<FencePath>>

    @Query("SELECT * FROM FencePath WHERE id=:p0")
    fun load(p0: Int): Flowable<FencePath>

    /**
     * FencePath ids are chosen by the caller, so inserting an id again overwrites its stored
     * paths.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg fencePaths: FencePath)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg fencePaths: FencePath)

}
