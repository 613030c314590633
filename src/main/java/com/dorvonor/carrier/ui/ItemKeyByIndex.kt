/*
 * Turns an item-key function into an index-based key lookup over items.
 */
package com.dorvonor.carrier.ui

private class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
