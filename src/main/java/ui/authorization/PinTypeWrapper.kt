package ui.authorization

/**
 * Holds the PinType that travels as JSON in the PIN screen's intent extra.
 */
class PinTypeWrapper(val pinType: PinType)
