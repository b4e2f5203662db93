/*
 * Applies an aggregation-factor metadata command (create, alter, drop or repair) to one member of
 * a cube dimension, by editing the list of factors in that member's AggLambdaBuilder expression.
 * execute splits the owner name into cube, dimension and member, opens a writer context on the
 * cube's metadata storage, dispatches on the action, saves, and then tells the OLAP workspace the
 * cube was altered. Create and repair add items through createOrRepairExpression, which validates
 * each item with checkAggMetadataItem and rejects duplicates. They then call
 * checkMutualReferAndFixFactorName to reject reference cycles and normalise factor names. Alter
 * and drop match requested items to existing factors by id, or by name compared in upper case.
 * When the factor list ends up empty, the member's calcExpression is cleared.
 */
package kd.bos.olapServer.metadata

import java.util.Locale
import java.util.Stack

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.MetadataItem
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/// <summary>
///     聚合因子的元数据处理
/// </summary>
internal class AggFactorMetadataCommand {
    /**
     * Supplies the action, the owner unique name and the items that every handler reads.
     */
    private val metadataCmdInfo: MetadataCommandInfo
    private val olapWorkspace: OlapWorkspace
    private val cubeWorkspace: CubeWorkspace

    constructor(metadataCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace) {
        this.metadataCmdInfo = metadataCmdInfo
        this.olapWorkspace = olapWorkspace
        this.cubeWorkspace = cubeWorkspace
    }


    /**
     * Fails through require unless the command type is AggFactor. An unrecognised action changes
     * nothing but is still saved and still triggers updateMetadata. The result is always null.
     */
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.AggFactor)
        val source = cubeWorkspace.metadata
        // The returned names are read by position: cube at index 0, dimension at index 1 and
        // member at index 2.
        val ownerNames = StringValidator.validateOwnerUniqueName(source, metadataCmdInfo.ownerUniqueName, MetadataTypes.AggFactor)
        val cubeName = ownerNames[0]
        val dimensionName = ownerNames[1]
        val memberName = ownerNames[2]
        // use closes the context even when a handler throws. save is reached only when the handler
        // returns normally.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (metadataCmdInfo.action) {
                CommandTypes.create -> createAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.alter -> alterAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.drop -> dropAggFactor(cubeBuilder, dimensionName, memberName)
                CommandTypes.repair -> repairAggFactor(cubeBuilder, dimensionName, memberName)
                else -> {
                }
            }
            context.save()
        }
        // Runs after the writer context is closed, and always reports alter for the cube, whatever
        // the action was.
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        return null
    }

    private fun createAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val expression = memberBuilder.calcExpression
        // With no expression, a new empty builder is used; an existing AggLambdaBuilder is
        // extended in place. Any other expression type is rejected with Exception_1.
        val baseAggLambdaBuilder = if (expression == null) AggLambdaBuilder() else expression as? AggLambdaBuilder
            ?: throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)
        createOrRepairExpression(baseAggLambdaBuilder, dimBuilder, memberBuilder, metadataCmdInfo.items)

        // 检查因子是否互相引用，并修正因子指标名称
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }

    /**
     * Only changes the aggOperator of factors that already exist; it never adds or removes
     * factors.
     */
    private fun alterAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val expression = memberBuilder.calcExpression
        val aggLambdaBuilder = expression as? AggLambdaBuilder
            ?: throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)
        // Built once from the current factors. Ids map to their index, and upper-cased names map
        // to every index with that name, because several factors can share a name when their ids
        // differ.
        val existFactorIdMap: MutableMap<String, Int> = HashMap()
        val existFactorNameMap: MutableMap<String, MutableList<Int>> = HashMap()
        for ((index, factor) in aggLambdaBuilder.factors.withIndex()) {
            if (factor.id != null) existFactorIdMap[factor.id!!] = index
            val nameKey = factor.name.uppercase(Locale.getDefault())
            val indexList = existFactorNameMap[nameKey]
            if (indexList == null) existFactorNameMap[nameKey] = mutableListOf(index)
            else indexList.add(index)
        }
        val size = aggLambdaBuilder.factors.size
        // Marks factors already altered by this command. Example: an item with id X alters index
        // 0, then a name-only item whose name also matches index 0 finds the flag set and throws
        // Exception_7.
        val alterFlg = BooleanArray(size)
        for (item in metadataCmdInfo.items) {
            // Also validates the new operator against the member's storage type and checks that
            // the factor member exists. Only the id and aggOperator of the result are used here.
            val metadataItem = checkAggMetadataItem(dimBuilder, memberBuilder, item)
            val factorId = metadataItem.id
            // An id must belong to an existing factor (otherwise Exception_6), and the item's name
            // must equal that factor's name ignoring case (otherwise Exception_8).
            if (factorId != null) {
                val index = existFactorIdMap[factorId]
                if (index != null) {
                    if (alterFlg[index]) throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_7, metadataCmdInfo, item)
                    if (!aggLambdaBuilder.factors[index].name.equals(item.name, ignoreCase = true))
                        throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_8, metadataItem.id, aggLambdaBuilder.factors[index].name)
                    aggLambdaBuilder.factors[index].aggOperator = metadataItem.aggOperator
                    alterFlg[index] = true
                } else throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
            } else {
                // A name-only item alters every factor with that name. For example, factors named
                // "A" at indexes 1 and 3 both receive the new operator.
                val nameKey = item.name.uppercase(Locale.getDefault())
                val indexList = existFactorNameMap[nameKey]
                if (indexList != null) {
                    for (index in indexList) {
                        if (alterFlg[index]) throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_7, metadataCmdInfo, item)
                        aggLambdaBuilder.factors[index].aggOperator = metadataItem.aggOperator
                        alterFlg[index] = true
                    }
                } else throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
            }
        }
    }

    /// <summary>
    ///     删除聚合因子指标，支持使用指标id和指标名称删除
    /// </summary>
    private fun dropAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        val expression = memberBuilder.calcExpression

        // Dropping requires an existing AggLambdaBuilder; a missing expression also fails here.
        if (expression !is AggLambdaBuilder) throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_1)

        val existFactorIdMap: MutableMap<String, Int> = HashMap()
        val existFactorNameSet: MutableSet<String?> = HashSet()
        for ((index, factor) in expression.factors.withIndex()) {
            if (factor.id != null) existFactorIdMap[factor.id!!] = index
            val s = factor.name.uppercase(Locale.getDefault())
            existFactorNameSet.add(s)
        }

        val dropFactorIdSet: MutableSet<String?> = HashSet()
        val dropFactorNameSet: MutableSet<String?> = HashSet()
        for (item in metadataCmdInfo.items) {
            // Only the item type is checked; the item's aggOperator is not validated for drop.
            if (item !is AggFactorMetadataItem) throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_2, item.javaClass)

            val factorId = item.id
            if (factorId != null) {
                val index = existFactorIdMap[factorId]
                if (index != null) {
                    if (!expression.factors[index].name.equals(item.name, ignoreCase = true))
                        throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_8, item.id, expression.factors[index].name)
                    dropFactorIdSet.add(factorId)
                } else throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
            } else {
                // 指标名称统一按大写比较
                if (!dimBuilder.members.contains(item.name)) throw Res.getRuntimeException(Res.ExpressionParserException_2, dimensionName, item.name)
                // A name-only drop needs both a dimension member with that name and a current
                // factor with that upper-cased name.
                if (!existFactorNameSet.contains(item.name.uppercase(Locale.getDefault())))
                    throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_6, item)
                dropFactorNameSet.add(item.name.uppercase(Locale.getDefault()))
            }
        }

        // Removal happens only after every item has passed its checks. A factor is removed if its
        // upper-cased name is in the name set or its id is in the id set. A name-only drop of "A"
        // therefore also removes a factor named "a" that carries an id.
        expression.factors.removeIf { builder: AggFactorMetadataItemBuilder ->
            val removeId = builder.id
            val s = builder.name.uppercase(Locale.getDefault())
            var result = dropFactorNameSet.contains(s)
            if (removeId != null) result = result || dropFactorIdSet.contains(removeId)
            result
        }

        // With no factors left, the expression is cleared rather than stored empty.
        if (expression.factors.count() == 0) memberBuilder.calcExpression = null
    }

    /**
     * Starts from a new empty builder, so all existing factors are discarded and replaced by
     * exactly the command's items.
     */
    private fun repairAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        createOrRepairExpression(AggLambdaBuilder(), dimBuilder, memberBuilder, metadataCmdInfo.items)

        // 检查因子是否互相引用，并修正因子指标名称
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }

    internal companion object {
        /// <summary>
        ///     检查因子之间是否会互相引用，如果互相引用，将抛出异常。
        ///     重要： 调用本方法前，需要先执行 dimBuilder.Members.BuildNameIndexes() 方法，用于重建指标的名称索引。
        /// </summary>
        fun checkMutualRefer(dimensionBuilder: DimensionBuilder, left: String) {
            // Starts a depth-first walk at the member named left, with an empty path and stack.
            // The member index must already be rebuilt.
            checkMutualRefer(HashSet(), Stack(), dimensionBuilder, dimensionBuilder.members[left], left)
        }

        /// <summary>
        ///     递归的检查根因子的子因子是否会出现循环引用
        /// </summary>
        private fun checkMutualRefer(names: HashSet<String?>, stack: Stack<MemberBuilder?>, dimensionBuilder: DimensionBuilder, member: MemberBuilder?, left: String) {
            // 保存每个成员的依赖路径
            stack.push(member)
            // names holds the upper-cased members on the current path, and stack holds the same
            // path in order for the error message.
            val memberName = member!!.name.uppercase(Locale.getDefault())
            // 路径上出现重复成员或成员过多时视为循环引用
            if (names.add(memberName) && names.size <= 4096) {
                val exp = member.calcExpression
                if (exp is AggLambdaBuilder) {
                    for (child in exp.factors) {
                        checkMutualRefer(names, stack, dimensionBuilder, dimensionBuilder.members[child.name], left)
                    }
                }
                // Backtracking removes the member once its subtree has been checked. A child
                // shared by two siblings (a diamond) is then not mistaken for a cycle.
                names.remove(memberName)
                stack.pop()
            } else throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_4, dimensionBuilder.name, stack.joinToString(">") { it!!.name }, left)
        }

        /// <summary>
        ///     检查因子是否互相引用，并修正因子指标名称
        /// </summary>
        fun checkMutualReferAndFixFactorName(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder) {
            // A member without an expression needs neither the check nor the name fix.
            val exp = memberBuilder.calcExpression
            if (exp != null) {
                // 检查因子之前是否会互相引用，如果互相引用，将抛出异常。
                // 重要： 调用本方法前，需要先执行 dimBuilder.Members.BuildNameIndexes() 方法，用于重建指标索引。
                dimBuilder.members.buildNameIndexes()
                checkMutualRefer(dimBuilder, memberBuilder.name)

                if (exp is AggLambdaBuilder) {
                    // 修正因子指标名称
                    for (factor in exp.factors) factor.name = dimBuilder.members[factor.name].name
                }
            }
        }

        /// <summary>
        ///     检查表达式中的指标类型
        /// </summary>
        fun checkAggMetadataItem(dimensionBuilder: DimensionBuilder, memberBuilder: MemberBuilder, metadataItem: MetadataItem): AggFactorMetadataItemBuilder {
            // 仅允许添加 AggFactorMetadataItem行
            if (metadataItem !is AggFactorMetadataItem) throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_2, metadataItem.javaClass)

            // 非存储成员仅允许使用支持动态计算的聚合方式
            if (memberBuilder.storageType != MemberStorageTypes.Stored && !metadataItem.aggOperator.isDynamicCalcSupportedType)
                throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_3, metadataItem.aggOperator)
            // 因子必须是维度中已存在的成员
            if (!dimensionBuilder.members.contains(metadataItem.name)) throw Res.getRuntimeException(Res.ExpressionParserException_2, dimensionBuilder.name, metadataItem.name)
            // A fresh builder copies the id, name and operator; the incoming item itself is never
            // stored.
            val builder = AggFactorMetadataItemBuilder()
            builder.id = metadataItem.id
            builder.name = metadataItem.name
            builder.aggOperator = metadataItem.aggOperator
            return builder
        }

        /// <summary>
        ///     创建或对表达示进行修复
        /// </summary>
        fun createOrRepairExpression(baseAggLambdaBuilder: AggLambdaBuilder, dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, newAggFactorItems: List<MetadataItem>) {
            // Seeded from the base factors. For repair these sets start empty, so only duplicates
            // within the items themselves are caught.
            val factorIdSet: MutableSet<String?> = HashSet()
            val factorNameSet: MutableSet<String?> = HashSet()
            for (factor in baseAggLambdaBuilder.factors) {
                if (factor.id != null) factorIdSet.add(factor.id)
                val s = factor.name.uppercase(Locale.getDefault())
                factorNameSet.add(s)
            }
            for (item in newAggFactorItems) {
                val metadataItem: AggFactorMetadataItemBuilder = checkAggMetadataItem(dimBuilder, memberBuilder, item)
                // Items with an id are checked only against ids, and name-only items only against
                // names. Two items "A" with ids 1 and 2 are both accepted, and so is a name-only
                // "A" that follows them, because names of id-bearing items are never added to the
                // set.
                if (metadataItem.id != null) {
                    if (!factorIdSet.add(metadataItem.id)) throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, item, memberBuilder.name)
                } else {
                    val s = item.name.uppercase(Locale.getDefault())
                    if (!factorNameSet.add(s)) throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5, item, memberBuilder.name)
                }
                // Accepted items are appended in the order they arrive.
                baseAggLambdaBuilder.factors.add(metadataItem)
            }
            // An empty result clears calcExpression; otherwise the builder becomes the member's
            // expression.
            if (baseAggLambdaBuilder.factors.count() == 0) {
                memberBuilder.calcExpression = null
            } else memberBuilder.calcExpression = baseAggLambdaBuilder
        }
    }
}
