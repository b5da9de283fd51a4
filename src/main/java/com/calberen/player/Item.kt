/*
 * One channel, movie, series or episode: url is null for a series, whose episodes come from
 * seriesInfo; added is the provider's epoch seconds (0 when unknown); number is the channel or
 * episode number (0 when unknown).
 */
package com.calberen.player

data class Item(
    val id: String,
    val name: String,
    val icon: String,
    val categoryId: String,
    val url: String?,
    val kind: Mode,
    val added: Long = 0,
    val number: Int = 0,
)
