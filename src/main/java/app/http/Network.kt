/*
 * Turns a Request into an OkHttp call, runs it blocking on the calling thread and sorts the
 * outcome. A successful response goes to absent. Non-2xx statuses and caught IO exceptions become
 * NetworkError values passed to present. executeMultipart does the same for a single-file form
 * upload.
 */
package app.http

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun buildJsonBody(block: JsonBuilder.() -> Unit): RequestBody {
    val builder = JsonBuilder()
    builder.block()
    return builder.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
}


fun toJsonBody(json: String): RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

fun execute(client: OkHttpClient, request:Request) = try {
    val builder = okhttp3.Request.Builder().url(request.url).headers(request.headers)
    // Post and Put need a non-null body, because !! throws NullPointerException and neither catch
    // clause handles it; MultipartRequest falls to else and keeps the builder's default method,
    // GET.
    when (request) {
        is Request.PostRequest -> builder.post(request.body!!)
        is Request.PutRequest -> builder.put(request.body!!)
        is Request.GetRequest -> builder.get()
        is Request.DeleteRequest -> builder.delete(request.body)
        else -> {}
    }
    val response = client.newCall(builder.build()).execute()
    if (response.isSuccessful) {
        absent(response)
    } else {
        // Reading the error body is guarded separately, so a failed read becomes the body text
        // instead of escaping; for example, a 404 yields BadResponse(url, 404, headers, body).
        present(NetworkError.BadResponse("${request.url}", response.code, response.headers,
            try { response.body!!.string() } catch (e: Exception) { "${e.javaClass}: ${e.message?:"No more information"}" }))
    }

} catch (e: SocketTimeoutException) {
    // SocketTimeoutException is an IOException, so this clause must come before the general one to
    // be reached.
    present(NetworkError.Timeout("${e.javaClass}: ${e.message?:"No more information"}"))
}
catch (e: IOException) {
    // Unknown host, refused connection and TLS handshake failures become ConnectionProblem, and
    // all other IO errors become IOException.
    when(e){
        is UnknownHostException, is ConnectException, is SSLHandshakeException ->
                present(NetworkError.ConnectionProblem("${e.javaClass}: ${e.message?:"No more information"}"))
        else -> present(NetworkError.IOException("${e.javaClass}: ${e.message?:"No more information"}"))
    }
}

fun executeMultipart(client: OkHttpClient, request:Request) = try {
    // Any other Request subtype is reported as ConnectionProblem without making a call.
    when (request) {
        is Request.MultipartRequest ->  {
            // The local file at imageUrl goes in the form part named imageName, with a fixed
            // filename and the image/jpg type.
            val bod = (MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(request.imageName, "ACME_APP", File(request.imageUrl).asRequestBody("image/jpg".toMediaType()))).build()

            val response = client.newCall(okhttp3.Request.Builder().url(request.url).post(bod).headers(request.headers).build()).execute()
            if (response.isSuccessful) {
                absent(response)
            } else {
                present(NetworkError.BadResponse("${request.url}", response.code, response.headers,
                    try { response.body!!.string() } catch (e: Exception) { "${e.javaClass}: ${e.message?:"No more information"}" }))
            }
        }
        else -> present(NetworkError.ConnectionProblem("Wrong method = (Only postMultiPart can be used)"))
    }

} catch (e: SocketTimeoutException) {
    present(NetworkError.Timeout("${e.javaClass}: ${e.message?:"No more information"}"))
}
catch (e: IOException) {
    when(e){
        is UnknownHostException, is ConnectException, is SSLHandshakeException ->
                present(NetworkError.ConnectionProblem("${e.javaClass}: ${e.message?:"No more information"}"))
        else -> present(NetworkError.IOException("${e.javaClass}: ${e.message?:"No more information"}"))
    }
}
