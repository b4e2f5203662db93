/*
 * Parses arguments of the form -key:value or /key:value into a map, accepting only keys that have
 * a default and rejecting duplicates by throwing UnsupportedOperationException. Lookups fall back
 * to the defaults, and the comma-separated functionParameters value is split once and cached for
 * indexed access.
 */
package kd.bos.olap.repairTools

class CommandLineParser(args: Array<String>) {
    /**
     * The defaults double as the whitelist of accepted keys.
     */
    private val defaultArg = object : HashMap<String, String>(){
        init {
            put("allowRunWithDatabase", "false")
            put("function", "")
            put("functionParameters", "")
        }
    }

    private val argMap = HashMap<String, String>()

    init {
        for (arg in args) {
            if (arg[0] != '-' && arg[0] != '/') {
                throw UnsupportedOperationException(
                    String.format(
                        "Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",
                        arg
                    )
                )
            }

            val splitIndex = arg.indexOf(":")
            // Rejects a missing colon, an empty key ("-:x", colon at index 1) and an empty value
            // ("-key:"); only the first colon splits, so "-a:b:c" gives key a and value b:c.
            if (splitIndex == -1 || splitIndex == 1 || splitIndex + 1 == arg.length) {
                throw UnsupportedOperationException(
                    String.format(
                        "Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",
                        arg
                    )
                )
            }

            val key = arg.substring(1, splitIndex)
            val value = arg.substring(splitIndex + 1, arg.length)
            if (!defaultArg.containsKey(key)) {
                throw UnsupportedOperationException(
                    String.format(
                        "Parameter %s is wrong, no parameter named %s",
                        arg,
                        key
                    )
                )
            }

            if (argMap.containsKey(key)) {
                throw UnsupportedOperationException(
                    String.format(
                        "Multiple arguments named %s are not allowed on the command line",
                        key
                    )
                )
            }

            argMap[key] = value
        }
    }

    /**
     * Explicit arguments win over defaults; an unknown key gives null.
     */
    fun getArg(argKey: String): String?{
        return if (argMap.containsKey(argKey)){
            argMap[argKey]
        }else{
            defaultArg[argKey]
        }
    }

    private var functionParameters: Array<String>? = null
    /**
     * With the default empty string the split yields one empty element, so index 0 returns ""
     * instead of failing.
     */
    fun getFunctionParameter(index: Int): String{
        val parameters = functionParameters?: run {
            val strParameters = getArg("functionParameters") ?: throw RuntimeException("未设置参数")
            strParameters.split(",").toTypedArray().apply { functionParameters = this }
        }
        if (index < 0 || index >= parameters.size) throw RuntimeException("未设置第 $index 个参数")
        return parameters[index]
    }
}
