package app.charging

/* User and UserTerms fields under the names the profile screens read. */

val User.isAutomaticPayments: Boolean get() = automaticPayments
val User.isOwnWallbox: Boolean get() = ownWallbox
val UserTerms.isAccepted: Boolean get() = seen
val UserTerms.enabled: Boolean get() = approved
