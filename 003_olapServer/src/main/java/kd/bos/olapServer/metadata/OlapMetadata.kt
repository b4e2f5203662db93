/*
 * Holds an OLAP model's cube entries in a CubeEntryCollection and shows their count in toString.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

class OlapMetadata(cubeEntries: Array<CubeEntry>) {

    val cubes: CubeEntryCollection = CubeEntryCollection(cubeEntries)

    override fun toString(): String {
        return "OlapMetadata (Cubes[" + cubes.count + "])"
    }

    companion object {

        /**
         * Reads the metadata under rootPath and builds it in one step.
         */
        fun ReadFrom(rootPath: String): OlapMetadata {
            return OlapMetadataBuilder.readFrom(rootPath).build()
        }
    }
}
