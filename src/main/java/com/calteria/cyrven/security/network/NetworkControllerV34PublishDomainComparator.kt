/*
 * Orders NetworkAllowanceV48 entries by domain using compareValues, so equal domains compare as 0.
 */
package com.calteria.cyrven.security.network

import java.util.Comparator

private class NetworkControllerV34PublishDomainComparator : Comparator<NetworkAllowanceV48> {
    override fun compare(a: NetworkAllowanceV48, b: NetworkAllowanceV48): Int =
        compareValues(a.domain, b.domain)
}
