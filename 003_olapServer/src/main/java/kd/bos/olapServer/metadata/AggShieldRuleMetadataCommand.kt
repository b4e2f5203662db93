/*
 * Applies a create, drop or repair command for aggregation shield rules to one cube's metadata.
 * execute gets the cube name from the command's owner and opens a writer context on the cube's
 * metadata storage. It then dispatches on the action to a method that edits the cube builder's
 * rule collection item by item, saves, and tells the OLAP workspace that the cube was altered.
 * Create and repair both build rules through createAggShieldRuleBuilder, which holds the name and
 * type checks.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.AggShieldRuleBlackListMetadataItem
import kd.bos.olapServer.dataSources.AggShieldRuleDataPartitionMetadataItem
import kd.bos.olapServer.dataSources.AggShieldRuleMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class AggShieldRuleMetadataCommand(
    private val metadataCommandInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet?{

        // Only aggregation shield rule commands may reach here. Any other metadata type fails the
        // require with IllegalArgumentException before anything is opened.
        require(metadataCommandInfo.metadataType == MetadataTypes.AggShieldRule)
        // The first element of the validated owner name array is used as the cube name for every
        // message and for the final metadata update.
        val cubeName = StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata,
            this.metadataCommandInfo.ownerUniqueName,
            MetadataTypes.AggShieldRule
        )[0]
        // use closes the writer context even when an action throws. Since save comes only after
        // the action, a failing item leaves the edits unsaved.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (this.metadataCommandInfo.action) {
                CommandTypes.create -> createAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.drop -> dropAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.repair -> repairAggShieldRule(cubeBuilder, cubeName)
                else -> throw Res.getRuntimeException(Res.CommonException_7, this.metadataCommandInfo.action)
            }
            context.save()
        }
        // Runs after the context is closed, so the workspace hears of the change only once the
        // save has gone through.
        this.olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        // No action produces a result set.
        return null
    }

    private fun createAggShieldRule(
        cubeBuilder: CubeBuilder,
        cubeName: String
    ) {
        // Items are handled in order. If two items in one command share a name, the second fails
        // the duplicate check, because the first has already been added to the builder.
        for (item in metadataCommandInfo.items) {
            if(item is AggShieldRuleMetadataItem){
                val ruleBuilder = createAggShieldRuleBuilder(cubeName, cubeBuilder, item)
                cubeBuilder.aggShieldRules.add(ruleBuilder)
            }else{
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    metadataCommandInfo
                )
            }
        }
    }

    /**
     * Checks the rule name and refuses a name already present in the cube builder, then lets the
     * item build itself. Only blacklist and data partition items are supported; other item types
     * throw.
     */
    private fun createAggShieldRuleBuilder(
        cubeName: String,
        cubeBuilder: CubeBuilder,
        item: AggShieldRuleMetadataItem
    ): AggShieldRuleBuilder {
        val ruleName = item.name
        StringValidator.validate(ruleName)
        if (cubeBuilder.aggShieldRules.contains(ruleName)) {
            throw Res.getRuntimeException(
                Res.AggShieldRuleMetadataCommandException_1,
                cubeName, ruleName
            )
        }
        return when (item) {
            is AggShieldRuleBlackListMetadataItem -> {
                item.createBuilder(cubeBuilder, metadataCommandInfo)
            }
            is AggShieldRuleDataPartitionMetadataItem -> {
                item.createBuilder(cubeBuilder, metadataCommandInfo)
            }
            else -> throw Res.getRuntimeException(
                Res.AggShieldRuleMetadataCommandException_4,
                metadataCommandInfo
            )
        }
    }

    private fun dropAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in this.metadataCommandInfo.items) {
            if(item is AggShieldRuleMetadataItem){
                //should no member reference to this.
                val ruleName = item.name
                StringValidator.validate(ruleName)

                // Dropping a rule the cube does not have is an error, not a no-op.
                if(!cubeBuilder.aggShieldRules.contains(ruleName)){
                    throw Res.getRuntimeException(
                        Res.AggShieldRuleMetadataCommandException_5,
                        cubeName, ruleName)
                }
                // A rule still named by any member of any dimension cannot be dropped. The match
                // ignores case, so a member referencing "Rule1" blocks dropping "RULE1".
                for (dimension in cubeBuilder.dimensions) {
                    for (member in dimension.members) {
                        if(ruleName.equals(member.aggShieldRule,true)){
                            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_6,
                                cubeName, dimension.name,member.name,ruleName);
                        }
                    }
                }
                cubeBuilder.aggShieldRules.remove(ruleName)
            }
            else{
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    this.metadataCommandInfo
                )
            }

        }

    }

    private fun repairAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {


        for (item in this.metadataCommandInfo.items) {
            if(item is AggShieldRuleMetadataItem){

                val ruleName = item.name
                StringValidator.validate(ruleName)

                if(!cubeBuilder.aggShieldRules.contains(ruleName)){
                    throw Res.getRuntimeException(
                        Res.AggShieldRuleMetadataCommandException_5,
                        cubeName, ruleName)
                }

                // The old rule is removed first so that the duplicate-name check in
                // createAggShieldRuleBuilder passes for the replacement built from the new item.
                cubeBuilder.aggShieldRules.remove(ruleName)
                val ruleBuilder = createAggShieldRuleBuilder(cubeName, cubeBuilder, item)
                cubeBuilder.aggShieldRules.add(ruleBuilder)
            }
            else{
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    this.metadataCommandInfo
                )
            }
        }
    }
}
