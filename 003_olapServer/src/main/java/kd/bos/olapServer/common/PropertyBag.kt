/*
 * A mutable string map that checks names: a new name must be non-empty and made only of ASCII
 * letters, digits and underscores. An entry found by search is replaced or removed together with
 * exact matches.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

/**
 * 形成信息包，用来存入或读取动态属性信息
 *
 * 注意：线程非安全
 */
open class PropertyBag(private val realMap: MutableMap<String, String> = HashMap<String, String>())
    : ImmutablePropertyBag(realMap) {
    companion object {
        /**
         * 属性名称规则
         */
        fun isPropertyName(propertyName: String): Boolean {
            return !propertyName.isNullOrEmpty()
                    && propertyName.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
        }
    }

    /**
     * 设置属性值，不存在时添加属性
     */
    open operator fun set(propertyName: String, value: String) {
        // An exact existing key is overwritten without checking the name.
        if (realMap.containsKey(propertyName)) {
            realMap[propertyName] = value
        } else {
            VerifyPropertyName(propertyName)
            // Before adding, any entry that search finds for the name is removed, so the new key
            // replaces it rather than sitting beside it.
            search(propertyName)?.let { realMap.remove(it.key) }
            realMap[propertyName] = value
        }
    }

    /**
     * 验证属性名称。
     */
    protected open fun VerifyPropertyName(propertyName: String): String {
        if (isPropertyName(propertyName)) {
            return propertyName
        } else {
            throw Res.getIllegalArgumentException(Res.PropertyBagException_1, propertyName)
        }
    }

    /**
     * 移除独写属性
     *
     * 返回值： 是否移除了数据
     */
    fun remove(propertyName: String): Boolean {
        if (realMap.remove(propertyName) != null) {
            return true
        } else {
            // Falls back to search when no exact key exists, and returns false only if neither
            // lookup finds an entry.
            val entry = search(propertyName)
            return if (entry != null) {
                realMap.remove(entry.key)
                true
            } else {
                false
            }
        }
    }
}
