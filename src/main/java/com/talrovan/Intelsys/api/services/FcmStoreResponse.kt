/*
 * Reply to FcmApiService.storeToken, holding only a boolean status.
 */
package com.talrovan.Intelsys.api.services

data class FcmStoreResponse(val status: Boolean)
