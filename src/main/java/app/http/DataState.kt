package app.http

import app.time.Timestamp
import app.api.ApiError

/**
 * Refresh, update and loadMore each keep their own Async status with an ApiError.
 */
data class DataState<T>(
	val fetchedAt: Timestamp,

	// Fetch data
	val refresh: Async<ApiError>,

	// Modify data
	val update: Async<ApiError>,

	// Fetch more data
	val loadMore: Async<ApiError>,
	val canLoadMore: Boolean,
	val offset: Long,
	val data: T
)
