/*
 * Holds the list of cube entries and builds an id-to-name map, validating each name. Lookups by id
 * either throw or return null when the id is unknown.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.tools.StringValidator

class CubeEntryCollection(cubeEntries : Array<CubeEntry>) : ArrayMetadataCollection<CubeEntry>(cubeEntries) {

    /**
     * When two entries share an id, the later entry's name replaces the earlier one.
     */
    private val idToNameMap = HashMap<Int, String>()

    init {
        for (item in cubeEntries) {
            StringValidator.validate(item.name)
            idToNameMap[item.id] = item.name
        }
    }

    fun getCubeNameById(id: Int): String = idToNameMap[id] ?: throw RuntimeException("TODO:找不到id=${id}对应的cube")
    fun tryGetCubeNameById(id: Int): String? = idToNameMap[id]
}
