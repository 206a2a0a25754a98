/*
 * Fixes a two-argument function's second argument, leaving a one-argument function.
 */
package app.http

class BindLastLambda1(val function: (Any?, Any?) -> Any?, val arg: Any?): (Any?) -> Any?{
    override fun invoke(p1: Any?): Any? {
        return function(p1, arg)
    }
}
