package com.talrovan.Intelsys.api.services

/**
 *  @see HistoryApiService.getPath
 */
data class GetHistoryResult(val lines: List<ApiHistoryLine>)
