/*
 * Immutable key made of an ordered array of member strings, compared element by element so it can
 * serve as a hash-map key.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

/// <summary>
/// 成员快速比较主键
/// </summary>
class MembersKey(private val keys: Array<String>) {
    fun getKey(index: Int): String {
        if (index < 0)
            throw Res.getRuntimeException(Res.MembersKeyException_1, index);

        if (index >= keys.size)
        throw Res.getIndexOutOfBoundsException(Res.MembersKeyException_2,keys.size, index);
        return keys[index];
    }

    /// <summary>
    /// 获取成员键个数
    /// </summary>
    val count: Int  get() {
        return keys.size;
    }

    override fun hashCode(): Int {
        var hash = 1;
        if(keys.isEmpty())
            return 0;
        for (key in keys) {
            // Equivalent to hash = hash*32 + key hash; e.g. a single key with hash 97 gives 1 + 31
            // + 97 = 129. An empty key array returns 0 before the loop.
            hash+=hash*31 + key.hashCode()
        }

        return hash;
    }

    override fun equals(other: Any?): Boolean {
        if(other is MembersKey){
            val oKeys = other.keys;
            // Keys of different lengths never match.
            if(oKeys.size != keys.size)
                return false;

            for (it in IntRange(0, keys.size-1)) {
                if(keys[it] != oKeys[it])
                    return false;
            }
            return true;
        }else{
            return false;
        }
    }


}
