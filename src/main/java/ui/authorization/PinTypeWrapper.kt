package ui.authorization

/**
 * Holds the PinType that is read back from preferences as JSON.
 */
class PinTypeWrapper(val pinType: PinType)
