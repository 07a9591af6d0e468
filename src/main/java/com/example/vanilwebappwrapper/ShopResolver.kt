/*
 * Asks the server which shop a device's Android ID belongs to, using one blocking GET, and folds
 * every outcome into a Result. Because the call blocks, resolve must not run on the main thread.
 * Success carries the shop_id, which may be null. HTTP errors, I/O failures and unparsable JSON
 * each become a Failure with a message.
 */
package com.example.vanilwebappwrapper

import android.util.Log
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class ShopResolver(private val baseUrl: String) {

    private val client = OkHttpClient()

    sealed class Result {
        data class Success(val shopId: String?) : Result()
        data class Failure(val message: String) : Result()
    }

    fun resolve(androidId: String): Result {
        // baseUrl must end with a slash, because the path is appended to it directly.
        val url = "${baseUrl}api/shop-by-device?android_id=$androidId"
        Log.d("ShopResolver", "Resolving: $url")
        val request = Request.Builder().url(url).build()

        return try {
            val response = client.newCall(request).execute()
            Log.d("ShopResolver", "Response: ${response.code}")
            // Non-2xx codes become a Failure before any body is read.
            if (!response.isSuccessful) {
                response.close()
                Result.Failure("Server error: ${response.code}")
            } else {
                // An absent body becomes "", which fails to parse and is reported as an invalid
                // response.
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                // isNull is true for both a JSON null and a missing key, so either case yields a
                // null shop id.
                val shopId = if (json.isNull("shop_id")) null else json.getString("shop_id")
                Result.Success(shopId)
            }
        } catch (e: IOException) {
            Log.e("ShopResolver", "Failed: ${e.message}")
            Result.Failure(e.message ?: "Network error")
        } catch (e: JSONException) {
            Result.Failure("Invalid response")
        }
    }
}
