package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.collections.IIterator

/**
 * next() moves to the following row; the select fields then read that row.
 */
interface IQueryReader : IIterator, Closeable {
    val selectFields: ISelectFieldCollection
}
