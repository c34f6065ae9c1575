/*
 * Constants for one threat feed: its label, download source, bundled asset path and local index
 * file name.
 */
package com.calteria.cyrven.security.network

object ThreatFeedV51 {
    const val NAME = "HaGeZi TIF Medium"
    const val URL = "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/tif.medium-onlydomains.txt"
    /**
     * A gzip-compressed index packaged with the app, separate from the downloaded copy.
     */
    const val ASSET = "antivix_network_v51/security.idx.gz"
    const val FILE = "security_v51.idx"
}
