package com.talrovan.Intelsys.api.services

/** Response for [CarsApiService.getCarData] method. */
data class CarData(val cars: List<Car>)
