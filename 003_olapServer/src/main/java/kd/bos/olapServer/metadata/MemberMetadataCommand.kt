/*
 * Runs member create, alter and drop commands for one dimension of a cube. Create and alter edit a
 * metadata builder inside a writer context, then raise an event and save. execute checks the
 * command type and owner name, dispatches on the action, and refreshes workspace metadata after
 * create and alter. Drop first raises a DropMemberEvent to learn whether stored data still
 * references the members. It then either edits the metadata directly or rebuilds the cube
 * workspace, and may refuse when non-null data remains.
 */
package kd.bos.olapServer.metadata

import java.nio.file.Paths
import java.util.BitSet

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.dataSources.MemberMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.AlterMemberEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class MemberMetadataCommand (
        private val metadataCmdInfo: MetadataCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace
) {

    companion object {
        /**
         * Removes, from each member's aggregation lambda, every factor whose name is in
         * dropMember, so no calculation keeps naming a dropped member. Members whose
         * calcExpression is not an AggLambdaBuilder are left as they are.
         */
        fun deleteFactorInExp(dimBuilder: DimensionBuilder, dropMember: HashSet<String>) {
            dimBuilder.members.forEach {
                val exp = it.calcExpression
                if (exp is AggLambdaBuilder) {
                    exp.factors.removeIf { factor -> dropMember.contains(factor.name) }
                }
            }
        }

        /**
         * Property key for renaming a member; checkProperties accepts it only in the single-name
         * form of alter.
         */
        const val AlterNewName = "newName"
        /**
         * Property key whose value must name a rule in the cube's aggRules.
         */
        const val AggShieldRuleKey = "aggShieldRule"
    }

    fun execute(): CellSet? {
        // require throws IllegalArgumentException when the command is not for members.
        require(metadataCmdInfo.metadataType == MetadataTypes.Member)
        // The owner name is checked against the cube metadata and split into the cube name and the
        // name of the dimension that owns the members.
        val (cubeName, dimName) = StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Member)

        when (metadataCmdInfo.action) {
            CommandTypes.create -> createMember(dimName)
            CommandTypes.alter -> alterMember(dimName)
            CommandTypes.drop -> dropMember(dimName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }

        // Drop calls updateMetadata itself at the points where it changes metadata, so it is
        // skipped here.
        if (metadataCmdInfo.action != CommandTypes.drop) {
            olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        }

        // Member commands produce no cell set.
        return null
    }

    private fun createMember(dimName: String) {
        val cubeWorkspace = cubeWorkspace

        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            val dimBuilder = cubeBuilder.dimensions[dimName]
            val members = ArrayList<MemberBuilder>()
            // The row count is read before any change and handed to CreateMemberEvent.
            val rowCount = cubeWorkspace.rowCount

            // With no items, the command's own name and properties describe a single member.
            // Otherwise each item describes one member.
            if (metadataCmdInfo.items.isEmpty()) {
                // The cast throws ClassCastException if the properties are not an
                // ImmutablePropertyBag.
                val memberBuilder = createMemberBuilder(
                    metadataCmdInfo.name,
                    metadataCmdInfo.properties as ImmutablePropertyBag)
                setAggShieldRule(memberBuilder, cubeWorkspace.metadata, metadataCmdInfo.properties)
                members.add(memberBuilder)
            } else {
                metadataCmdInfo.items.forEach {
                    if (it is MemberMetadataItem) {
                        val memberBuilder = createMemberBuilder(
                            it.name, it.properties as ImmutablePropertyBag)
                        // Factors are wrapped in one AggLambdaBuilder; an item with no factors
                        // leaves calcExpression unset.
                        if (it.factors.isNotEmpty()) {
                            val exp = AggLambdaBuilder()
                            it.factors.forEach { factor ->
                                exp.factors.add(
                                    AggFactorMetadataItemBuilder.from(
                                        factor))
                            }
                            memberBuilder.calcExpression = exp
                        }
                        setAggShieldRule(memberBuilder, cubeWorkspace.metadata, it.properties)
                        members.add(memberBuilder)
                    } else {
                        // Any item that is not a MemberMetadataItem aborts the command before the
                        // event is raised or save is called.
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1,
                            it.javaClass)
                    }
                }
            }

            // The event is raised on the builders first, and the writer context is saved only
            // afterwards.
            cubeWorkspace.metadataStorage.invokeEvent(
                CreateMemberEvent(dimBuilder, members.toTypedArray(), rowCount))
            it.save()
        }
    }

    private fun createMemberBuilder(name: String, properties: ImmutablePropertyBag): MemberBuilder {
        return MemberBuilder(name).apply {
            // The storage type comes from the code in the storageType property.
            storageType = MemberStorageTypes.codeToStorageType(
                properties["storageType"])
        }
    }

    private fun setAggShieldRule(memberBuilder: MemberBuilder, cube: Cube, properties: PropertyBag) {
        val aggShieldRuleName = properties[AggShieldRuleKey]
        // An empty rule name means no rule is applied. An unknown name throws. The All rule is
        // never stored, so the member keeps its default.
        if (aggShieldRuleName.isNotEmpty()) {
            val aggShieldRule = cube.aggRules.tryGet(aggShieldRuleName)
                ?: throw Res.getRuntimeException(Res.MemberMetadataCommandException_8,
                    aggShieldRuleName)

            if (aggShieldRule != AggShieldRule.All) {
                memberBuilder.aggShieldRule = aggShieldRule.name
            }
        }
    }

    private fun alterMember(dimName: String) {
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            val dimBuilder = cubeBuilder.dimensions[dimName]
            val cubeWorkspace = cubeWorkspace
            // Each entry holds a member builder, only its changed properties, and its
            // factorsResult. The factorsResult is always null in the single-name form.
            val members = ArrayList<Triple<MemberBuilder, ImmutablePropertyBag, List<AggFactorMetadataItem>?>>()

            if (metadataCmdInfo.items.isEmpty()) {
                // The single-name form passes true, so a rename through newName is allowed only
                // here.
                val memberBuilder = dimBuilder.members[metadataCmdInfo.name]
                val properties = checkProperties(
                    metadataCmdInfo.properties,
                    memberBuilder,
                    cubeWorkspace,
                    true)
                // A member whose properties all match its current values is not altered at all.
                if (properties.isNotEmpty()) {
                    members.add(Triple(memberBuilder, ImmutablePropertyBag(properties), null))
                }
            } else {
                val memberBuilders = dimBuilder.members
                // Name indexes are built once before the repeated lookups by name below.
                memberBuilders.buildNameIndexes()

                metadataCmdInfo.items.forEach {
                    if (it is MemberMetadataItem) {
                        val memberBuilder = memberBuilders[it.name]
                        val properties = checkProperties(it.properties,
                            memberBuilder,
                            cubeWorkspace,
                            false)
                        // A member with no changed properties is still altered when its item
                        // carries a factorsResult.
                        if (properties.isNotEmpty() || it.factorsResult != null) {
                            members.add(Triple(memberBuilder,
                                ImmutablePropertyBag(properties),
                                it.factorsResult))
                        }
                    } else {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1,
                            it.javaClass)
                    }
                }
            }

            // When nothing changed, no event is raised and nothing is saved.
            if (members.size > 0) {
                cubeWorkspace.metadataStorage.invokeEvent(AlterMemberEvent(dimBuilder, members))
                it.save()
            }
        }
    }

    /**
     * Returns only the properties whose values differ from the member's current state. Example:
     * storageType with a code decoding to the member's current type is dropped from the result. An
     * aggShieldRule must exist in aggRules even if it equals the current rule. Any other key
     * throws NotSupported.
     */
    private fun checkProperties(properties: PropertyBag, oldMemberBuilder: MemberBuilder,
                                cubeWorkspace: CubeWorkspace,
                                isSupportAlterName: Boolean): HashMap<String, String> {
        val newProperties = HashMap<String, String>()
        properties.forEach { (newPropertyName, newPropertyValue) ->
            when (newPropertyName) {
                "storageType" -> {
                    val newStorageType = MemberStorageTypes.codeToStorageType(newPropertyValue)
                    if (oldMemberBuilder.storageType != newStorageType) {
                        newProperties.put(newPropertyName, newPropertyValue)
                    }
                }
                AggShieldRuleKey -> {
                    if (cubeWorkspace.metadata.aggRules.contains(newPropertyValue)) {
                        if (newPropertyValue != oldMemberBuilder.aggShieldRule) {
                            newProperties.put(newPropertyName, newPropertyValue)
                        }
                    } else {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_8,
                            newPropertyValue)
                    }
                }
                AlterNewName -> {
                    if (isSupportAlterName) {
                        if (newPropertyValue != oldMemberBuilder.name) {
                            newProperties.put(newPropertyName, newPropertyValue)
                        }
                    } else {
                        throw Res.getNotSupportedException(
                            Res.MemberMetadataCommandException_9)
                    }
                }
                else -> {
                    throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6,
                        newPropertyName)
                }
            }
        }
        return newProperties
    }

    private fun dropMember(dimName: String) {
        val cube = cubeWorkspace.metadata
        val cubeName = cube.name
        val dim = cube.dimensions[dimName]
        // The bits are indexed by member position and mark members already chosen. Example: items
        // a, b, a yield members a and b only.
        val dropMember = BitSet(dim.members.count)
        val dropMembers =
            if (metadataCmdInfo.items.isEmpty()) {
                // The single-name form drops exactly one member.
                arrayOf(dim.members[metadataCmdInfo.name])
            } else {
                metadataCmdInfo.items.mapNotNull {
                    if (it is MemberMetadataItem) {
                        val member = dim.members[it.name]
                        // members named more than once are dropped only once
                        if (!dropMember[member.position]) {
                            dropMember[member.position] = true
                            return@mapNotNull member
                        }
                        return@mapNotNull null
                    } else {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1,
                            it.javaClass)
                    }
                }.toTypedArray()
            }

        // Path of the cube's directory under the workspace root.
        val cubeDirPath = Paths.get(
            olapWorkspace.rootPath, cubeName).toString()

        // Members of a partition dimension take a separate path, flagged by true in the event.
        // That path may return directories to delete.
        if (cube.enabledPartition
            && cube.partition.partitionDimensions.contains(dim)) {
            // The last argument is true when either allow flag is set.
            val event = DropMemberEvent(
                cubeDirPath, dim, true, dropMembers,
                metadataCmdInfo.allowDropMemberWhenRowReferenced
                        || metadataCmdInfo.allowDropMemberWithNullData)
            cubeWorkspace.metadataStorage.invokeEvent(event)

            // hasReference is set while the event is handled. checkMemberReference throws if
            // dropping is not permitted.
            if (event.hasReference) {
                checkMemberReference(dim, dropMembers)
            }

            // Metadata is removed and refreshed before the directories are deleted. require then
            // fails on the first directory that could not be fully removed.
            dropMemberFromMetadata(dimName, dropMembers)
            olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)

            event.deleteDirs?.forEach { dir ->
                val deleteRecursively = dir.deleteRecursively()
                require(deleteRecursively)
            }
        } else {
            val event = DropMemberEvent(
                cubeDirPath, dim, false, dropMembers,
                metadataCmdInfo.allowDropMemberWhenRowReferenced
                    || metadataCmdInfo.allowDropMemberWithNullData)
            cubeWorkspace.metadataStorage.invokeEvent(event)

            // In a non-partition dimension, referenced rows mean the cube workspace is rebuilt
            // without the dropped members, addressed by name. The metadata is not edited directly
            // here.
            if (event.hasReference) {
                checkMemberReference(dim, dropMembers)
                val dropMemberNames = dropMembers.map { it.name }.toHashSet()
                DropMemberCubeWorkspaceRebuilder(
                    olapWorkspace, cubeWorkspace, dim, dropMemberNames).use {
                    it.rebuild()
                }
            } else {
                // Without references, only the metadata changes.
                dropMemberFromMetadata(dimName, dropMembers)
                olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
            }
        }
    }

    private fun checkMemberReference(dim: Dimension, dropMembers: Array<Member>) {
        // Reaching here with both flags false is treated as a broken precondition.
        require(metadataCmdInfo.allowDropMemberWhenRowReferenced
            || metadataCmdInfo.allowDropMemberWithNullData)

        // Only when null data is allowed but referenced rows are not does the code scan for
        // non-null values. Example: a false row flag and a true null-data flag trigger the scan,
        // and any hit throws.
        if (!metadataCmdInfo.allowDropMemberWhenRowReferenced
            && metadataCmdInfo.allowDropMemberWithNullData) {
            val tenNotNullData = getTenOfNotNullDataOfDropMembers(cubeWorkspace, dim, dropMembers)
            if (tenNotNullData.isNotEmpty()) {
                throw Res.getRuntimeException(
                    Res.MemberMetadataCommandException_10,
                    dim.name,
                    dropMembers.joinToString { it.name },
                    tenNotNullData)
            }
        }
    }

    /**
     * Returns up to ten dropped-member rows with at least one non-null measure, as sorted text
     * under a header, or an empty string when there are none.
     */
    private fun getTenOfNotNullDataOfDropMembers(
        cubeWorkspace: CubeWorkspace, dim: Dimension, dropMembers: Array<Member>): String {
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val measures = cube.measures
        val builder = QueryBuilder(cubeWorkspace.metadata)
        // The query filters the dimension to the dropped members and selects every dimension and
        // measure.
        builder.addFilter(dim, dropMembers)
        dimensions.forEach { builder.addSelectField(it.name) }
        measures.forEach { builder.addSelectField(it.name) }

        val query = builder.query
        val textList = ArrayList<String>()

        cubeWorkspace.createQuerySession(query, false).use { querySession ->
            querySession.createReader().use { reader ->
                val selectFields = reader.selectFields
                // Fields are looked up by name, so their order follows the cube's dimensions and
                // measures.
                val dimensionFields = Array<IDimensionSelectField>(dimensions.count) {
                    selectFields[dimensions[it].name] as IDimensionSelectField
                }
                val measureFields = Array<IMeasureSelectField>(measures.count) {
                    selectFields[measures[it].name] as IMeasureSelectField
                }
                var count = 0

                // A row counts once as soon as any measure is non-null, and reading stops after
                // ten counted rows.
                while (count < 10 && reader.next()) {
                    for (measureField in measureFields) {
                        if (measureField.current != null) {
                            // Each row becomes "\n[m1,m2,...]", using the member name of each
                            // dimension.
                            textList.add(dimensionFields.joinToString(
                                ",", "\n[", "]") { it.dimension.members[it.current].name })
                            ++count
                            break
                        }
                    }
                }
            }
        }

        if (textList.isNotEmpty()) {
            // The header lists the dimension names in the same bracketed form, and the rows are
            // sorted before they are joined.
            val header = dimensions.joinToString(",", "\n[", "]") { it.name }
            textList.sort()
            return header + textList.joinToString("", "", "")
        }
        return ""
    }

    private fun dropMemberFromMetadata(dimName: String, dropMembers: Array<Member>) {
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            val dimBuilder = cubeBuilder.dimensions[dimName]
            // Members are removed from the builder by name.
            dropMembers.forEach { member -> dimBuilder.members.remove(member.name) }

            val dropMemberNames = dropMembers.map { it.name }.toHashSet()
            // A default member that is being dropped is cleared to an empty name.
            if (dimBuilder.defaultMemberName.isNotEmpty()
                && dropMemberNames.contains(dimBuilder.defaultMemberName)) {
                dimBuilder.defaultMemberName = ""
            }

            // Aggregation factors that refer to dropped members are removed from the remaining
            // members.
            deleteFactorInExp(dimBuilder, dropMemberNames)

            it.save()
        }
    }
}
