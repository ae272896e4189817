/*
 * Room database holding five entity tables at schema version 8, with Converters registered for
 * every entity so dates and lists fit in columns. Room generates the four abstract DAOs, while the
 * car DAO is constructed directly from this instance.
 */
package com.talrovan.Intelsys.models

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarDao
import com.talrovan.Intelsys.models.cars.CarDao_Impl
import com.talrovan.Intelsys.models.fences.Alert
import com.talrovan.Intelsys.models.fences.AlarmDao
import com.talrovan.Intelsys.models.fences.FenceDao
import com.talrovan.Intelsys.models.fences.FencePath
import com.talrovan.Intelsys.models.fences.FencePathDao
import com.talrovan.Intelsys.models.fences.Fence
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.models.places.PlaceDao

@Database(
    entities = [Fence::class, FencePath::class, Car::class, Alert::class , Place::class],
    version = 8
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun fenceDao(): FenceDao
    /**
     * Each call builds a new CarDao_Impl around this database rather than reusing one instance.
     */
    fun carDao(): CarDao = CarDao_Impl(this)
    abstract fun alertDao(): AlarmDao
    abstract fun fencePathDao(): FencePathDao
    abstract fun placeDao(): PlaceDao

    companion object{
        const val NAME = "skyfms.db"
    }
}
