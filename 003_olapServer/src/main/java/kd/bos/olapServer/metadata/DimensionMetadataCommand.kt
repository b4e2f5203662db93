/*
 * Applies create, alter and drop commands for cube dimensions. execute checks that the command
 * targets a dimension, resolves the owning cube's name and dispatches on the action. Create and
 * alter edit a cube builder inside a writer context from the cube's metadata storage, save it, and
 * then report an alter of the cube to the OLAP workspace. Drop checks its preconditions against
 * the current metadata and passes the rest of the work to a DropDimensionEvent. Companion helpers
 * check new names and aliases against existing dimensions and measures, and remove a dropped
 * dimension from aggregation shield rules.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class DimensionMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace) {
    fun execute(): CellSet? {
        require(this.metadataCmdInfo.metadataType == MetadataTypes.Dimension)
        // The first owner name is taken as the cube name; the other entries are not used here.
        val ownerNames = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, this.metadataCmdInfo.ownerUniqueName, MetadataTypes.Dimension)
        val cubeName = ownerNames[0]
        when (this.metadataCmdInfo.action) {
            CommandTypes.create -> {
                this.createDimension(cubeName)
            }
            CommandTypes.alter -> {
                this.alterDimension(cubeName)
            }
            CommandTypes.drop -> {
                this.dropDimension(cubeName)
            }
            else -> {
                // Any action other than create, alter or drop is rejected.
                throw Res.getRuntimeException(Res.commonException_7, *arrayOf<Any>(this.metadataCmdInfo.action))
            }
        }

        // Every handled action returns null, so these commands never produce a cell set.
        return null
    }

    private fun createDimension(cubeName: String) {
        val dimName = metadataCmdInfo.name
        StringValidator.validate(dimName)
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            // The name and alias checks must run before the dimension is added, because checkName
            // would otherwise find the new dimension itself and throw.
            val aliases = buildAliasesName(cubeBuilder, dimName, metadataCmdInfo.alias)
            val dimBuilder = cubeBuilder.dimensions.add(dimName)
            dimBuilder.aliases = aliases
            // The row count is read once and used both for the default-member rules and for the
            // create event.
            val currentRowCount = cubeWorkspace.rowCount
            val defaultMemberName = metadataCmdInfo.defaultMemberName
            if (defaultMemberName.isNotEmpty()) {
                StringValidator.validateMember(defaultMemberName)
                val defMember = dimBuilder.members.add(defaultMemberName)
                // When the cube already holds rows, the default member is given Member.Null_ID
                // instead of a newly assigned id.
                if (currentRowCount > 0L) {
                    defMember.id = Member.Null_ID
                }
            } else {
                // Without a default member, rows that already exist have no value in the new
                // dimension. For example, 5 existing rows, no default member and allowNull false
                // makes creation throw.
                if (currentRowCount > 0L && !metadataCmdInfo.allowNull)
                    throw RuntimeException("Create dimension($dimName at $cubeName) error, should set AllowNull = true if not set DefaultMemberName.")
            }
            dimBuilder.allowNull = metadataCmdInfo.allowNull //true时包含空维度成员。
            dimBuilder.defaultMemberName = defaultMemberName
            dimBuilder.continuousData = metadataCmdInfo.dimensionContinuousData
            // The new dimension takes the index format of the first dimension in the collection.
            // The size check is always true here, because the new dimension was already added.
            dimBuilder.indexFormat = if (cubeBuilder.dimensions.size > 0) cubeBuilder.dimensions[0].indexFormat else ""
            dimBuilder.repairProperties()
            // The event is raised inside the writer context, before save, with the row count
            // captured earlier.
            cubeWorkspace.metadataStorage.invokeEvent(CreateDimensionEvent(dimBuilder, currentRowCount))
            writerContext.save()
        }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun alterDimension(cubeName: String) {
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val builder = writerContext.cubeBuilder
            // A command without items changes the single named dimension; otherwise each item
            // names a dimension and its own properties.
            if (metadataCmdInfo.items.isEmpty()) {
                alterDimension(metadataCmdInfo.name, metadataCmdInfo.properties, builder)
            } else {
                for (item in metadataCmdInfo.items) {
                    alterDimension(item.name, item.properties, builder)
                }
            }
            writerContext.save()
        }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun alterDimension(name: String, properties: PropertyBag, cubeBuilder: CubeBuilder) {
        // Only the "alias" key is supported. Any other key throws, possibly after earlier keys in
        // the same bag were already applied to the builder.
        for ((key, value) in properties) {
            when (key) {
                "alias" -> {
                    cubeBuilder.dimensions.get(name).let { dim ->
                        val alias = IAliasedItem.Utils.splitAliasFromCommand(name, value)
                        alias.forEach { StringValidator.validate(it) }
                        // Aliases are cleared before the conflict check and set only after every
                        // alias passes. If a check throws, the builder's dimension is left with no
                        // aliases.
                        dim.aliases = emptyList()
                        alias.forEach {
                            // 别名不能与维度或度量重名。
                            if ((cubeBuilder.dimensions.tryGet(it) ?: cubeBuilder.measures.tryGet(it)) != null)
                                throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1,it,cubeBuilder.name)
                        }
                        dim.aliases = alias
                    }
                }
                else -> {
                    throw Res.getNotSupportedException(Res.memberMetadataCommandException_6,key)
                }
            }
        }
    }

    private fun dropDimension(cubeName: String) {
        val dimensionName = metadataCmdInfo.name
        val cube = cubeWorkspace.metadata
        if (!cube.dimensions.contains(dimensionName)) {
            throw Res.getRuntimeException(Res.dimensionMetadataCommandException_2,dimensionName,cubeName)
        }
        val dimension = cube.dimensions[dimensionName]
        // Without partitioning, the count is 0 and the dimension is not treated as a partition
        // dimension.
        val (dCount, isPartitionDimension) = if (cube.enabledPartition) {
            cube.partition.partitionDimensions.count to cube.partition.partitionDimensions.contains(dimension)
        } else 0 to false
        // Refuses to drop the last dimension that is not a partition dimension. For example, with
        // 3 dimensions, 2 of them partition dimensions, dropping the third gives 3 - 2 = 1 and
        // throws. Dropping a partition dimension skips this check.
        if (!isPartitionDimension && cube.dimensions.count - dCount == 1) {
            throw Res.getRuntimeException(Res.dimensionMetadataCommandException_3,dimensionName,cubeName)
        }
        // The fourth argument marks whether the cube has no rows.
        cubeWorkspace.metadataStorage.invokeEvent(DropDimensionEvent(olapWorkspace, cubeWorkspace, dimension, cubeWorkspace.rowCount == 0L, isPartitionDimension))
    }



    companion object {
         // 移除聚合保护策略中依赖的维度，若策略按照维度失效，则在删除数据分区规则
         fun removeDimensionInAggShieldBuilder(aggShieldRules: CubeBuilder.AggShieldRuleBuilderCollection, dropDimensionName: String) {
            // Rule names are collected first and removed after the loop, so the collection is not
            // changed while it is being iterated.
            val removeRuleNames = ArrayList<String>()
            aggShieldRules.forEach {
                if (it is AggShieldRuleBlackListBuilder) {
                    val items = it.items
                    if (items.contains(dropDimensionName))
                        // Black-list rules keep every item except the dropped dimension's name.
                        it.items = items.filter { it != dropDimensionName }.toTypedArray()
                }else if(it is AggShieldRuleDataPartitionBuilder){
                    // Data partition rules are removed as a whole, but only when the dropped
                    // dimension is named "Period" or "Year".
                    if(dropDimensionName == "Period" || dropDimensionName == "Year")
                        removeRuleNames += it.name
                }
            }
            removeRuleNames.forEach { aggShieldRules.remove(it) }
        }
        /**
         * Checks the name first, then each alias split from the command, and returns those
         * aliases.
         */
        fun buildAliasesName(cubeBuilder: CubeBuilder, name: String, alias: String?): Collection<String> {
            checkName(cubeBuilder, name)
            val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, alias)
            aliases.forEach { checkName(cubeBuilder, it) }
            return aliases
        }

        private fun checkName(cubeBuilder: CubeBuilder, name: String) {
            StringValidator.validate(name)
            // Dimensions are checked before measures, so a name that clashes with both gets the
            // dimension error.
            val existsDim = cubeBuilder.dimensions.contains(name)
            if (existsDim) {
                throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1,name,cubeBuilder.name)
            }
            val existsMea = cubeBuilder.measures.contains(name)
            if (existsMea) {
                throw Res.getRuntimeException(Res.measureMetadataCommandException_1,name,cubeBuilder.name)
            }
        }
    }
}
