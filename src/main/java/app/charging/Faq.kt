package app.charging

/**
 * One FAQ entry pairing a question string with its answer.
 */
data class Faq(val question: String, val answer: String)
