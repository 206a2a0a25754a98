/*
 * A handler node kept in a job's list. job must be assigned before dispose or toString reads it,
 * and dispose unlinks the node from that job.
 */
package coroutines

public abstract class JobNode : ListNode(), Incomplete, DisposableHandle {

    override val isActive: Boolean get() = true
    override val list: NodeList? get() = null
    lateinit var job: JobSupport
    override fun dispose() { job.removeNode(this@JobNode) }
    override fun toString(): String = "${DeliveryMethod.classSimpleName(this)}@${DeliveryMethod.hexAddress(this)}[job@${DeliveryMethod.hexAddress(job)}]"
}
