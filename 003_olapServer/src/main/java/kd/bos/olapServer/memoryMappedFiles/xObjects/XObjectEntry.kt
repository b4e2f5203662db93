/*
 * Mutable record of one dictionary row: object id, field id and next chain index.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

class XObjectEntry(var objectId: Int, var fieldId: Int, var next: Int)
