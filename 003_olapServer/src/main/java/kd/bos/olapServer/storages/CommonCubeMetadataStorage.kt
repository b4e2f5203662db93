/*
 * Attaches validation and mutation handlers to cube metadata change events. `bind` sends each
 * event, by its type, to a private binder. That binder registers closures on the event's `before`,
 * `core` or `after` phases: `before` closures validate names, uniqueness and factor references,
 * `core` closures apply member changes and dimension removal, and `after` closures rewrite stored
 * measure metadata. Most handlers change builders carried by the event in place. Dimension removal
 * without a rebuild, and measure changes, instead open a writer context on the cube workspace's
 * metadata storage, save it, and then call `updateMetadata` with `CommandTypes.alter`.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.metadata.AggFactorMetadataCommand
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.DimensionMetadataCommand
import kd.bos.olapServer.metadata.DropDimensionCubeWorkspaceRebuilder
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.MeasureBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.AlterMemberEvent
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.metadata.events.RepairPartitionEvent
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

object CommonCubeMetadataStorage {

    fun bind(event:MetadataEvent) {
        // The `when` has no `else` branch, so any other `MetadataEvent` subtype gets no handler
        // registered and passes through unchanged.
        when(event){
            is CreateDimensionEvent->bindCreateDimension(event)
            is CreateMemberEvent->bindCreateMember(event)
            is AlterMemberEvent->bindAlterMember(event)
            is DropMemberEvent->bindDropMember(event)
            is DropDimensionEvent->bindDropDimension(event)
            is RepairPartitionEvent -> bindRepairPartition(event)
            is AlterMeasureEvent -> bindAlterMeasure(event)
        }
    }

    private fun bindCreateDimension(event: CreateDimensionEvent){
        //验证维度名称
        event.before {
            val dimName = event.dimBuilder.name
            StringValidator.validate(dimName)
        }
    }

    private fun bindCreateMember(event: CreateMemberEvent){
        // The order of steps matters. Each new member is validated and appended before any factor
        // is resolved, so a factor may refer to a member created later in the same batch. A member
        // that fails validation leaves the members before it already added to `dimBuilder`.
        event.before{
            val dimBuilder = event.dimBuilder
            val newMemberBuilder = event.memberBuilders
            // Keys are upper-cased so every lookup is case-insensitive: a member "Sales" is stored
            // under "SALES".
            val existMemberMap = HashMap<String,MemberBuilder>()
            for (member in dimBuilder.members) {
                val name = member.name
                //成员名称统一转为大写
                existMemberMap[name.toUpperCase()] = member
            }
            for (newMember  in newMemberBuilder) {
                // `validateMember` also puts `newMember` into `existMemberMap`. A second new
                // member whose name differs only in case, such as "a" then "A", is therefore
                // rejected as a duplicate.
                validateMember(newMember,dimBuilder,existMemberMap)
                dimBuilder.members.add(newMember)
            }

            //成员添加完成检查工厂成员依赖
            for (newMember  in newMemberBuilder) {
                val expression = newMember.calcExpression
                if (expression is AggLambdaBuilder) {
                    //遍历引用因子
                    for (factor in expression.factors) {
                        //判断聚合方式是否支持动态计算(仅支持相加相减)
                        if (newMember.storageType == MemberStorageTypes.DynamicCalc &&
                            factor.aggOperator != AggOperators.PLUS &&
                            factor.aggOperator != AggOperators.SUBTRACT) {
                            throw Res.getRuntimeException(Res.MemberMetadataCommandException_7,newMember.name,factor)
                        }

                        //因子引用的成员不存在则需要报错
                        //因子名称替换
                        val name = factor.name
                        // Example: a factor written "sales" finds the key "SALES", and its name is
                        // then rewritten to the member's stored spelling, "Sales".
                        val memberBuilder = existMemberMap[name.toUpperCase()]
                        if (memberBuilder == null){//如果引用的成员不存在
                            throw Res.getRuntimeException(Res.AggFactorMetadataCommandException_9,factor.name,dimBuilder.name)
                        } else {
                            //按成员实际名称修正因子名称的大小写
                            factor.name = memberBuilder.name
                        }
                    }
                }
            }

            // This runs only after every factor name in the batch has been corrected, so the check
            // sees stored member names.
            for (item in newMemberBuilder) {
                val expression = item.calcExpression
                //非聚合表达式的成员跳过
                if (expression is AggLambdaBuilder) {
                    //成员引用因子检查
                    AggFactorMetadataCommand.checkMutualRefer(dimBuilder,item.name)
                }
            }

            // `require` throws `IllegalArgumentException` for a negative row count. Because it
            // runs last, the dimension builder has already been extended when it fails.
            require(event.rowCount >= 0)
        }
    }

    /**
     * Rejects a name that is already present in `existMembers` in any case, or that equals "null"
     * ignoring case. It then checks one member's own factors for duplicates: factors with an id
     * are compared by exact id, and factors without an id by upper-cased name. For example, two
     * id-less factors named "x" and "X" raise `NotSupportedException` 5.
     */
    internal fun validateMember(memberBuilder: MemberBuilder,dimBuilder: DimensionBuilder,existMembers:HashMap<String,MemberBuilder>){
        val memberName = memberBuilder.name
        StringValidator.validateMember(memberName)
        // `put` returns the previous entry, so a non-null result means the upper-cased name was
        // already taken. The map is updated even when the member is then rejected.
        if (existMembers.put(memberName.toUpperCase(),memberBuilder) != null || "null".equals(memberName,true)){
            throw Res.getRuntimeException(Res.MemberMetadataCommandException_2,dimBuilder.name,memberName)
        } else {
            //判断引用因子ID不相等
            val exp = memberBuilder.calcExpression
            val factorIdSet = HashSet<String>()
            val factorNameSet = HashSet<String>()
            if (exp is AggLambdaBuilder){
                for (factor in  exp.factors) {
                    val key = factor.id
                    // Factors with and without an id go into separate sets, so an id-bearing
                    // factor never collides with an id-less one of the same name.
                    if (key != null){
                        if (!factorIdSet.add(key)){
                            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5,factor,memberBuilder.name)
                        }
                    } else {
                        if (!factorNameSet.add(factor.name.toUpperCase())){
                            throw Res.getNotSupportedException(Res.AggFactorMetadataCommandException_5,factor,memberBuilder.name)
                        }
                    }
                }
            }
        }
    }

    private fun bindAlterMember(event: AlterMemberEvent){
        event.before {
            // Each entry is destructured into the member builder being altered, its map of new
            // property values and its optional repair factors.
            for ((oldMemberBuilder, newProperties, repairFactors) in event.alterMembers) {
                if (newProperties.contains("newName")){
                    val newName  = newProperties["newName"]
                    val oldName = oldMemberBuilder.name
                    StringValidator.validateMember(newName)
                    val members = event.dimBuilder.members
                    // A rename that only changes the case of the member's own name passes: "Sales"
                    // to "SALES" gives equal upper-case forms.
                    if (members.contains(newName) && oldName.toUpperCase()!= newName.toUpperCase() ){
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_4,oldName,newName)
                    }
                    // This compares with `==`, so only an exact match of `Member.Null` is refused
                    // here.
                    if (newName == Member.Null){
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_5)
                    }
                }
                if (newProperties.contains("storageType")){
                    val newType =
                        MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                    //成员存储类型改成动态计算判断
                    if (newType == MemberStorageTypes.DynamicCalc && repairFactors == null){
                        val expression = oldMemberBuilder.calcExpression
                        if (expression is AggLambdaBuilder){
                            for (factor in expression.factors) {
                                if (!factor.aggOperator.isDynamicCalcSupportedType){
                                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_7,oldMemberBuilder.name,factor)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Properties are applied one by one. An unknown property name throws exception 6 after
        // earlier properties, and earlier entries, have already been changed.
        event.core{
            var hasRepairFactors = false
            for ((oldMemberBuilder, newProperties, repairFactors) in event.alterMembers) {
                for ((propertyName, propertyValue) in newProperties) {
                    when(propertyName) {
                        "storageType"->{
                            val newType =
                                MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                            if (oldMemberBuilder.storageType != newType) {
                                oldMemberBuilder.storageType = newType
                            }
                        }
                        "aggShieldRule"->{
                            // "All", in any case, clears the rule to null. Any other value is
                            // stored as given.
                            if (AggShieldRule.All.name.equals(propertyValue,true)){
                                oldMemberBuilder.aggShieldRule=null
                            } else {
                                oldMemberBuilder.aggShieldRule=propertyValue
                            }
                        }
                        "newName"->{
                            val newName  = newProperties["newName"]
                            val oldName = oldMemberBuilder.name
                            // The dimension's default member follows the rename, so it keeps
                            // pointing at the same member.
                            if (event.dimBuilder.defaultMemberName == oldName) {
                                event.dimBuilder.defaultMemberName = newName
                            }
                            oldMemberBuilder.name = newName
                            // Factor references are updated across every member of the dimension
                            // by exact, case-sensitive name match. For example, a factor "Sales"
                            // becomes "Revenue" when "Sales" is renamed to "Revenue".
                            for (member in event.dimBuilder.members) {
                                val expression = member.calcExpression
                                if (expression is AggLambdaBuilder){
                                    for (factor in expression.factors) {
                                        if (factor.name == oldName){
                                            factor.name = newName}
                                    }
                                }
                            }
                        }
                        else -> {
                            throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6,propertyName)
                        }
                    }
                }
                if (repairFactors != null){
                    hasRepairFactors = true
                    // A fresh `AggLambdaBuilder` is handed over together with the dimension, the
                    // member and its repair factors.
                    val aggBuilder = AggLambdaBuilder()
                    AggFactorMetadataCommand.createOrRepairExpression(aggBuilder,event.dimBuilder,oldMemberBuilder,repairFactors)
                }
            }

            // Once any entry has repaired its factors, every altered member is re-checked, not
            // only the repaired ones, after all renames are done.
            if (hasRepairFactors) {
                for (args in event.alterMembers) {
                    //再次检查
                    AggFactorMetadataCommand.checkMutualReferAndFixFactorName(event.dimBuilder,args.first)
                }
            }
        }
    }

    private fun bindDropMember(event: DropMemberEvent){

    }

    private fun bindDropDimension(event: DropDimensionEvent){
        event.core{
            val olapWorkspace = event.olapWorkspace
            val dimName = event.dimension.name
            // A rebuild is needed only when the cube holds data and the dimension is either a
            // partition dimension or has more than its default member. For example, a non-empty
            // cube dropping a non-partition dimension that has only its default member just edits
            // the metadata.
            if (!event.isEmptyData
                && (event.isPartitionDimension || !event.onlyDefaultMember)) {
                //带数据维度删除需要重建
                event.isRebuild = true
                // `use` closes the rebuilder even if `rebuild` throws.
                DropDimensionCubeWorkspaceRebuilder(olapWorkspace,event.cubeWorkspace,event.dimension,event.isPartitionDimension).use { rebuilder->
                    rebuilder.rebuild()
                }
            } else {
                val cubeName = event.cubeWorkspace.metadata.name
                // The writer context is closed by `use` after `save`, and only after that is the
                // workspace told about the change.
                event.cubeWorkspace.metadataStorage.createWriterContext().use {
                    val cubeBuilder = it.cubeBuilder
                    cubeBuilder.dimensions.remove(dimName)
                    if (event.isPartitionDimension){
                        val builder =
                            cubeBuilder.partition as? DimensionPartitionBuilder ?: throw NotSupportedException()
                        val dims = builder.dimensions
                        val newDimensions =
                            dims.filter { n -> n != dimName }.toTypedArray()
                        // Example: with partition dimensions ["Year","Org"], dropping "Org" leaves
                        // ["Year"]. Dropping the last remaining one sets the partition to null.
                        if (newDimensions.isEmpty()) {
                            cubeBuilder.partition = null
                        } else {
                            builder.dimensions = newDimensions
                        }
                    }
                    //方案细粒度控制字段移除维度信息
                    DimensionMetadataCommand.removeDimensionInAggShieldBuilder(cubeBuilder.aggShieldRules,dimName)
                    it.save()
                }
                olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
            }
        }
    }

    private fun bindRepairPartition(event: RepairPartitionEvent){
        event.before {
            // Every dimension named in the partition being repaired must pass name validation
            // before the repair proceeds.
            val repairDimPartitionBuilder = event.dimPartitionBuilder
            for (dimension in repairDimPartitionBuilder.dimensions) {
                StringValidator.validate(dimension)
            }
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // The loop runs when the handler is bound, not in a phase. It registers one `after`
        // closure for each measure changing from `decimal` to `object`, and other type changes
        // register nothing.
        val alterMeasure = event.measures
        for (measure in alterMeasure) {
            if (measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`) {
                event.after {
                    // 变更数据类型后，清除原数据类型格式化配置
                    event.cubeWorkspace.metadataStorage.createWriterContext().use {
                        val cubeBuilder: CubeBuilder = it.cubeBuilder
                        // The measure is looked up by name in the builder loaded from storage, not
                        // taken from the event's measure object. Its format is cleared to an empty
                        // string.
                        val measureBuilder: MeasureBuilder = cubeBuilder.measures[measure.name]
                        measureBuilder.dataType = event.newDataType
                        measureBuilder.dataFormat = ""
                        it.save()
                    }
                    event.olapWorkspace.updateMetadata(CommandTypes.alter, event.cubeName)
                }
            }
        }
    }
}
