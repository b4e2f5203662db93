/*
 * Combinators for dimension-key predicates. not wraps a filter; and treats
 * AlwaysTrueDimensionKeysFilter as neutral, or treats it as absorbing, so no wrapper is built in
 * those cases.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IDimensionKeysFilter
{
    fun match(key:IDimensionKeys):Boolean
}

operator fun IDimensionKeysFilter.not(): IDimensionKeysFilter
{
    return NotDimensionKeysFilter(this)
}

infix fun IDimensionKeysFilter.and(y: IDimensionKeysFilter): IDimensionKeysFilter
{
    // The comparison is by reference only, so a different filter that always matches is still
    // wrapped.
    if(this===AlwaysTrueDimensionKeysFilter)
    {
        return y
    }
    else if(y===AlwaysTrueDimensionKeysFilter)
    {
        return this
    }
    else return AndDimensionKeysFilter2(this, y)
}

infix fun IDimensionKeysFilter.or(y: IDimensionKeysFilter): IDimensionKeysFilter
{
    return if(this===AlwaysTrueDimensionKeysFilter || y===AlwaysTrueDimensionKeysFilter)
    {
        AlwaysTrueDimensionKeysFilter
    }
    else OrDimensionKeysFilter2(this, y)
}
