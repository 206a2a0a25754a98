package ui.authorization

/**
 * What the PIN screen is doing: setting a new PIN, changing it, or cancelling it.
 */
sealed class PinType {
    data class New(val pin: NewPin) : PinType()
    data class Change(val pin: ChangePin) : PinType()
    data class Cancel(val pin: CancelAuthorization) : PinType()
}

