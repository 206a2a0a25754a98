package app.action

import app.charging.BearerToken
import app.charging.ConnectorKind
import app.charging.Country
import app.charging.Device
import app.charging.LoginResult
import app.charging.LoginType
import app.charging.Programs
import app.charging.RegisteredUser
import app.charging.User
import app.charging.UserProfile
import app.http.Result
import core.RegisterUser
import app.api.ApiError

/**
 * Every subclass is in this file because the class is sealed, so a `when` used as an expression
 * over Action2 must cover each case or have an else branch. Adding an action means updating those
 * places.
 */
sealed class Action2 : Action() {
    // Boot
    object Start : Action2()

    /**
     * Each *Finish or *Finished action carries the Result of the request started by the action of
     * the same name.
     */
    data class AuthenticateDeviceFinished(val result: Result<ApiError, BearerToken>) : Action2()

    // User
    object Logout : Action2()
    data class SetNotLogged(val token: BearerToken) : Action2()
    data class Register(val user: RegisterUser, val token: BearerToken?) : Action2()
    data class RegisterFinish(val result: Result<ApiError, RegisteredUser>) : Action2()
    object GetCountries : Action2()
    data class Login(val type: LoginType) : Action2()
    /**
     * A successful login carries the BearerToken and the LoginResult together as one Pair.
     */
    data class LoginFinish(val result: Result<ApiError, Pair<BearerToken?, LoginResult>>) : Action2()

    /**
     * Actions without data are objects, so each is a single shared instance and compares by
     * identity.
     */
    object Loading: Action2()
    object Idle : Action2()

    // =====  Profile sync  ==== Logged in user
    data class GetProfileFinish(val result: Result<ApiError, User>) : Action2()
    object GetProfile : Action2()
    object UpdateProfile : Action2()
    data class UpdateProfileFinish(val result: Result<ApiError, User>) : Action2()
    object RefreshProfile : Action2()
    data class RefreshProfileFinish(val result: Result<ApiError, User>) : Action2()

    // =====  Profile sync  ==== Non logged in user
    object GetUnLoggedProfile : Action2()
    data class GetUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : Action2()

    object UpdateUnLoggedProfile : Action2()
    data class UpdateUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : Action2()

    object RefreshUnLoggedProfile : Action2()

    data class RefreshUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : Action2()

    // =====  Edit Profile  ====
    data class EditProfile(val user: RegisterUser) : Action2()
    data class EditProfileFinish(val result: Result<ApiError, Unit>) : Action2()

    object Refresh: Action2()

    // Init state
    object Init : Action2()
    data class LogoutFinished(val result: Result<ApiError, BearerToken>) : Action2()

    // =====  Get Programs  ====
    object GetUserPrograms : Action2()

    object Unlock: Action2()

    /**
     * The generated toString of a data class prints every property, so both passwords show up
     * wherever this action is logged or printed.
     */
    data class ChangePassword(val oldPass: String, val newPass: String) : Action2()
    data class ChangePasswordFinished(val result: Result<ApiError, Unit>) : Action2()
    object ChangePasswordRequest : Action2()

    data class ForgotPassword(val email: String) : Action2()
    data class ForgotPasswordFinished(val result: Result<ApiError, Unit>) : Action2()

    object Pause : Action2()
    object Resume : Action2()

    data class GetCountriesFinished(val result : Result<ApiError, List<Country>>) : Action2()

    data class ChangeProgram(val program: ConnectorKind) : Action2()
    data class ChangeProgramFinished(val result: Result<ApiError, Unit>): Action2()
    object Reset: Action2()

    data class UseAction(val action: String) : Action2()
    data class ActionUsed(val result: Result<ApiError, Unit>): Action2()

    object Clear: Action2()
    object Retry: Action2()

    // =====  Devices  ====
    data class DevicesFinish(val result: Result<ApiError, List<Device>>) : Action2()
    data class UnregisterDevice(val deviceId: String) : Action2()
    data class UnregisterDeviceFinish(val result: Result<ApiError, Unit>) : Action2()

    object Search: Action2()
    object Open: Action2()

    data class UserProgramsFinish(val result: Result<ApiError, Programs>) : Action2()

    data class UnregisterCard(val cardId: String) : Action2() {

        /**
         * Equality rests on cardId alone.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UnregisterCard) return false
            return cardId == other.cardId
        }

        override fun hashCode(): Int = cardId!!.hashCode()

        override fun toString(): String = "UnregisterCard(cardId=$cardId)"
    }

    data class UnregisterCardFinish(val result: Result<ApiError, Unit>) : Action2()

    object Close: Action2()

    data class RequestRFID(val email: String, val program: ConnectorKind) : Action2()

    data class RequestRFIDFinish(val result: Result<ApiError, Unit>) : Action2()

    object Stop: Action2()

    /**
     * The generated toString includes the password in plain text.
     */
    data class DisableAccount(val password: String) : Action2()

    data class DisableAccountFinish(val result: Result<ApiError, Unit>) : Action2()

    object Finish: Action2()
}
