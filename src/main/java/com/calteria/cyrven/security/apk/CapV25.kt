/*
 * Named capability categories, from network and dynamic code to data-to-network flows.
 */
package com.calteria.cyrven.security.apk

enum class CapV25 {
    NETWORK, DYNAMIC, CRYPTO, SHELL, ROOT_COMMAND, ACCESS_READ, ACCESS_ACTION, SMS_READ, SMS_SEND,
    SMS_HIDE, FILE_DELETE, FILE_WRITE, NATIVE, REFLECTION, INSTALL, SMS_TO_NETWORK,
    SCREEN_TO_NETWORK, CONTACTS_TO_NETWORK, UNRESOLVED_NETWORK
}
