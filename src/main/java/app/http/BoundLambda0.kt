/*
 * Fixes a one-argument function's argument, giving a no-argument function.
 */
package app.http

class BoundLambda0(val function: (Any?) -> Any?, val arg: Any?): () -> Any?{
    override fun invoke(): Any? {
        return function(arg)
    }
}
