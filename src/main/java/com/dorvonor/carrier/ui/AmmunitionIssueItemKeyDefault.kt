/*
 * Key function that maps every item to null, giving no key.
 */
package com.dorvonor.carrier.ui

private object AmmunitionIssueItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
