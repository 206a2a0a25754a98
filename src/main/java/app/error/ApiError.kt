package app.error

/** The API error under the package the charging lambdas import. */
typealias ApiError = app.api.ApiError
