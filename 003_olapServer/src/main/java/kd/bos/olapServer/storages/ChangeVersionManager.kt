/*
 * Holds a change counter that starts at the given value; for example, starting at 0, the first
 * update returns 1.
 */
package kd.bos.olapServer.storages

class ChangeVersionManager(changeVersion: Long = 0) {
    private var _changeVersion: Long

    fun updateChangeVersion(): Long {
        _changeVersion++
        return _changeVersion
    }

    val changeVersion: Long
        get() = _changeVersion

    init {
        _changeVersion = changeVersion
    }
}
