package app.http

import ye.b0_2
import ye.t_2
import ye.u_2

sealed class Request(open val url: u_2, open val headers: t_2) {
    /**
     * body is nullable, but execute applies !! to it, so a null body throws NullPointerException,
     * which execute does not catch.
     */
    class PostRequest(
        url: u_2,
        headers: t_2,
        val body: b0_2?,
    ) : Request(url, headers)

    class PutRequest(
        url: u_2,
        headers: t_2,
        val body: b0_2?,
    ) : Request(url, headers)

    class GetRequest(
        url: u_2,
        headers: t_2 = t_2.v.g(),
    ) : Request(url, headers)

    class DeleteRequest(
        url: u_2,
        headers: t_2 = t_2.v.g(),
        val body: b0_2? = null,
    ) : Request(url, headers)

    class MultipartRequest(
        url: u_2,
        headers: t_2 = t_2.v.g(),
        body: b0_2? = null,
        val imageUrl:String,
        val imageName: String
    ) : Request(url, headers)
}
