/*
 * Plain value holder for three Int counts, with data-class equality and copy.
 */
package com.dorvonor.carrier.ui

data class LessonStock(val origin: Int, val carrying: Int, val destination: Int)
