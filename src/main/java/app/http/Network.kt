package app.http

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import ye.a0_2
import ye.b0_2
import ye.w_2
import ye.x_2
import ye.y_2

fun buildJsonBody(block: JsonBuilder.() -> Unit): b0_2 {
    val builder = JsonBuilder()
    builder.block()
    return b0_2.a.b(builder.toString(), w_2.f.b("application/json; charset=utf-8"))
}


fun toJsonBody(json: String): b0_2 = b0_2.a.b(json, w_2.f.b("application/json; charset=utf-8"))

fun execute(client: y_2, request:Request) = try {
    val builder = a0_2.a_2().k(request.url).f(request.headers)
    // MultipartRequest matches else and sets nothing beyond url and headers.
    when (request) {
        is Request.PostRequest -> builder.h(request.body!!)
        is Request.PutRequest -> builder.i(request.body!!)
        is Request.GetRequest -> builder.d()
        is Request.DeleteRequest -> builder.c(request.body)
        else -> {}
    }
    val response = client.w(builder.b()).o()
    if (response.n()) {
        absent(response)
    } else {
        // Reading the error body can itself throw; its description then replaces the body so
        // BadResponse is still returned.
        present(NetworkError.BadResponse("${request.url.d()}", response.e(), response.m(),
            try { response.a()!!.f() } catch (e: Exception) { "${e.javaClass}: ${e.message?:"No more information"}" }))
    }

} catch (e: SocketTimeoutException) {
    // SocketTimeoutException is an IOException subclass, so its catch must come first to be
    // reported as Timeout.
    present(NetworkError.Timeout("${e.javaClass}: ${e.message?:"No more information"}"))
}
catch (e: IOException) {
    // Host lookup, refused connection and TLS handshake failures are connection problems; other
    // I/O failures become IOException.
    when(e){
        is UnknownHostException, is ConnectException, is SSLHandshakeException ->
                present(NetworkError.ConnectionProblem("${e.javaClass}: ${e.message?:"No more information"}"))
        else -> present(NetworkError.IOException("${e.javaClass}: ${e.message?:"No more information"}"))
    }
}

fun executeMultipart(client: y_2, request:Request) = try {
    when (request) {
        is Request.MultipartRequest ->  {
            val bod = (x_2.a_2().d(x_2.h)
                .a(request.imageName, "ACME_APP", b0_2.a.a(File(request.imageUrl), w_2.f.b("image/jpg")))).c()

            val response = client.w(a0_2.a_2().k(request.url).h(bod).f(request.headers).b()).o()
            if (response.n()) {
                absent(response)
            } else {
                present(NetworkError.BadResponse("${request.url.d()}", response.e(), response.m(),
                    try { response.a()!!.f() } catch (e: Exception) { "${e.javaClass}: ${e.message?:"No more information"}" }))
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
