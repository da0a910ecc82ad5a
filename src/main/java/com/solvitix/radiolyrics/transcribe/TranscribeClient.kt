/*
 * Uploads one recorded audio file to a speech-to-text HTTP endpoint and returns the recognized
 * text. transcribe runs on the IO dispatcher. It first turns the input into a plain file (through
 * Rlk) and, when needed, into an .m4a copy. It then enforces the size cap, builds a multipart form
 * from Settings, and suspends in await until OkHttp answers. Any temporary copies it makes in
 * cacheDir are deleted in finally, whether the upload succeeds or throws.
 */
package com.solvitix.radiolyrics.transcribe

import android.content.Context
import com.solvitix.radiolyrics.data.Http
import com.solvitix.radiolyrics.data.Settings
import com.solvitix.radiolyrics.record.Rlk
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object TranscribeClient {
    private const val MAX_BYTES = 25L * 1024 * 1024

    suspend fun transcribe(ctx: Context, file: File, s: Settings, hint: String?): String =
        withContext(Dispatchers.IO) {
            // The key is required only when the endpoint contains api.openai.com; other endpoints
            // are called without a key, and no Authorization header is sent.
            if (s.endpoint.contains("api.openai.com") && s.apiKey.isBlank()) {
                throw IOException("設定タブでAPIキーを入力してください")
            }
            // When Rlk.isRlk accepts the file, a separate file from Rlk.decryptToTemp in cacheDir
            // is used instead, and it is deleted at the end.
            val plain = if (Rlk.isRlk(file)) Rlk.decryptToTemp(file, ctx.cacheDir) else file
            var upload = plain
            try {
                // .aac input is rewritten to a same-named .m4a in cacheDir, which is why the MIME
                // table below has no aac entry.
                if (plain.extension.equals("aac", ignoreCase = true)) {
                    upload = File(ctx.cacheDir, plain.nameWithoutExtension + ".m4a")
                    AudioConverter.adtsToM4a(plain, upload)
                }
                // The limit is checked on the file actually uploaded, after any conversion: 25 MiB
                // is 26,214,400 bytes.
                if (upload.length() > MAX_BYTES) {
                    throw IOException("ファイルが25MBを超えています。設定で「曲ごとに分割」をONにして録音してください")
                }
                val mime = when (upload.extension.lowercase()) {
                    "m4a" -> "audio/mp4"
                    "mp3" -> "audio/mpeg"
                    "ogg" -> "audio/ogg"
                    else -> "application/octet-stream"
                }
                // The request always has the fields model, response_format=json and file. The
                // fields language and prompt are added only when non-blank.
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("model", s.model)
                    .addFormDataPart("response_format", "json")
                    .apply {
                        if (s.language.isNotBlank())
                            addFormDataPart("language", s.language)
                        if (!hint.isNullOrBlank())
                            addFormDataPart("prompt", hint)
                    }
                    .addFormDataPart(
                        "file", upload.name,
                        upload.asRequestBody(mime.toMediaType())
                    )
                    .build()

                val req = Request.Builder()
                    .url(s.endpoint)
                    .post(body)
                    .apply {
                        if (s.apiKey.isNotBlank())
                            header("Authorization", "Bearer ${s.apiKey}")
                    }
                    .build()

                // use closes the response even when the error branch throws.
                Http.uploadClient.newCall(req).await().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // If the body isn't JSON or has no error object, msg is null and the first
                        // 200 characters of the raw body go into the exception instead.
                        val msg = runCatching {
                            JSONObject(raw).optJSONObject("error")?.optString("message")
                        }.getOrNull()
                        throw IOException("API ${resp.code}: ${msg ?: raw.take(200)}")
                    }
                    // A missing text key gives "", which then falls through to the placeholder. A
                    // non-JSON body is returned as-is.
                    val text = runCatching { JSONObject(raw).optString("text") }
                        .getOrNull() ?: raw
                    text.trim().ifEmpty { "（音声から文字を認識できませんでした）" }
                }
            } finally {
                // Copies are deleted only when they differ from the caller's file. When no
                // conversion happened, upload is plain, so the second delete just returns false.
                if (upload != file) upload.delete()
                if (plain != file) plain.delete()
            }
        }

    /** execute() は取り消しに応じないため、コルーチンが取り消されたら呼び出しごと取り消す。 */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // enqueue runs the call on OkHttp's threads, and exactly one of the two callbacks resumes
        // the coroutine.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
            override fun onResponse(call: Call, response: Response) = cont.resume(response)
        })
    }
}
