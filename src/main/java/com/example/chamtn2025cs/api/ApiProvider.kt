/*
 * Wraps a Retrofit client for the backend and keeps the session state (access token, a device id
 * and the cached user) in private SharedPreferences. Public request methods read the stored token,
 * send the call through rawRequest and mostly save the returned user before calling back.
 * rawRequest turns HTTP results into ApiError values. On a 401 it clears the token, gets a new one
 * through getAccessToken, which trades a fresh Firebase ID token for a backend token, and repeats
 * the call once. Callers share one instance and one set of preferences through getInstance.
 */
package com.example.chamtn2025cs.api

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiProvider(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private val retrofit: Retrofit
    private val apiService: ApiService

    init {
        // Every request gets the platform and version headers. The token is read when the request
        // is sent, not when the call is built, and the retry in rawRequest relies on this.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header("app-platform", "Android")
                    .header("app-version", "1.0.0")
                // Authorized requests carry the currently stored token when one is present.
                val token = accessToken
                // Only requests that already carry an Authorization header are changed, and only
                // when a nonempty token is stored. Otherwise the header the caller passed stays as
                // it is.
                if (chain.request().header("Authorization") != null && !token.isNullOrEmpty()) {
                    builder.header("Authorization", "Bearer $token")
                }
                chain.proceed(builder.build())
            }
            .build()

        // A system property named api.base.url, when set, replaces BASE_URL.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url") ?: BASE_URL)
            .client(client)
            // Android's default, said here so that hosts that aren't Android call back on the main thread too
            .callbackExecutor(ContextCompat.getMainExecutor(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(ApiService::class.java)
    }

    companion object {
        private const val PREF_NAME = "token"
        private const val ACCESS_TOKEN_KEY = "access_token"
        private const val IME_KEY = "ime"
        private const val USER_INFO_KEY = "userInfo"
        private const val BASE_URL = "https://api.backend.example"

        @Volatile
        private var instance: ApiProvider? = null

        fun getInstance(context: Context): ApiProvider {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one. Only
            // the first caller's context is used.
            return instance ?: synchronized(this) {
                instance ?: ApiProvider(context).also { instance = it }
            }
        }
    }

    // MARK: - Token Management
    private var accessToken: String?
        get() {
            // Null when no token has been saved, or after logout or a 401 has cleared it.
            val token = prefs.getString(ACCESS_TOKEN_KEY, null)
            Log.d("ApiProvider", "Retrieved accessToken")
            return token
        }
        set(value) {
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // next read sees the new value. Putting null removes the key.
            prefs.edit().putString(ACCESS_TOKEN_KEY, value).apply()
            Log.d("ApiProvider", "Saved accessToken")
        }

    private var ime: String
        get() = prefs.getString(IME_KEY, null) ?: run {
            val newIme = UUID.randomUUID().toString()
            prefs.edit().putString(IME_KEY, newIme).apply()
            newIme
        }
        set(value) {
            prefs.edit().putString(IME_KEY, value).apply()
        }

    // MARK: - User Info Management
    var userInfo: User?
        get() {
            val userInfoJson = prefs.getString(USER_INFO_KEY, null)
            // A new Gson parses the stored JSON on each read, so changes to a returned User are
            // lost unless it is written back.
            return userInfoJson?.let { Gson().fromJson(it, User::class.java) }
        }
        set(value) {
            // Gson writes null as the JSON text null, which reads back as a null User.
            prefs.edit().putString(USER_INFO_KEY, Gson().toJson(value)).apply()
        }

    fun saveUserData(data: User?) {
        userInfo = data
    }

    fun isPaidAccount(): Boolean {
        // Paid means type is set, nonempty and not FREE. Type PRO gives true and FREE gives false.
        // A missing user or type also gives false, through the second check.
        return userInfo?.type != "FREE" && !userInfo?.type.isNullOrEmpty()
    }

    // MARK: - Request Methods
    fun countUpUsage(context: Context, completion: (User?) -> Unit) {
        // Without a stored token the method returns at once and completion is not called.
        val token = accessToken ?: return
        // On success the returned user replaces the cached one. On any error completion gets null
        // and the cache stays as it was.
        rawRequest(context, apiService.countUpUsage("Bearer $token")) { response, error ->
            response?.data?.let { saveUserData(it) }
            completion(response?.data)
        }
    }

    fun getUserInfo(context: Context, completion: (User?) -> Unit) {
        // Unlike countUpUsage, a missing token still calls completion, with null.
        val token = accessToken ?: run { completion(null); return }
        rawRequest(context, apiService.getUserInfo("Bearer $token")) { response, error ->
            response?.data?.let { saveUserData(it) }
            completion(response?.data)
        }
    }

    /**
     * This resumes when getUserInfo calls back. With no stored token it resumes with null.
     */
    suspend fun getUserInfoSuspend(context: Context): User? = suspendCancellableCoroutine { continuation ->
        getUserInfo(context) { user ->
            continuation.resume(user)
        }
    }

    fun getQRCode(context: Context, type: String, completion: (UpgradeTransaction?) -> Unit) {
        val token = accessToken
        if (token == null) {
            Log.e("ApiProvider", "Access token is null")
            completion(null)
            return
        }
        // The requested account type goes in the JSON body under user_type.
        val body = mapOf("user_type" to type)
        rawRequest(context, apiService.getQRCode("Bearer $token", body)) { response, error ->
            if (error == null) {
                completion(response?.data)
            } else {
                Log.e("ApiProvider", "Error fetching QR Code: ${error.message}")
                completion(null)
            }
        }
    }

    fun logout(context: Context, completion: () -> Unit) {
        // With no stored token, completion runs at once and no request is sent.
        val token = accessToken ?: run { completion(); return }
        rawRequest(context, apiService.logout("Bearer $token")) { _, error ->
            if (error == null) {
                saveUserData(null)
                accessToken = null
                completion()
            } else {
                Log.e("ApiProvider", "Error during logout: ${error.message}")
            }
        }
    }

    fun getAccessToken(context: Context, completion: (String?, ApiError?) -> Unit) {
        // A stored nonempty token is returned at once, before any network work. An empty string
        // counts as no token.
        accessToken?.takeIf { it.isNotEmpty() }?.let {
            completion(it, null)
            return
        }

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // Without a Firebase user no backend token can be requested, so the caller gets
        // NoLoginSocial.
        if (currentUser == null) {
            val error = ApiError.NoLoginSocial
            Log.e("ApiProvider", "Error: ${error.message} - User is not logged in")
            completion(null, error)
            return
        }

        // Exchange a fresh Firebase ID token for a backend access token
        currentUser.getIdToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Missing Firebase values become empty strings, so TokenData always gets nonnull
                // text.
                val token = task.result?.token ?: ""
                val name = currentUser.displayName ?: ""
                val avatar = currentUser.photoUrl?.toString() ?: ""
                val tokenData = TokenData(token, name, avatar)
                // The stored device id from ime is sent with the fixed platform and provider
                // names.
                val request = TokenRequest(tokenData, ime, "Android", "google")
                // The error passed to this callback is ignored. Only a null response is mapped, to
                // GetToken.
                rawRequest(context, apiService.getToken(request)) { response, _ ->
                    if (response != null) {
                        Log.d("ApiProvider", "Token response received")
                        // A body counts only when data is present and its error flag is false. The
                        // user and token are stored before completion runs, so later calls see
                        // them.
                        if (response.data != null && !response.error) {
                            saveUserData(response.data.user)
                            accessToken = response.data.token
                            completion(response.data.token, null)
                        } else {
                            val error = ApiError.Custom(response.message ?: "Unknown error")
                            Log.e("ApiProvider", "Error: ${error.message}")
                            completion(null, error)
                        }
                    } else {
                        val error = ApiError.GetToken
                        Log.e("ApiProvider", "Error: ${error.message} - Response is null")
                        completion(null, error)
                    }
                }
            } else {
                // A Firebase exception is reported with its localized message. With no exception,
                // the generic GetToken case is used.
                val error = task.exception?.let { ApiError.Custom(it.localizedMessage ?: "Unknown error") } ?: ApiError.GetToken
                Log.e("ApiProvider", "Error: ${error.message} - Task is not successful")
                completion(null, error)
            }
        }
    }

    // MARK: - Raw Request with Token Retry
    private fun <T> rawRequest(
        context: Context,
        call: Call<T>,
        retryToken: Boolean = true,
        completion: (T?, ApiError?) -> Unit
    ) {
        // Callbacks arrive on the main executor set on the Retrofit builder, so completion
        // handlers run on the main thread.
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                Log.d("ApiProvider", "Response code: ${response.code()}")
                // 401 is checked before isSuccessful. Status 401 leads to a token refresh and a
                // retry, and any other non-2xx code becomes a Custom error with the HTTP reason
                // phrase.
                if (response.code() == 401) {
                    // Clearing the token first makes getAccessToken skip its stored-token shortcut
                    // and fetch a new one.
                    accessToken = null
                    val errorBody = response.errorBody()?.string()
                    // A 401 whose body mentions old_device ends the request. Listeners get a local
                    // broadcast with the error in its extras, and no refresh is tried.
                    if (errorBody?.contains("old_device") == true) {
                        val error = ApiError.Custom("Device not supported")
                        val intent = Intent("didReceiveOldDeviceError").apply {
                            putExtra("error", error)
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        completion(null, error)
                        return
                    }

                    // retryToken is true on the first attempt and false on the retry, so a call
                    // runs at most twice. If the retry gets another 401, the caller receives the
                    // refresh error or, when the refresh worked, ExpireToken.
                    getAccessToken(context) { newToken, error ->
                        if (retryToken && newToken != null) {
                            // A Retrofit Call can run only once, so the retry uses a clone. The
                            // client interceptor replaces its Authorization header with the newly
                            // stored token.
                            val newCall = call.clone()
                            rawRequest(context, newCall, false, completion)
                        } else {
                            completion(null, error ?: ApiError.ExpireToken)
                        }
                    }
                } else if (response.isSuccessful) {
                    Log.d("ApiProvider", "Response successful")
                    completion(response.body(), null)
                } else {
                    // An OkHttp error body can be read only once. Here it is read just for the
                    // log.
                    Log.e("ApiProvider", "Error: ${response.message()} - ${response.errorBody()?.string()}")
                    completion(null, ApiError.Custom(response.message()))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e("ApiProvider", "Request failed: ${t.message}")
                // Network and body-conversion failures end up here. The throwable's message, or a
                // fixed text, becomes a Custom error.
                completion(null, ApiError.Custom(t.message ?: "Request failed"))
            }
        })
    }
}
