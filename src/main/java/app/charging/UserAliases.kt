package app.charging

/* User fields under the names the profile screens read. */

val User.isAutomaticPayments: Boolean get() = automaticPayments
val User.isOwnWallbox: Boolean get() = ownWallbox
