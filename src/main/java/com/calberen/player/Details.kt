/*
 * Immutable data class grouping the text metadata for one title with its numeric rating5 and added
 * values.
 */
package com.calberen.player

data class Details(
    val title: String, val poster: String, val backdrop: String, val plot: String,
    val genre: String, val year: String, val rating5: Double, val duration: String,
    val cast: String, val director: String,
    val added: Long
)
