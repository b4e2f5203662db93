/*
 * Matches when at least one child matches, checking the children in order.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.dataEntities.IDimensionKeys

class OrFilter : ContainerFilter() {

    override fun match(keys: IDimensionKeys): Boolean {

        val it: Iterator<Filter> = this.children
        var child: Filter
        // A continue inside a do-while jumps to the condition, so each child is matched in turn.
        // When the children run out, the method returns false, and so does an OrFilter with no
        // children.
        do {
            if (it.hasNext()) {
                child = it.next()
                continue
            }
            return false
        } while (!child.match(keys))
        return true
    }

    public override val keyword: String
        get() = "or"
}
