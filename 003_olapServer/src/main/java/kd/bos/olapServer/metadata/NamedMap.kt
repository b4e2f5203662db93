/*
 * Indexes named metadata items or builders by their name and by each alias. An exact-case map is
 * tried first, and an upper-cased map serves as the case-insensitive fallback. Any name or alias
 * that collides with another when case is ignored throws, so a lookup never becomes ambiguous.
 */
package kd.bos.olapServer.metadata

import java.util.HashMap
import java.util.Locale

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.builds.INamedBuilder
import kd.bos.olapServer.tools.Res

class NamedMap<E>(initialCapacity:Int) {

    companion object{
        /**
         * Only IMetadataItem and INamedBuilder supply a name here; any other element type throws
         * NotSupportedException.
         */
        private fun getName(obj:Any?): String {
            when(obj){
                is IMetadataItem->{
                    return obj.name
                }
                is INamedBuilder->{
                    return obj.name
                }
                else->{
                    throw NotSupportedException()
                }
            }
        }
        /**
         * Matches the name or any alias ignoring case, without needing a map instance.
         */
        fun isMe(obj: Any, name:String): Boolean {
            return getName(obj).equals(name, true)
                    || (obj is IAliasedItem && obj.aliases.any{it.equals(name, true)})
        }
    }

    private val nameMaps = HashMap<String, E>(initialCapacity)
    private val upperCaseNameMaps = HashMap<String, E>(initialCapacity)

    fun addAll(elements: Array<E>) = elements.forEach { add(it) }
    fun addAll(elements: Iterable<E>) = elements.forEach { add(it) }

    fun add(element:E){
        val name = getName(element)
        add(name, element)
        addWithAlias(element)
    }

    private fun addWithAlias(element:E) {
        if(element is IAliasedItem )
            element.aliases.forEach { add(it, element) }
    }

    private fun add(name:String, element:E) {
        run {
            // Duplicates are detected in the upper-cased map, so adding "Sales" after "SALES"
            // fails even though the exact-case map could hold both.
            val prevElement = upperCaseNameMaps.put(name.toUpperCase(Locale.ROOT), element)
            if(prevElement != null)
                throw Res.getRuntimeException(Res.MetadataCollectionException_1, name)
        }
        nameMaps[name] = element
    }

    fun tryGet(name:String): E? {
        return  nameMaps[name] ?: upperCaseNameMaps[name.toUpperCase(Locale.ROOT)]
    }

    operator fun contains(name:String): Boolean {
        return nameMaps.containsKey(name) || upperCaseNameMaps.containsKey(name.toUpperCase(Locale.ROOT))
    }
}
