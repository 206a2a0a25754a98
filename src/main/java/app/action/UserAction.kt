/*
 * Actions of the account: booting the device, registering, logging in and out, the profile of a
 * logged-in user and of a device without login, passwords, countries, programs, devices, cards,
 * RFID requests and disabling the account. Most operations come as a request that carries its
 * input, then a Finish or Finished action that carries the backend's answer as Result<ApiError,
 * T>, and often a Reset object. The objects carry no data; the data classes carry the inputs and
 * the results.
 */
package app.action

import app.charging.BearerToken
import app.charging.ProgramType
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
 * over UserAction must cover each case or have an else branch. Adding an action means updating those
 * places.
 */
sealed class UserAction : Action() {
    // Boot
    object Start : UserAction()

    /**
     * The outcome of authenticating the device: a BearerToken, or an ApiError.
     */
    data class AuthenticateDeviceFinished(val result: Result<ApiError, BearerToken>) : UserAction()

    // User
    object ResetAuthorization : UserAction()
    data class SetNotLogged(val token: BearerToken) : UserAction()
    /**
     * token is nullable, so a registration can be sent with or without a bearer token.
     */
    data class Register(val user: RegisterUser, val token: BearerToken?) : UserAction()
    data class RegisterFinish(val result: Result<ApiError, RegisteredUser>) : UserAction()
    /**
     * Reset objects carry no data; as singletons, every dispatch of one is the same instance, so
     * matching with is or with == gives the same answer.
     */
    object ResetRegister : UserAction()
    data class Login(val type: LoginType) : UserAction()
    /**
     * On success the token may be null beside the LoginResult, so a handler must not assume that
     * every login yields one.
     */
    data class LoginFinish(val result: Result<ApiError, Pair<BearerToken?, LoginResult>>) : UserAction()

    object ClearData: UserAction()
    object GetProfile : UserAction()

    // =====  Profile sync  ==== Logged in user
    data class GetProfileFinish(val result: Result<ApiError, User>) : UserAction()
    object ResetUser : UserAction()
    object UpdateProfile : UserAction()
    data class UpdateProfileFinish(val result: Result<ApiError, User>) : UserAction()
    object RefreshProfile : UserAction()
    data class RefreshProfileFinish(val result: Result<ApiError, User>) : UserAction()

    // =====  Profile sync  ==== Non logged in user
    object GetUnLoggedProfile : UserAction()
    /**
     * A device without login gets a UserProfile, its cards, rather than a User.
     */
    data class GetUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : UserAction()

    object UpdateUnLoggedProfile : UserAction()
    data class UpdateUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : UserAction()

    object RefreshUnLoggedProfile : UserAction()

    data class RefreshUnLoggedProfileFinish(val result: Result<ApiError, UserProfile>) : UserAction()

    // =====  Edit Profile  ====
    data class EditProfile(val user: RegisterUser) : UserAction()
    data class EditProfileFinish(val result: Result<ApiError, Unit>) : UserAction()

    object ResetEditProfile: UserAction()

    // Init state
    object Logout : UserAction()
    /**
     * Logging out answers with a BearerToken, not Unit, on success.
     */
    data class LogoutFinished(val result: Result<ApiError, BearerToken>) : UserAction()

    // =====  Session  ====
    object ClearSession : UserAction()

    data class ChangePassword(val oldPass: String, val newPass: String) : UserAction()
    data class ChangePasswordFinished(val result: Result<ApiError, Unit>) : UserAction()
    object ResetChangePassword : UserAction()

    data class ForgotPassword(val email: String) : UserAction()
    data class ForgotPasswordFinished(val result: Result<ApiError, Unit>) : UserAction()

    object ResetForgotPassword : UserAction()
    object GetCountries : UserAction()

    data class GetCountriesFinished(val result : Result<ApiError, List<Country>>) : UserAction()

    data class ChangeProgram(val program: ProgramType) : UserAction()
    data class ChangeProgramFinished(val result: Result<ApiError, Unit>): UserAction()
    object ResetChangeProgram: UserAction()

    data class UseAction(val action: String) : UserAction()
    data class ActionUsed(val result: Result<ApiError, Unit>): UserAction()

    object ResetUseAction: UserAction()
    object GetDevices: UserAction()

    // =====  Devices  ====
    data class DevicesFinish(val result: Result<ApiError, List<Device>>) : UserAction()
    data class UnregisterDevice(val deviceId: String) : UserAction()
    data class UnregisterDeviceFinish(val result: Result<ApiError, Unit>) : UserAction()

    object ResetUnregisterDevice: UserAction()
    object GetUserPrograms: UserAction()

    data class UserProgramsFinish(val result: Result<ApiError, Programs>) : UserAction()

    /**
     * Overriding equals, hashCode and toString in the body stops the data class from generating
     * them; copy and component1 are still generated.
     */
    data class UnregisterCard(val cardId: String) : UserAction() {

        /**
         * Equality rests on cardId alone.
         */
        override fun equals(other: Any?): Boolean {
            // The same instance is equal at once; any other type, null included, is never equal;
            // otherwise two actions compare by cardId, so UnregisterCard("a") equals another
            // UnregisterCard("a").
            if (this === other) return true
            if (other !is UnregisterCard) return false
            return cardId == other.cardId
        }

        // Equal cardIds give equal hashes, which keeps hashCode consistent with equals.
        override fun hashCode(): Int = cardId!!.hashCode()

        override fun toString(): String = "UnregisterCard(cardId=$cardId)"
    }

    data class UnregisterCardFinish(val result: Result<ApiError, Unit>) : UserAction()

    object ResetUnregisterCard: UserAction()

    data class RequestRFID(val email: String, val program: ProgramType) : UserAction()

    data class RequestRFIDFinish(val result: Result<ApiError, Unit>) : UserAction()

    object ResetRequestRFID: UserAction()

    data class DisableAccount(val password: String) : UserAction()

    data class DisableAccountFinish(val result: Result<ApiError, Unit>) : UserAction()

    object ResetDisableAccount: UserAction()
}
