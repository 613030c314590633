/*
 * Maps an index to the content type of the item at that position in items.
 */
package com.dorvonor.carrier.ui

class MobileAmmunitionIssuesItems3(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
