/*
 * Value type pairing a numeric id with a display name and url.
 */
package com.calberen.player

data class DnsEntry(val id: Int, val name: String, val url: String)
