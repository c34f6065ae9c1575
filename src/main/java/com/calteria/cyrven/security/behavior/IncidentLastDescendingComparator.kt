/*
 * Orders MovementIncidentV35 values by last, largest first, by swapping the compared arguments.
 */
package com.calteria.cyrven.security.behavior

class IncidentLastDescendingComparator : Comparator<MovementIncidentV35> {
    override fun compare(a: MovementIncidentV35, b: MovementIncidentV35): Int = compareValues(b.last, a.last)
}
