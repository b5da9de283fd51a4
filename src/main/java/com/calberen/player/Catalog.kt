/*
 * Holds a loaded playlist's categories and items, which filtering matches by category id.
 */
package com.calberen.player

class Catalog(val categories: List<Category>, val items: List<Item>)
