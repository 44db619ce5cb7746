/*
 * Reverse-geocoding reply: display name plus structured address, each possibly null.
 */
package se.lorronex.navextras.network

data class LocationResponse(val display_name: String?, val address: Address?)
