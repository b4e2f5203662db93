/*
 * Holds a name-keyed table of function executors and resolves calls by name. The table is built
 * from the constructor's executors, or from the fixed set in createDefault. It can later grow
 * through register. A duplicate name fails with the same error whether it arrives at construction
 * or at registration. Both get and getFunctionInfo throw for an unknown name rather than returning
 * null.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.tools.Res

class FunctionManager(vararg functions: IFunctionExecutor) {
    companion object {
        internal fun createDefault(): FunctionManager {
            return FunctionManager(
                CubeCountFunctionExecutor(),
                MetadataNamesFunctionExecutor(),
                PartitionFunctionExecutor(),
                PropertyFunctionExecutor(),
                FactorFunctionExecutor(),
                DynamicInfoFunctionExecutor(),
                AggShieldRuleFunctionExecutor(),
                CubeStructureFunctionExecutor(),
                DBStructureFunctionExecutor(),
                HealthReportFunctionExecutor(),
                ThreadTracesFunctionExecutor()
            )
        }
    }

    /**
     * Replaced as a whole rather than changed in place: register copies the current map, adds to
     * the copy and then swaps the reference, so a lookup never sees a half-built map.
     */
    private var functions: Map<String, IFunctionExecutor>

    init {
        val newFunctions = HashMap<String, IFunctionExecutor>()
        for (f in functions) {
            val name = f.name
            // put returns the earlier executor for the key, so a non-null result means two
            // executors share a name; for example, passing two executors named getPartition fails
            // here.
            if (newFunctions.put(name, f) != null) {
                throw Res.getRuntimeException(Res.funtionManagerException_1, name)
            }
        }
        this.functions = newFunctions
    }

    fun getFunctionInfo(name: String): FunctionInfo {
        val executor = this.functions[name]
        if (executor != null) {
            return executor.functionInfo
        }
        throw Res.getRuntimeException(Res.funtionManagerException_2, name)
    }


    /**
     * Order follows HashMap iteration, not the order in which executors were passed or registered.
     */
    fun getFunctionDefines(): Iterable<FunctionDefine> {
        return functions.values.map {
            FunctionDefine(it.name, it.description)
        }
    }

    /**
     * Synchronized so two concurrent registrations cannot each copy the same old map and lose one
     * another's entry.
     */
    @Synchronized
    fun register(function: IFunctionExecutor) {
        val oldFunctions = this.functions
        val name = function.name

        if (oldFunctions.containsKey(name)) {
            throw Res.getRuntimeException(Res.funtionManagerException_1, name)
        }

        val newFunctions = HashMap(oldFunctions)
        newFunctions[name] = function
        this.functions = newFunctions
    }

    operator fun get(name: String): IFunctionExecutor {
        val executor = this.functions[name]
        if (executor != null) {
            return executor
        }
        throw Res.getRuntimeException(Res.funtionManagerException_2, name)
    }
}
