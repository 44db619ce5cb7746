/*
 * Retrofit reverse-geocoding call with a fixed JSON format; the Response wrapper lets callers
 * check the HTTP status before reading the LocationResponse body.
 */
package se.lorronex.navextras.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface NominatimService {

    @GET("reverse?format=json")
    suspend fun getAddress(@Query("lat") lat: String,
                           @Query("lon") lon: String,
                           @Query("accept-language") language: String,
                           @Query("zoom") zoom: Int): Response<LocationResponse>
}
