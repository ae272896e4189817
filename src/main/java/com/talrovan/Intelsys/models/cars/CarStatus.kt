/*
 * CarStatus holds the categories that Car.getStatus assigns; the first matching rule wins.
 */
package com.talrovan.Intelsys.models.cars

enum class CarStatus {
    REMOVED, IDLE24, IDLE, HYDR, DRIVING, STOPPED
}
