/*
 * Answers whether a metadata path exists and can list its children. With no cube workspace, an
 * empty path lists cube names and any other path is looked up as a cube. Inside a cube workspace,
 * an empty path means the cube itself. Any other path there is tried first as a measure, then as a
 * dimension. Answers go into exist and children, and each list is a set of names joined by line
 * breaks.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class MetadataNamesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getMetadataNames"

    override val description: String
        get() = Res.metadataNamesFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val path = parameters.path
        val propertyBag = PropertyBag()
        // Only the exact string true turns listing on; any other value, or no value, means
        // children is not filled.
        val isReturnChild = parameters.isChildren
        if (cubeWorkspace == null) {
            // 搜索全局范围
            if (path.isEmpty()) {
                // An empty global path names no object, so exist stays unset even when children is
                // filled with cube names.
                propertyBag.exist = false
                // 搜索所有 Cube
                if (isReturnChild) {
                    propertyBag.children = olapWorkspace.metadata.cubes.names.buildIteratorString()
                }
            } else {
                val cube = olapWorkspace.tryGet(path)
                if (cube != null) {
                    propertyBag.exist = true
                    if (isReturnChild) {
                        // A cube's children are its dimension names, a line break, then its
                        // measure names.
                        propertyBag.children = buildCubeChildren(cube.metadata)
                    }
                } else {
                    propertyBag.exist = false
                }
            }
        } else {
            // 在 CubeScope 中搜索
            if (path.isEmpty()) {
                propertyBag.exist = true
                if (isReturnChild) {
                    propertyBag.children = buildCubeChildren(cubeWorkspace.metadata)
                }
            } else {
                val metadata = cubeWorkspace.metadata
                // Measures are checked before dimensions, so a name found in both is reported as a
                // measure, and measures never return children.
                if (metadata.measures.contains(path)) {
                    propertyBag.exist = true
                } else if (metadata.dimensions.contains(path)) {
                    propertyBag.exist = true
                    // 搜索维度数据
                    if (isReturnChild) {
                        propertyBag.children = metadata.dimensions[path].members.names.buildIteratorString()
                    }
                } else {
                    propertyBag.exist = false
                }
            }
        }
        return propertyBag
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(this.name, this.description, true, true)
            .addParameter(FunctionInfo.ParameterItem("path", Res.metadataNamesFunctionExecutorParam_1))
            .addParameter(FunctionInfo.ParameterItem("children", Res.metadataNamesFunctionExecutorParam_2, FunctionInfo.TypeBool))
            .addResult(FunctionInfo.ResultItem("exist", null, FunctionInfo.TypeBool))
            .addResult(FunctionInfo.ResultItem("children", null, FunctionInfo.TypeString))

    /**
     * A missing path reads as an empty string.
     */
    private val ImmutablePropertyBag.path: String
        get() = this["path"]

    private val ImmutablePropertyBag.isChildren: Boolean
        get() = this["children"] as String? == "true"

    /**
     * Setting false removes the key rather than storing false, so a negative answer leaves exist
     * out of the result, and the getter reads that absence as false.
     */
    private var PropertyBag.exist: Boolean
        get() = this["exist"] as String? == "true"
        set(value) {
            if (value) {
                this["exist"] = "true"
            } else {
                this.remove("exist")
            }
        }

    private var PropertyBag.children: String
        get() = this["children"]
        set(value) {
            this["children"] = value
        }

    /**
     * For example, dimensions A and B with measure M give A, B and M on three lines; a cube with
     * no dimensions yields a leading empty line before its measures.
     */
    private fun buildCubeChildren(cube: Cube): String {
        val sb = StringBuilder()
        sb.append(cube.dimensions.names.buildIteratorString()).appendln()
        sb.append(cube.measures.names.buildIteratorString())
        return sb.toString()
    }

    /**
     * Each buildIteratorString call builds into its own local buffer, so calls on this instance
     * do not share state.
     */
    private fun Iterator<String>.buildIteratorString(): String {
        val sb = StringBuilder()
        while (hasNext()) sb.append(next()).appendln()
        // trimEnd drops the last line break, so names a and b give two lines with nothing
        // trailing; it also strips any trailing whitespace of the final name.
        return sb.toString().trimEnd()
    }
}
