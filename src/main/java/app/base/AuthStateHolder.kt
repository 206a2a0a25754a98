package app.base

import vd.a_2

/**
 * Initial state of authentication - assume it should be checked first
 */
val authState: a_2<AuthMode> = a_2.n0(AuthMode.Authentificate)
