/*
 * Address parts from a reverse-geocoding reply; any part may be null, and the snake_case names
 * match the JSON keys Gson maps.
 */
package se.lorronex.navextras.network

data class Address(val neighbourhood: String?,
                   val suburb: String?,
                   val hamlet: String?,
                   val village: String?,
                   val town: String?,
                   val city_district: String?,
                   val city: String?,
                   val region: String?,
                   val county: String?,
                   val state_district: String?,
                   val state: String?,
                   val country: String?)
