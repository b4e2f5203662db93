/*
 * Anything in the metadata that is identified by a name.
 */
package kd.bos.olapServer.metadata

interface IMetadataItem {
    val name: String
}
