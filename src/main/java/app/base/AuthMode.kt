package app.base

/**
 * Indicates that app should check login matching immediately after resume
 * or not
 */
enum class AuthMode {
	/**
	 * Only this mode makes BaseActivity start authentication on resume.
	 */
	Authentificate,
	Secure,
}
