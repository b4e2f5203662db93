/*
 * Keeps a set of access strategies and folds their forbidden bits into one allowed-privilege mask,
 * which verify checks actions against. add and remove replace the array under the object's lock
 * and then recompute the mask. verify reads both fields without taking that lock and throws when
 * any bit the action needs has been cleared.
 */
package kd.bos.olapServer.security

class AccessStrategyCollection {
    private var _accessStrategies = arrayOf<IAccessStrategy>()
    private var _privilegeValue = PrivilegeType.All.code

    @Synchronized fun add(accessStrategy: IAccessStrategy) {
        // A strategy that forbids nothing is not stored, since it would leave the mask unchanged.
        if (accessStrategy.forbidPrivilege != 0) {
            val newArray = arrayOfNulls<IAccessStrategy>(_accessStrategies.size + 1)
            System.arraycopy(_accessStrategies, 0, newArray, 0, _accessStrategies.size)
            newArray[newArray.lastIndex] = accessStrategy
            @Suppress("UNCHECKED_CAST") _accessStrategies = newArray as Array<IAccessStrategy>
            refreshAccessStrategy()
        }
    }

    @Synchronized fun remove(accessStrategy: IAccessStrategy) {
        val index = _accessStrategies.indexOfFirst { it === accessStrategy }
        if (index >= 0) {
            _accessStrategies = Array(_accessStrategies.size - 1) { i ->
                if (i >= index) {
                    _accessStrategies[i + 1]
                } else {
                    _accessStrategies[i]
                }
            }
            refreshAccessStrategy()
        }
    }

    private fun refreshAccessStrategy() {
        // Starts from All (-1, every bit set) and clears each strategy's forbidden bits; e.g. a
        // strategy forbidding 0x0002 leaves 0xFFFFFFFD, so Write is denied.
        _privilegeValue = _accessStrategies.fold<IAccessStrategy, Int>(PrivilegeType.All.code) { value, item ->
            value.and(item.forbidPrivilege.inv())
        }
    }

    fun verify(action: OlapActions) {
        val actionCode = action.code
        // Every bit of the action must survive the mask; ActionWrite (0x0003) fails if either Read
        // or Write has been cleared.
        if (_privilegeValue and actionCode != actionCode) {
            // Only strategies forbidding at least one of the action's bits contribute their
            // messages, joined one per line.
            val message = _accessStrategies.filter { actionCode.and(it.forbidPrivilege) != 0 }.joinToString(System.lineSeparator()) { it.message }
            // If all matching strategies have empty messages, a generic message is used.
            if (!message.isEmpty()) {
                throw RuntimeException(message)
            }
            throw RuntimeException("Action $action is not permitted")
        }
    }
}
