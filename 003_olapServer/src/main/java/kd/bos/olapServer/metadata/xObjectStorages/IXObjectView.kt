package kd.bos.olapServer.metadata.xObjectStorages

/**
 * A typed view over one XObject, which holds the view's values.
 */
interface IXObjectView {
    val x: XObject
}
