package app.registration

import app.charging.User

/**
 * The mode the registration form opens in. Only EditUser carries data: the user being edited.
 */
sealed class RegistrationMode {
    data class EditUser(val user: User) : RegistrationMode()
    object Company : RegistrationMode()
    object Individual : RegistrationMode()
}
