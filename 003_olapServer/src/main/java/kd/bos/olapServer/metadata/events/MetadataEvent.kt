/*
 * Base metadata event: actions registered through before, core and after are queued and replayed
 * by invoke in phase order, each phase in registration order.
 */
package kd.bos.olapServer.metadata.events

open class MetadataEvent {
    private val _beforeEvents: MutableList<()->Unit> = mutableListOf()
    private val _coreEvents: MutableList<()->Unit> = mutableListOf()
    private val _afterEvents: MutableList<()->Unit> = mutableListOf()

    fun before(action: ()->Unit ) {
        _beforeEvents.add(action);
    }

    fun core(action: ()->Unit ) {
        _coreEvents.add(action);
    }

    fun after(action: ()->Unit ) {
        _afterEvents.add(action);
    }

    /**
     * Queues are not cleared, so calling again reruns every action; an exception skips all
     * remaining ones.
     */
    fun invoke() {
        _beforeEvents.forEach { it() }
        _coreEvents.forEach { it() }
        _afterEvents.forEach { it() }
    }
}
