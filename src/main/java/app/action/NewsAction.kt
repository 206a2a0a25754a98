/*
 * Models news operations in three pairs (get, refresh and load more), where each request carries a
 * location and each Finished class holds a Result typed with ApiError and a list of NewsItem.
 */
package app.action

import app.api.ApiError
import app.charging.GeoLocation
import app.http.Result
import app.news.NewsItem

sealed class NewsAction : Action() {
    /**
     * The location is nullable, so a request of any kind can be made without a position.
     */
    data class GetNews(val location: GeoLocation?) : NewsAction()
    data class GetNewsFinished(val result: Result<ApiError, List<NewsItem>>) : NewsAction()

    data class RefreshNews(val location: GeoLocation?) : NewsAction()
    data class RefreshNewsFinished(val result: Result<ApiError, List<NewsItem>>) : NewsAction()

    data class LoadMoreNews(val location: GeoLocation?) : NewsAction()
    data class LoadMoreNewsFinished(val result: Result<ApiError, List<NewsItem>>) : NewsAction()
}
