/*
 * A Room DAO backs CarsRepository. It offers synchronous single-car lookups by registration
 * number, Flowable streams that re-emit when the table changes, REPLACE-based bulk writes, and
 * bulk reset and delete.
 */
package com.talrovan.Intelsys.models.cars

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface CarDao {
    /**
     * This lookup is synchronous and returns null when no row matches; the repository calls it on
     * io threads.
     */
    @Query("SELECT * FROM cars WHERE regNo = :regNo")
    fun get(regNo: String): Car?

    @Query("SELECT regNo, lat, lng FROM cars WHERE removed=0 AND carId = :id")
    fun loadLocation(id: Int): Flowable<LocationTuple>

    //cars are sorted by the fence number: alphabetically, but N/A is interpreted as infinity
    @Query("SELECT * FROM cars WHERE removed=0 ORDER BY REPLACE(fenceNum, 'N/A', 'ZZZ')")
    fun loadAll(): Flowable<List<Car>>

    /**
     * Removed cars are filtered out, so a removed car yields no emissions here.
     */
    @Query("SELECT * FROM cars WHERE removed=0 AND carId = :id")
    fun load(id: Int): Flowable<Car>

    /**
     * REPLACE overwrites a row with the same primary key, including its stored standing start.
     */
    @Insert(onConflict = REPLACE)
    fun insert(vararg cars: Car)

    @Update(onConflict = REPLACE)
    fun update(vararg cars: Car)

    /**
     * After this reset, calcStartOfLastStanding has no previous standing start to keep, until a
     * car is next seen stopping.
     */
    @Query("UPDATE cars SET startOfLastStandingWithPosition = null")
    fun clearStartOfLastStandingForAll()

    @Query("DELETE FROM cars")
    fun deleteAll()
}
