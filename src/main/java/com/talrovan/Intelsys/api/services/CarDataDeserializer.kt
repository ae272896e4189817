package com.talrovan.Intelsys.api.services

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Deserializes JSON values from [CarsApiService.getCarData] API method and
 * returns [CarData] whose [CarData.cars] contains all the car data incoming from API service.
 */
class CarDataDeserializer : JsonDeserializer<CarData> {
    override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): CarData {
        // asJsonObject throws if the response body is not a JSON object.
        val jsonObject = element.asJsonObject
        val cars = mutableListOf<Car>()
        // Entry keys are dropped and each value becomes a Car, in entry order. An empty object
        // yields an empty list.
        jsonObject.entrySet().forEach {
            val car = context.deserialize<Car>(it.value, Car::class.java)
            cars.add(car)
        }
        return CarData(cars)
    }
}
