/*
 * Fixes a two-argument function's first argument, leaving a one-argument function.
 */
package app.http

class BindFirstLambda1(val function: (Any?, Any?) -> Any?, val arg: Any?): (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return function(arg, p1)
    }
}
