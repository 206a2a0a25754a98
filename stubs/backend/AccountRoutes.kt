// Stand-in backend (see Backend.kt): devices, login, registration and the account.
package backend

fun Backend.accountRoutes() {
}
