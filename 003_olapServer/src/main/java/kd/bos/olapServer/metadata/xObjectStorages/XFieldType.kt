/*
 * Value types an XField can hold; checkValue treats List fields as read-only.
 */
package kd.bos.olapServer.metadata.xObjectStorages

enum class XFieldType {
    Int32,
    Boolean,
    String,
    UUID,
    XObject,
    List,
}
