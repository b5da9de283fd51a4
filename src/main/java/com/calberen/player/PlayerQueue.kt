/*
 * What PlayerActivity plays: the list handed over by the screen that opened it, the position to
 * start at, and whether the list is live channels (switched by hand) or VOD (played in turn).
 */
package com.calberen.player

object PlayerQueue {
    var items: List<Item> = emptyList()
        private set
    var index = 0
    var live = false
        private set

    fun set(items: List<Item>, index: Int, live: Boolean) {
        this.items = items
        this.index = index
        this.live = live
    }

    fun current(): Item? = items.getOrNull(index)
}
