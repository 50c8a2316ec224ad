/*
 * Callback interface that receives an ItemClickEvent when an item is clicked.
 */
package com.zalvatra.puzzle.event

interface ItemClickListener {
    fun onItemClick(event: ItemClickEvent)
}
