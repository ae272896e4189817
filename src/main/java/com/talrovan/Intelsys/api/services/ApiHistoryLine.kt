/*
 * One history track: a color string plus its list of points.
 */
package com.talrovan.Intelsys.api.services

data class ApiHistoryLine(
        val color: String,
        val points: List<ApiHistoryPoint>
)
