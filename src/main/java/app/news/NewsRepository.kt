/*
 * Reduces news actions into new app state plus a command, and builds and parses the paged news
 * request. updateState runs inside withUserToken with the bearer token. Each start action
 * (GetNews, RefreshNews, LoadMoreNews) hands a fetchNews command to a load-state helper on
 * state.news and stores the state and command it returns. Each finished action folds its result
 * into state.news and returns noIo. fetchNews runs in singleIo, sends a GET for one page of 10
 * items, parses the body with parseNews and turns the result into the matching finished action
 * through its message callback.
 */
package app.news

import app.charging.BearerToken
import app.charging.GeoLocation
import app.charging.withUserToken
import app.action.Action
import app.action.AppState
import app.action.NewsAction
import app.network.executeJson
import app.api.ApiError
import app.api.authHeaders as headers
import app.api.apiUrl as url
import app.http.Loader as Cmd
import app.http.JsonNode
import app.http.NetworkError
import app.http.Request
import app.http.Result
import app.http.appendResult
import app.http.child
import app.http.getListOrNull
import app.http.getLong
import app.http.getString
import app.http.loadIfNotLoading
import app.http.noIo
import app.http.singleIo
import app.http.startRefresh
import app.http.toLoadState
import app.http.updateIfNeeded
import app.http.withResult
import okhttp3.Response

fun updateState(http: (Request) -> Result<NetworkError, Response>, state: AppState, msg: NewsAction): Pair<AppState, Cmd<Action>> {
    return withUserToken(state) { token: BearerToken ->
        when (msg) {
            is NewsAction.GetNews -> {
                val (n, c) = state.news.updateIfNeeded(
                        fetchNews(token, http, offset = 0, msg.location) { NewsAction.GetNewsFinished(it) },
                )
                state.copy(news = n) to c
            }
            is NewsAction.GetNewsFinished -> {
                state.copy(
                        news = msg.result.toLoadState({ inbox: List<NewsItem> -> inbox.size == 10 }, { inbox: List<NewsItem> -> inbox.size.toLong() })
                ) to noIo()
            }
            is NewsAction.RefreshNews -> {
                val (n, c) = state.news.startRefresh(
                        fetchNews(token, http, offset = 0, msg.location) { NewsAction.RefreshNewsFinished(it) })
                state.copy(news = n) to c
            }
            is NewsAction.RefreshNewsFinished -> {
                state.copy(
                        news = state.news.withResult({ inbox: List<NewsItem> -> inbox.size == 10 }, { inbox: List<NewsItem> -> inbox.size.toLong() }, msg.result)
                ) to noIo()
            }
            is NewsAction.LoadMoreNews -> {
                val (n, c) = state.news.loadIfNotLoading {
                    // Only load-more takes its offset from the current load state it; get and
                    // refresh always restart at offset 0.
                    fetchNews(token, http, offset = it.offset, msg.location) { result -> NewsAction.LoadMoreNewsFinished(result) }
                }
                state.copy(news = n) to c
            }
            is NewsAction.LoadMoreNewsFinished -> {
                state.copy(
                        news = state.news.appendResult(
                                msg.result,
                                { inbox: List<NewsItem> -> inbox.size == 10 },
                                { inbox: List<NewsItem> -> inbox.size.toLong() },
                                { old: List<NewsItem>, new: List<NewsItem> -> old + new },
                        )
                ) to noIo()
            }
        }
    }
}

fun fetchNews(token: BearerToken, http: (Request) -> Result<NetworkError, Response>, offset: Long, location: GeoLocation?, message: (Result<ApiError, List<NewsItem>>) -> Action): Cmd<Action> {
    return singleIo {
        // With no location the suffix is empty; with lat 52.5 and lon 13.4 it is
        // &lat=52.5&lon=13.4.
        val queryString = "&lat=${location?.lat}&lon=${location?.lon}".takeIf { location != null }
                ?: ""
        // Offset 20 without a location yields v4.3/news?offset=20&limit=10.
        val url = url("v4.3/news?offset=$offset&limit=10$queryString")
        val headers = headers(token)
        val request = Request.GetRequest(url, headers)
        val result = executeJson(request, http, ::parseNews)
        message(result)
    }
}

fun parseNews(json: JsonNode): List<NewsItem> {
    // A missing or non-list news node yields an empty list rather than an error.
    return json.child("news").getListOrNull()?.map { obj ->
        val id = NewsItemId(obj.child("id").getString())
        val datetime = obj.child("datetime").getLong()
        val title = obj.child("title").getString()
        val content = obj.child("content").getString()
        // Unknown or missing types fall back to OTHER
        val type = try {
            NewsCategory.valueOf(obj.child("type").getString())
        } catch (e: Throwable) {
            NewsCategory.OTHER
        }
        NewsItem(id, datetime, title, content, type)
    } ?: listOf()
}
