/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package common

class ElementNotParsed(message: String) : RuntimeException(message)
