/*
 * Items that carry alias names; Utils converts between the comma-separated stored form and alias
 * collections.
 */
package kd.bos.olapServer.metadata

interface IAliasedItem {
    val aliases: Collection<String>

    object Utils {
        private val emptyStringList = listOf<String>()

        fun splitAlias(alias: String?): Collection<String> {
            // Null or empty yields the shared empty list; otherwise entries are split on commas
            // without trimming.
            return if(alias.isNullOrEmpty()) emptyStringList
            else alias.split(',')
        }

        fun splitAliasFromCommand(name: String, alias: String?): Collection<String>{
            var aliases = splitAlias(alias)
            if(aliases.isNotEmpty()){
                // Example: for name Sales and alias " x ,SALES,, X", the blank entry and the name
                // match are dropped and the rest trimmed to [x, X]. The case-insensitive dedupe
                // below then keeps one entry, the later spelling X.
                aliases = aliases.mapNotNull { it.run { if(isBlank()) null else trim() } }
                    .mapNotNull { if(it?.equals(name, ignoreCase = true) == true) null else it }
                if(aliases.isNotEmpty() && aliases.size > 1){
                    val map = HashMap<String, String>()
                    for (s in aliases) {
                        map[s.toUpperCase()] = s
                    }
                    aliases = map.values.toList()
                }
            }
            return aliases
        }

        fun joinAlias(aliases: Collection<String>): String? {
            return when {
                // Empty becomes null, the reverse of splitAlias.
                aliases.isEmpty() -> null
                aliases.size == 1 -> aliases.first()
                else -> aliases.joinToString(separator = ",")
            }
        }
    }
}
