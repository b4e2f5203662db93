package kd.bos.olapServer.storages.selectors

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.storages.CubeResourcePool
import kd.bos.olapServer.tools.Res

class SelectorContext (val cubeResourcePool: CubeResourcePool? = null) {
    /**
     * -1 means no list has been checked yet, and rowCount returns -1 until one is.
     */
    private var _rowCount: Int = -1

    // the first checked list fixes the row count; every later list must match it
    fun checkRowCount(actualRowCount: Int, path: String) {
        if (_rowCount < 0) {
            this._rowCount = actualRowCount
        } else if (actualRowCount != this._rowCount) {
            throw Res.getRuntimeException(Res.CubeStorageBasicException_1, path, actualRowCount, this._rowCount)
        }
    }

    val rowCount: Int
        get() = _rowCount

    /**
     * Resources put into the list are closed only if the block throws; on success the caller owns
     * them.
     */
    fun <T> create(block: (ManagedResourceList) -> T): T {
        val resources = mutableListOf<AutoCloseable>()
        val rl = ManagedResourceList(resources)
        try {
            return block(rl)
        } catch (ex: Exception) {
            resources.forEach { it.close() }
            throw ex
        }
    }

}

/**
 * Inline form of create, so the block may return from the caller: the block gets the resource list
 * both as its receiver and as its argument.
 */
@OptIn(ExperimentalContracts::class)
inline fun <T> SelectorContext.use(block: ManagedResourceList.(ManagedResourceList) -> T): T {
    contract { callsInPlace(block, InvocationKind.EXACTLY_ONCE) }
    val resources = mutableListOf<AutoCloseable>()
    val rl = ManagedResourceList(resources)
    try {
        return rl.block(rl)
    } catch (ex: Exception) {
        resources.forEach { it.close() }
        throw ex
    }
}
