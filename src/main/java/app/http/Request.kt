/*
 * Describes an HTTP call as a URL, headers and, where the method sends one, an optional body.
 * execute picks the OkHttp method from the subtype. Get, Delete and Multipart default to empty
 * headers. MultipartRequest is handled only by executeMultipart, which uploads the file at
 * imageUrl.
 */
package app.http

import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.HttpUrl

sealed class Request(open val url: HttpUrl, open val headers: Headers) {
    class PostRequest(
        url: HttpUrl,
        headers: Headers,
        val body: RequestBody?,
    ) : Request(url, headers)

    class PutRequest(
        url: HttpUrl,
        headers: Headers,
        val body: RequestBody?,
    ) : Request(url, headers)

    class GetRequest(
        url: HttpUrl,
        headers: Headers = Headers.headersOf(),
    ) : Request(url, headers)

    class DeleteRequest(
        url: HttpUrl,
        headers: Headers = Headers.headersOf(),
        val body: RequestBody? = null,
    ) : Request(url, headers)

    class MultipartRequest(
        url: HttpUrl,
        headers: Headers = Headers.headersOf(),
        body: RequestBody? = null,
        val imageUrl:String,
        val imageName: String
    ) : Request(url, headers)
}
