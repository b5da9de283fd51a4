/*
 * Holds one guide entry: start and end values, a title and description.
 */
package com.calberen.player

data class EpgEntry(val start: Long, val end: Long, val title: String, val description: String)
