package se.lorronex.navextras.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LocationIQServiceGenerator {
    companion object {
        fun newService() : NominatimService {
            // BODY level logs full request and response bodies.
            val interceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }

            // Each call builds its own client and service.
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(interceptor)
            val client = httpClient.build()
            // Relative endpoint paths resolve against the host root. The system property
            // navextras.nominatim.url points it at another server, such as the stand-in in stubs/.
            return Retrofit.Builder()
                    .baseUrl(System.getProperty("navextras.nominatim.url", "https://nominatim.openstreetmap.org"))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(NominatimService::class.java)
        }
    }
}
