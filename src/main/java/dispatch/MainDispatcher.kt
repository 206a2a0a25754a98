/*
 * Sealed base for dispatchers built on d2_2 and w0_2, with immediate() giving a variant and m
 * routed explicitly to w0_2's implementation.
 */
package dispatch

import ae.g_2

import coroutines.c1_2
import coroutines.d2_2
import coroutines.w0_2

sealed class MainDispatcher : d2_2(), w0_2 {
    abstract fun immediate(): MainDispatcher

    override fun m(timeMillis: Long, block: Runnable, context: g_2): c1_2 =
        super<w0_2>.m(timeMillis, block, context)
}
