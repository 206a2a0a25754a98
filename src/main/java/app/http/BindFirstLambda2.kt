/*
 * Fixes a three-argument function's first argument, leaving a two-argument function.
 */
package app.http

class BindFirstLambda2(val function: (Any?, Any?, Any?) -> Any?, val arg: Any?): (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return function(arg, p1, p2)
    }
}
