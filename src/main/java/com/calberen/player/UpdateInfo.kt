/*
 * Holds the details of an app update: version, download URL, notes, and whether it is required.
 */
package com.calberen.player

data class UpdateInfo(val version: String, val url: String, val notes: String, val required: Boolean)
