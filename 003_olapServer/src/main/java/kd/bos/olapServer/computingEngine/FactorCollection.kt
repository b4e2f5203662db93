/*
 * Registers factors keyed by override data, giving each new one id size+1, so ids start at 1 and
 * never take the target's 0; registering equal data again returns the existing factor. Aliases map
 * names to factors in a map created on first use, where the first registration of a name wins.
 * Lookups of unknown names or data throw.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.tools.Res

class FactorCollection() : Iterable<Factor>, IFactorCollection {
    private val factors = HashMap<OverrideData, Factor>()
    private var _aliases: HashMap<String, Factor>? = null
    fun register(data: OverrideData): Factor {
        return factors.getOrPut(data) { Factor(data, factors.size + 1) }
    }

    fun registerAlias(name: String, data: OverrideData): Factor {
        require(name.isNotEmpty())
        return _aliases.let {
            if (it != null) {
                it
            } else {
                HashMap<String, Factor>().also { map ->
                    _aliases = map
                }
            }
        }.getOrPut(name) {
            register(data)
        }
    }

    override fun getFactor(name: String): Factor {
        return _aliases?.get(name) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, name)
    }

    override fun getFactor(data: OverrideData): Factor {
        return factors[data] ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, data)
    }

    override fun iterator(): Iterator<Factor> {
        return factors.values.iterator()
    }
}
