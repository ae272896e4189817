/*
 * Room type converters that store Date values as epoch milliseconds and store lists of coordinate
 * pairs, temperatures, strings and paths as JSON text through Gson, each with a matching reader.
 * Room picks a converter by its parameter and return types, so every writer and reader pair must
 * stay inverse.
 */
package com.talrovan.Intelsys.models

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talrovan.Intelsys.models.cars.Temperature
import com.talrovan.Intelsys.models.fences.Path
import java.lang.reflect.Type
import java.util.Date

class Converters {

    var gson = Gson()

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // Dates round-trip as milliseconds since the epoch, e.g. Date(0) becomes 0 and back, and
        // null stays null.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(value: Date?): Long? {
        return value?.time
    }

    @TypeConverter
    fun fromLocationList(value: List<Pair<Double,Double>>?): String? {
        return value?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromSerializedLocationList(value: String?): List<Pair<Double, Double>>? {
        return value?.let {
            // The anonymous TypeToken subclass keeps the generic element type at runtime; without
            // it Gson would fill the list with maps instead of Pair objects.
            val type = object : TypeToken<List<Pair<Double, Double>>>() {}.type
            Gson().fromJson(it, type)
        }
    }

    @TypeConverter
    fun temperatureListToString(value: List<Temperature>): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun stringToTemperatureList(value: String?): List<Temperature> {
        // A null column reads back as an empty list rather than null.
        if (value == null) return emptyList()

        val listType: Type = object : TypeToken<List<Temperature>>() {}.type
        return gson.fromJson(value, listType)
    }

    @TypeConverter
    fun stringToListOfStrings(value: String?): List<String> {
        if (value == null) return emptyList()

        val listType: Type = object : TypeToken<ArrayList<String>>() {}.type
        return gson.fromJson(value, listType)
    }

    @TypeConverter
    fun listOfStringsToString(list: List<String>): String {
        return gson.toJson(list)
    }

    @TypeConverter
    fun listOfPathsToString(value: List<Path>): String {
        val type = object : TypeToken<List<Path>>() {}.type
        return gson.toJson(value, type)
    }

    @TypeConverter
    fun stringToListOfPaths(value: String?): List<Path> {
        if (value == null) return emptyList()

        val type: Type = object : TypeToken<List<Path>>() {}.type
        return gson.fromJson(value, type)
    }

}
