package app.registration

import app.charging.User

/**
 * A closed set of edit states. Only EditUser carries data: the user being edited.
 */
sealed class EditState {
    data class EditUser(val user: User) : EditState()
    object Company : EditState()
    object Individual : EditState()
}
