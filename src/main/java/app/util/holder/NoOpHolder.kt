/*
 * Holds a single function that does nothing when called.
 */
package app.util.holder

object NoOpHolder {
    fun noOp() {
    }
}
