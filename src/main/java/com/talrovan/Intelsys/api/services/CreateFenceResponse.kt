/*
 * Reply to setLockFence: a result string plus the created alert_id.
 */
package com.talrovan.Intelsys.api.services

data class CreateFenceResponse(val result: String, val alert_id: Long)
