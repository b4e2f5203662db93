/*
 * Int iterator over row indexes. Its Empty instance never advances, and its current stays at -1.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIntIterator

interface IRowIndexIterator : IIntIterator
{
    object Empty : IRowIndexIterator
    {
        override val current: Int
            get() = -1

        override fun next(): Boolean {
            return false
        }
    }

}
