/*
 * Base for metadata objects, holding the xId given at construction.
 */
package kd.bos.olapServer.metadata

abstract class AbstractMetadata(

    /**
     * Server内部id，唯一标识
     */
    val xId: Int

) {
}
