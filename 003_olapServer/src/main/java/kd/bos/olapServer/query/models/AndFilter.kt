/*
 * Matches dimension keys only when every child filter matches, so an AndFilter with no children
 * matches every key.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class AndFilter : ContainerFilter() {
    override fun match(keys: IDimensionKeys): Boolean {
        for (item in children) {
            if (!item.match(keys)) //筛选条件是与的关系，只要有一个不满足则返回false
                return false
        }
        return true  //若无不满足条件则返回true
    }

    override val keyword: String
        get() = "and"

}
