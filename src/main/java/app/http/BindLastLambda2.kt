/*
 * Fixes a three-argument function's middle argument; calls supply the first and third.
 */
package app.http

class BindLastLambda2(val function: (Any?, Any?, Any?) -> Any?, val arg: Any?): (Any?, Any?) -> Any?{
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return function(p1, arg, p2)
    }
}
