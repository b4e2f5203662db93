/*
 * Read-only string map whose lookups fall back to case-insensitive key matching. get and contains
 * first try the exact key, then scan the entries for one whose lowercased key equals the
 * lowercased name; the standard Map members delegate straight to the wrapped map.
 */
package kd.bos.olapServer.common

import java.util.LinkedHashMap

open class ImmutablePropertyBag(private val realMap: Map<String, String> = LinkedHashMap() ) : Map<String, String> {
    operator override fun get(key: String): String {
        realMap[key]?.let {
            return it;
        };
        val entry = search(key);
        if (entry !== null) {
            return entry.value;
        }
        // A missing key yields an empty string rather than null.
        return "";
    }

    @Suppress("LocalVariableName")
    protected fun search(propertyName: String): Map.Entry<String, String>? {

        val key = propertyName.toLowerCase();
        val it = realMap.iterator();
        while (it.hasNext()) {
            val entry = it.next();
            // Comparing lengths first avoids lowercasing keys that cannot match, e.g. a stored
            // 'Code' is skipped when looking up 'Name2'.
            if (entry.key.length == key.length) {
                val s3 = entry.key.toLowerCase();
                if (s3 == key)
                    return entry;
            }
        }
        return null;
    }

    fun contains(propertyName: String): Boolean {
        if (realMap.containsKey(propertyName)) {
            return true;
        }
        val entry = search(propertyName);
        return entry !== null;
    }

    val count: Int get() = realMap.size;

    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries

    override val keys: Set<String>
        get() = realMap.keys

    override val size: Int
        get() = realMap.size

    override val values: Collection<String>
        get() = realMap.values

    /**
     * Exact-case only, unlike contains, which also matches 'NAME' against a stored 'Name'.
     */
    override fun containsKey(key: String): Boolean {
        return realMap.containsKey(key);
    }

    override fun containsValue(value: String): Boolean {
        return realMap.containsValue(value);
    }

    override fun isEmpty(): Boolean {
        return realMap.isEmpty();
    }
}
