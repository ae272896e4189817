/*
 * Reply to removeLockFence, carrying only a result string.
 */
package com.talrovan.Intelsys.api.services

data class DeleteFenceResponse(val result: String)
