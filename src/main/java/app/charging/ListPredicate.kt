package app.charging

import app.http.DataState

object ListPredicate : kotlin.jvm.internal.Lambda<Boolean>(1), kotlin.jvm.functions.Function1<DataState<List<Device>>, Boolean> {
    /**
     * Accepts every state regardless of content, including an empty device list.
     */
    override fun invoke(it: DataState<List<Device>>): Boolean = true
}
