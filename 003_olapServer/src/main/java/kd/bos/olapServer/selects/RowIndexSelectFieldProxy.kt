/*
 * Row index proxy that combines the partition position with the wrapped field's row into one Long
 * using RowIndexUtil.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.RowIndexUtil

class RowIndexSelectFieldProxy(var partitionPosition:Int, realField:RowIndexSelectField): SelectFieldProxy<RowIndexSelectField>(realField),IRowIndexSelectField {
    override val current: Long get() {
        return RowIndexUtil.getRowIndex(partitionPosition,realField.current)
    }

}
