/*
 * Retrofit endpoint declarations, each returning a Call of an ApiResponse envelope. Only getToken
 * takes no Authorization header and sends a TokenRequest body instead. The other four pass the
 * token string as that header. The caller must enqueue or execute each returned Call for the
 * request to be sent.
 */
package com.example.chamtn2025cs.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("/api/auth/token")
    fun getToken(@Body tokenRequest: TokenRequest): Call<ApiResponse<Token>>

    @DELETE("/api/user/me")
    fun logout(@Header("Authorization") token: String): Call<ApiResponse<User>>

    @GET("/api/user/me")
    fun getUserInfo(@Header("Authorization") token: String): Call<ApiResponse<User>>

    @POST("/api/user/count")
    fun countUpUsage(@Header("Authorization") token: String): Call<ApiResponse<User>>

    @POST("/api/user/transaction")
    fun getQRCode(@Header("Authorization") token: String, @Body data: Map<String, String>): Call<ApiResponse<UpgradeTransaction>>
}
