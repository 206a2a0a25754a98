/*
 * Defines the actions for push subscription: storing a token, asking to subscribe, and reporting
 * the outcomes of subscribing and unsubscribing.
 */
package app.action

import app.charging.FirebaseToken
import app.api.ApiError
import app.http.Result

sealed class SubscriptionAction : Action() {

    data class UpdateFirebaseToken(val token: FirebaseToken) : SubscriptionAction()

    object Subscribe : SubscriptionAction()

    data class SubscribeFinished(val result: Result<ApiError, Unit>) : SubscriptionAction()

    data class UnsubscribeFinished(val result: Result<ApiError, Unit>) : SubscriptionAction() {

        /**
         * Equality depends only on the result.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UnsubscribeFinished) return false
            return result == other.result
        }

        /**
         * Hashes the result alone, which matches equals: two instances with equal results also
         * hash alike.
         */
        override fun hashCode(): Int = result!!.hashCode()

        override fun toString(): String = "UnsubscribeFinished(result=$result)"
    }

}
