/*
 * Builds one shared OkHttp client that stamps every request with a fixed User-Agent and, when the
 * radiolyrics.stub system property is set, reroutes HTTPS requests to a stub server. The streaming
 * and upload clients are derived from it with newBuilder, so they keep both interceptors and
 * change only their timeouts. getString is the blocking text fetch, and getStringOrNull turns any
 * failure into null.
 */
package com.solvitix.radiolyrics.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

object Http {
    const val USER_AGENT = "RadioLyrics/1.0 ( https://radiolyrics.example ; contact@radiolyrics.example )"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .build()
            chain.proceed(req)
        }
        // -Dradiolyrics.stub=<base>: https は <base>/<host><path>?<query> へ（スタブサーバー用。http はそのまま）
        .addInterceptor { chain ->
            val req = chain.request()
            val base = System.getProperty("radiolyrics.stub")
            if (base.isNullOrBlank() || !req.url.isHttps) chain.proceed(req)
            else chain.proceed(req.newBuilder().url(base.trimEnd('/') + "/" + req.url.host +
                req.url.encodedPath + (req.url.encodedQuery?.let { "?$it" } ?: "")).build())
        }
        .build()

    /** 放送ストリーム取得用（長めのタイムアウト） */
    val streamClient: OkHttpClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** アップロード用（長めのタイムアウト） */
    val uploadClient: OkHttpClient = client.newBuilder()
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    fun getString(url: String): String {
        val req = Request.Builder().url(url).build()
        // Runs synchronously on the calling thread, and use closes the response. A non-2xx status
        // throws IOException, and a missing body yields an empty string.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return resp.body?.string() ?: ""
        }
    }

    fun getStringOrNull(url: String): String? = try {
        getString(url)
    } catch (_: Exception) {
        null
    }
}
