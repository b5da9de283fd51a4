/*
 * One category of a catalog: the provider's id, which items refer to, and its display name.
 */
package com.calberen.player

data class Category(val id: String, val name: String)
