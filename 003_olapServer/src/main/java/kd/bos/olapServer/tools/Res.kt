/*
 * Every factory passes its arguments through format, so each exception type formats in the same
 * way. Only getRuntimeException attaches a cause. The constants are grouped by the area that
 * raises them, and each text's %s count tells how many arguments it needs.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.common.NotSupportedException

/**
 * Message texts and the exceptions built from them. A key is the message itself; its %s
 * placeholders take the arguments in the order the callers pass them.
 */
object Res {

    /**
     * Formats the arguments into the message. Without arguments the message is returned as it is,
     * so a text holding a '%' of its own stays intact.
     */
    fun format(message: String, vararg args: Any?): String =
        if (args.isEmpty()) message else String.format(message, *args)

    /**
     * A Throwable passed as the last argument becomes the cause of the exception.
     */
    fun getRuntimeException(message: String, vararg args: Any?): RuntimeException =
        RuntimeException(format(message, *args), args.lastOrNull() as? Throwable)

    /**
     * The extension compiles to getRuntimeException(String, Object[]), the same JVM signature as
     * the member above, so it needs a different JVM name to avoid a declaration clash.
     */
    @JvmName("getRuntimeExceptionOf")
    fun String.getRuntimeException(vararg args: Any?): RuntimeException = Res.getRuntimeException(this, *args)

    /**
     * Unlike getRuntimeException, a trailing Throwable is not attached as a cause; String.format
     * only renders it as text when a placeholder reaches it.
     */
    fun getNotSupportedException(message: String, vararg args: Any?): NotSupportedException =
        NotSupportedException(format(message, *args))

    /**
     * For example, (CommonException_2, 7, 5) gives "Index 7 is out of range; the count is 5."
     */
    fun getIndexOutOfBoundsException(message: String, vararg args: Any?): IndexOutOfBoundsException =
        IndexOutOfBoundsException(format(message, *args))

    /**
     * ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException, so a catch of the latter
     * also takes these.
     */
    fun getArrayIndexOutOfBoundsException(message: String, vararg args: Any?): ArrayIndexOutOfBoundsException =
        ArrayIndexOutOfBoundsException(format(message, *args))

    /**
     * With no arguments the message is used as it is, so a text holding %s keeps the placeholder
     * instead of failing with a missing format argument.
     */
    fun getNullPointerException(message: String, vararg args: Any?): NullPointerException =
        NullPointerException(format(message, *args))

    /**
     * For example, (PropertyBagException_1, "x y") gives "Invalid property name: x y".
     */
    fun getIllegalArgumentException(message: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(format(message, *args))

    // common
    const val CancelCommadException_1 = "The command was cancelled."
    /**
     * Takes one argument, the expected count; 3 gives "Exactly 3 coordinates are expected."
     */
    const val CellSetException_1 = "Exactly %s coordinates are expected."
    /**
     * Has no placeholder, so String.format ignores any arguments passed with it.
     */
    const val CommonException_1 = "Failed to decompress the data."
    /**
     * Takes the index first, then the count.
     */
    const val CommonException_2 = "Index %s is out of range; the count is %s."
    const val CommonException_3 = "No range contains the index."
    const val CommonException_4 = "Unsupported element byte size."
    const val CommonException_5 = "The value is out of the supported range."
    const val CommonException_6 = "No member is set for row %s."
    /**
     * Takes the unsupported action as its single argument.
     */
    const val CommonException_7 = "Unsupported command action: %s"
    const val CommonException_8 = "Unsupported data format: %s"
    const val CommonException_9 = "There are no more elements."
    const val CommonException_10 = "Unsupported type for version %s."
    /**
     * Kotlin names are case-sensitive, so this key and CommonException_1 are separate constants
     * with the same text.
     */
    const val commonException_1 = "Failed to decompress the data."
    /**
     * Takes the size, then the capacity.
     */
    const val commonException_2 = "Size %s exceeds the capacity %s."
    const val commonException_3 = "No matching element was found."
    const val commonException_4 = "Unsupported element byte size."
    const val commonException_6 = "No member is set for row %s."
    const val commonException_7 = "Unsupported command action: %s"
    /**
     * The second %s follows the period directly, so passing "" as the second argument ends the
     * text at "seconds."; for example, (30, "") gives "The computing timed out after 30 seconds."
     */
    const val ComputingContextException_1 = "The computing timed out after %s seconds.%s"
    const val MembersKeyException_1 = "Negative key index: %s"
    /**
     * Takes the key count first and the index second, the reverse of CommonException_2.
     */
    const val MembersKeyException_2 = "There are %s keys; index %s is out of range."
    const val PropertyBagException_1 = "Invalid property name: %s"
    const val VersionException_1 = "Invalid version: %s"

    // security
    const val StatusAccessStrategyException_1 = "The operation is not allowed in replication status %s."

    // tools
    const val FileToolsException_1 = "Failed to write the file: %s"
    const val FileToolsException_2 = "Failed to move file %s."
    const val FileToolsException_3 = "Failed to delete directory %s."
    const val stringValidatorException_1 = "The name must not be empty."
    const val stringValidatorException_2 = "Name %s is longer than 50 characters."
    const val stringValidatorException_3 = "Name %s must not contain spaces."
    const val stringValidatorException_4 = "Name %s contains invalid characters."
    const val stringValidatorException_5 = "%s is a reserved word."
    /**
     * Takes the name, then the expected form.
     */
    const val stringValidatorException_6 = "Invalid name %s; the expected form is %s."
    const val stringValidatorException_7 = "Cube name %s does not match this cube."

    // performanceStatistics
    const val notEnoughDiskSpace = "Not enough disk space: %s free, %s needed."
    /**
     * The task names hold no placeholders and are used as they are.
     */
    const val cubeBenchmarkTaskName = "Cube benchmark"
    const val queryBenchmarkTaskName = "Query benchmark"
    const val computingBenchmarkTaskName = "Computing benchmark"
    const val multiCPUBenchmarkTaskName = "Multi-thread CPU benchmark"
    const val multiIOBenchmarkTaskName = "Multi-thread IO benchmark"
    const val multiMemoryBenchmarkTaskNmae = "Multi-thread memory benchmark"

    // function
    const val AggShieldRuleFunctionExecutorDescription = "Returns the aggregation shield rules of the cube."
    const val CubeCountFunctionExecutorDescription = "Returns the number of cubes."
    const val CubeStructureFunctionExecutorDescription = "Returns the structure of the cube as JSON."
    const val DBStructureFunctionExecutorDescription = "Returns the names of all cubes."
    const val DynamicInfoFunctionExecutorDescription = "Tells whether dynamic calculation is enabled."
    const val FactorFunctionExecutorException_1 = "This function needs a cube."
    const val factorFunctionExecutorDescription = "Returns the aggregation factors of a dimension or member."
    /**
     * Dimension and member are joined by '@', as in dimension@member.
     */
    const val factorFunctionExecutorParam_1 = "Dimension name, or dimension and member as dimension@member."
    const val factorFunctionExecutorException_1 = "This function needs a cube."
    const val factorFunctionExecutorException_2 = "The path must not be empty."
    const val funtionManagerException_1 = "Function %s is already registered."
    const val funtionManagerException_2 = "Function %s does not exist."
    const val healthReportFunctionExecutorDescription = "Returns the health reports of the server and its cubes."
    const val metadataNamesFunctionExecutorDescription = "Tells whether a metadata object exists and lists its children."
    const val metadataNamesFunctionExecutorParam_1 = "Path of the metadata object."
    const val metadataNamesFunctionExecutorParam_2 = "Whether to list the children."
    const val partitionFunctionExecutorDescription = "Returns the partition dimensions of the cube."
    const val partitionFunctionExecutorException_1 = "This function needs a cube."
    const val propertyFunctionExecutorDescription = "Returns the properties of a cube."
    const val propertyFunctionExecutorParam_1 = "Cube name; empty inside a cube scope."
    const val threadTracesFunctionExecutor_Description = "Returns the stack traces of all live threads."

    // metadata
    const val AbstractAggUnitDependencyContainer_1 = "Circular aggregation dependency at dimension %s, member %s."
    const val AggFactorMetadataCommandException_1 = "The calculation expression of the member is not an aggregation expression."
    const val AggFactorMetadataCommandException_2 = "Unsupported metadata item %s; only aggregation factors are allowed."
    const val AggFactorMetadataCommandException_3 = "Aggregation operator %s is not supported for a dynamically calculated member."
    /**
     * Takes three arguments: the dimension, then the two factors on either side of '>'.
     */
    const val AggFactorMetadataCommandException_4 = "Circular factor reference in dimension %s: %s > %s"
    const val AggFactorMetadataCommandException_5 = "Factor %s appears more than once in member %s."
    const val AggFactorMetadataCommandException_6 = "Factor %s does not exist in the expression."
    const val AggFactorMetadataCommandException_7 = "Command %s changes factor %s more than once."
    /**
     * Takes the id first, then the name.
     */
    const val AggFactorMetadataCommandException_8 = "Factor id %s does not match factor name %s."
    const val AggFactorMetadataCommandException_9 = "Factor %s refers to a member that does not exist in dimension %s."
    const val AggShieldRuleBlackListBuilderException_1 = "The blacklist of aggregation shield rule %s is empty."
    const val AggShieldRuleException_1 = "Blacklist dimensions must not repeat: %s"
    const val AggShieldRuleMetadataCommandException_1 = "Cube %s already has an aggregation shield rule named %s."
    const val AggShieldRuleMetadataCommandException_2 = "Blacklist dimensions must be given and must not repeat: %s"
    const val AggShieldRuleMetadataCommandException_3 = "Cube %s has no dimension %s: %s"
    const val AggShieldRuleMetadataCommandException_4 = "Unsupported aggregation shield rule command: %s"
    const val AggShieldRuleMetadataCommandException_5 = "Cube %s has no aggregation shield rule named %s."
    /**
     * Takes four arguments: cube, dimension, member and rule, in that order.
     */
    const val AggShieldRuleMetadataCommandException_6 = "In cube %s, dimension %s, member %s still uses aggregation shield rule %s."
    const val CubeException_1 = "The partition count %s is out of range."
    const val CubeMetadataCommandException_1 = "Cube %s still holds data and cannot be dropped."
    const val CubeWorkspaceRebuilderException_1 = "No source was found for %s while rebuilding the cube."
    const val DimensionMetadataCommandException_1 = "Name %s is already used by a dimension of cube %s."
    const val ExpressionMetadataContainerException_2 = "Member %s has no expanded expression."
    const val FileFormatCheckerException_1 = "The old index file format is not supported: %s"
    const val MeasureMetadataCommandException_1 = "Measure %s already exists in cube %s."
    const val MeasureMetadataCommandException_2 = "Cube %s has no measure %s."
    const val MeasureMetadataCommandException_3 = "Failed to delete the files of measure %s in cube %s."
    const val MeasureMetadataCommandException_4 = "Cube %s holds data, so measure %s cannot be added."
    const val MemberCollectionException_1 = "Member %s with id %s appears more than once."
    const val MemberCollectionException_2 = "There is no member with id %s."
    const val MemberMetadataCommandException_1 = "Unsupported member item: %s"
    const val MemberMetadataCommandException_2 = "Dimension %s already has a member named %s."
    const val MemberMetadataCommandException_3 = "Dimension %s: member %s is referenced by data and cannot be dropped."
    const val MemberMetadataCommandException_4 = "Member %s cannot be renamed to %s: the name is taken."
    const val MemberMetadataCommandException_5 = "A member cannot be named null."
    const val MemberMetadataCommandException_6 = "Unsupported property: %s"
    const val MemberMetadataCommandException_7 = "Dynamically calculated member %s supports only + and - factors: %s"
    const val MemberMetadataCommandException_8 = "Aggregation shield rule %s does not exist."
    const val MemberMetadataCommandException_9 = "Only a single member can be renamed."
    /**
     * Takes three arguments: the dimension, the members and one example.
     */
    const val MemberMetadataCommandException_10 = "Dimension %s: members %s still hold data, e.g. %s"
    const val MemberStorageTypesException_1 = "Unknown member storage type: %s"
    const val MetadataBuilderCollectionException_1 = "%s does not exist."
    const val MetadataBuilderCollectionException_2 = "%s has no valid element %s."
    const val MetadataCollectionException_1 = "Name %s is already used."
    const val MetadataCollectionException_2 = "Index %s is out of range; the count is %s."
    const val MetadataCollectionException_3 = "%s does not exist."
    const val MetadataCollectionException_4 = "%s has no element %s."
    const val PartitionMetadataCommand_1 = "Invalid partition command: %s"
    const val PartitionMetadataCommand_2 = "At least one dimension must stay outside the partition: %s"
    const val XObjectException_1 = "Cannot convert %s to an integer."
    const val XObjectException_2 = "The object is already referenced or belongs to another session."
    const val XObjectException_3 = "Unsupported value type: %s"
    const val XObjectSessionException_1 = "Object %s has been deleted."
    /**
     * Same text as DimensionMetadataCommandException_1; the keys differ only in the case of the
     * first letter.
     */
    const val dimensionMetadataCommandException_1 = "Name %s is already used by a dimension of cube %s."
    const val dimensionMetadataCommandException_2 = "Dimension %s does not exist in cube %s."
    const val dimensionMetadataCommandException_3 = "Dimension %s is the last dimension of cube %s and cannot be dropped."
    const val measureMetadataCommandException_1 = "Name %s is already used by a measure of cube %s."
    const val memberMetadataCommandException_6 = "Unsupported property: %s"

    // storages
    const val CubeRecoveryException_1 = "The cube is locked by another operation."
    /**
     * Takes the file, the row count found and the row count expected.
     */
    const val CubeStorageBasicException_1 = "File %s holds %s rows, but %s were expected."
    /**
     * Takes the cube, its row count and the new dimension.
     */
    const val CubeStorageBasicException_2 = "Cube %s holds %s rows, so the new dimension %s needs a default member."
    const val InputRowListException_1 = "No member is set for dimension %s."
    const val InputRowListException_2 = "A row list holds at most %s rows."
    /**
     * The explicit indices reorder the arguments: (measure, expected, actual) = ("Amount", 2, 5)
     * gives "Measure Amount was added at index 5, but 2 was expected." The \$ is Kotlin's escape
     * for a literal '$'.
     */
    const val MeasureValuesListException_1 = "Measure %1\$s was added at index %3\$s, but %2\$s was expected."
    const val MetadataXFileDatabaseException_1 = "Version %s does not match metadata version %s."
    const val OlapLockManagerException_1 = "Cube %s is in use and cannot be locked."
    /**
     * OlapWorkspace.getCubeWorkspace passes the cube name, so "sales" gives "Cube sales does not
     * exist."
     */
    const val OlapWorkspaceException_1 = "Cube %s does not exist."
    const val Position2NumberMapException_1 = "Member %s already has a fixed number."
    /**
     * SaveCommandExecutor passes the undefined number and the dimension name; (7, "Account") gives
     * "Member number 7 is not defined for dimension Account."
     */
    const val SaveCommandExecutorException_1 = "Member number %s is not defined for dimension %s."
    /**
     * Takes no arguments.
     */
    const val TransactionManagerException_1 = "The cube was closed while messages were still pending."
    const val transactionManagerException_1 = "The transaction is closed."
    const val transactionManagerException_2 = "The transaction is not active."

    // dataSources
    const val AggShieldRuleDataPartitionMetadataItemException_1 = "A data partition shield rule needs the Year and Period dimensions: %s"
    const val AggShieldRuleDataPartitionMetadataItemException_2 = "Past periods must be given and must not repeat: %s"
    const val AggShieldRuleDataPartitionMetadataItemException_3 = "Command %s: period %s does not exist."
    const val AggShieldRuleDataPartitionMetadataItemException_4 = "Command %s: period %s is dynamically calculated."
    /**
     * Takes the expected value count, then the position where the row ended.
     */
    const val ArrayJsonReaderException_1 = "A row must hold %s values; it ends at value %s."
    const val ArrayJsonReaderException_2 = "Value %s cannot be converted to %s: %s"
    const val ArrayJsonReaderException_3 = "Value %s does not match the column type %s."
    const val ArrayJsonReaderException_4 = "A row holds more than %s values."
    const val ArrayJsonReaderException_5 = "Invalid data: an array of rows was expected."
    const val ArrayJsonReaderException_6 = "Invalid number prefix in %s."
    const val ArrayJsonReaderException_7 = "Missing ':' in %s."
    /**
     * Takes the lower bound, the upper bound and the value, in that order.
     */
    const val ArrayJsonReaderException_8 = "The value must lie in [%s, %s]: %s"
    const val ArrayJsonReaderException_9 = "At most %s decimal places are allowed: %s"
    const val DimensionFilterItemException_1 = "The filter dimension name is empty."
    const val DimensionFilterItemException_2 = "The filter values are empty."
    const val DimensionFilterItemException_3 = "Dimension %s is filtered more than once."
    /**
     * Takes the data type.
     */
    const val UnsupportedDataTypeException = "Unsupported data type: %s"

    // dataEntities
    const val DynamicSizeRangeCollectionTException_1 = "The range collection is empty."
    const val ZipIntSerializerException_1 = "Value %s is too large to serialize."

    // computingEngine
    const val AggComputingUnitException_1 = "Unsupported aggregation operator: %s"
    const val AxisException_1 = "An axis needs an expression or fixed members."
    /**
     * Takes the expression, then the repeated dimension.
     */
    const val CheckScopeAndExpress_1 = "Expression %s: dimension %s is used more than once."
    const val CheckScopeAndExpress_2 = "Expression %s: a factor lies outside the target in dimension %s."
    const val CollectFactorTask_1 = "The factor is also a computing target: %s"
    const val ComputingLevelException_1 = "The computing target is repeated: %s"
    const val ComputingLevelException_2 = "Member %s is the target of more than one computing unit."
    const val ComputingLevelException_3 = "Dimension %s: factor %s is also a target of this level."
    const val ComputingLevelException_4 = "Dimension %s: fixed member %s is also a target of this level."
    const val ComputingScopeException_1 = "No main dimension is set, so member %s cannot be resolved."
    const val ComputingTargetKeyBuilderException_1 = "A fixed target member cannot come from an open factor."
    /**
     * Takes the unit, then the failure message.
     */
    const val ComputingTaskException_1 = "Computing unit %s failed: %s"
    const val ExpressionParserException_2 = "Dimension %s has no member %s."
    const val FelObjectBindingException_1 = "%s is a member name and cannot be assigned."
    const val IntArrayKeyException_1 = "The index is out of range; the count is %s."
    const val MultiDimensionAggComputingUnitException_1 = "The axis has no main dimension."
    const val MultiDimensionAggComputingUnitException_2 = "Unsupported operator: %s"
    const val MultiDimensionAggComputingUnitException_3 = "Dimension %s is used on more than one axis."
    const val MultiDimensionAggComputingUnitException_4 = "At least one axis is required."
    const val MultiDimensionAggUnitException_1 = "Only + and - factors are allowed."
    const val MultiDimensionAggUnitException_2 = "At least one factor is required."
    const val OverrideDataException_1 = "Invalid member reference: %s"
    const val OverrideDataException_2 = "Invalid member reference: %s"
    const val OverrideSingleDataException_1 = "The dimension index is out of range; the count is %s."
    /**
     * Takes the key space, then the limit.
     */
    const val RoaringLongBitSetException_1 = "The key space %s exceeds %s."
    const val ScriptBuiltException_2 = "Too many arguments for %s."
    const val ScriptBuiltException_3 = "%s: argument %s must be of type %s."
    const val ScriptBuiltinException_1 = "Invalid argument: %s"
    /**
     * Takes the writing unit, the reading unit and the cells they share.
     */
    const val UnitDependencyMapperContainerException_1 = "Computing unit %s writes cells that unit %s reads: %s"
    const val UnitDependencyMapperContainerException_2 = "Computing units %s and %s write overlapping cells."
    const val UnitDependencyMapperContainerException_3 = "No computing unit was found for target %s."
    const val UnitDependencyMapperContainerException_4 = "Computing unit %s reads only part of its own target: %s"
    const val UnitDependencyMapperContainerException_5 = "Only an expression unit may read its own target: %s"
    const val aggOperatorsException_1 = "Operator %s cannot be combined with %s."
    const val axisException_1 = "An axis needs at least one computing unit."
    const val computingCommandExecutorException_2 = "Unsupported computing item: %s"
    const val computingTaskException_1 = "Computing unit %s failed: %s"
    const val expressionParserException_1 = "No main dimension is set, so %s cannot be resolved."
    const val expressionParserException_2 = "Dimension %s has no member %s."
    const val expressionParserException_3 = "Cannot parse the expression: %s"
    const val expressionParserException_4 = "Expression %s: %s needs exactly one string argument."
    const val expressionParserException_5 = "The expression is empty."

    // query and selects
    const val MinBitmapIndexException_1 = "Index %s is out of range; the count is %s."
    const val QueryTaskBuilderException_1 = "The filter on dimension %s has no members."
    /**
     * Takes the field, then the cube.
     */
    const val QueryTaskBuilderException_2 = "Field %s does not exist in cube %s."
    const val UnsupportedCommandInfoException = "Unsupported command: %s"
    const val distinctQueryReaderException_1 = "A distinct query may select dimensions only."
    /**
     * Takes no arguments, so format returns the text unchanged.
     */
    const val queryJsonWriterException_1 = "Not every field writer has been set."
    /**
     * Takes the value type, then the value.
     */
    const val valuePairException_1 = "Unsupported measure value type %s: %s"

    // replication and backup
    const val BackupUtilExcetion_1 = "Backup record file %s does not exist."
    const val BackupUtilExcetion_2 = "No matching backup record was found."
    /**
     * Takes no arguments.
     */
    const val BackupUtilExcetion_3 = "The backup chain holds a full backup without a redo range."
    const val BackupUtilExcetion_4 = "Backup redo file %s does not exist."
    const val BackupUtilExcetion_5 = "No backup record was found for %s."
    const val ControlConfigException_1 = "Cannot read the control file %s."
    const val CubeRecoveryException_6 = "Unsupported backup file version %s."
    /**
     * Takes the page version that was read.
     */
    const val ReadedRedoPageException_1 = "Unsupported redo page version %s."
    const val RedoFileException_1 = "The directory of redo file %s does not exist."
    const val RedoFileException_2 = "There is no next redo file."
    const val RedoTypeException_1 = "Unknown redo type: %s"
    const val ReplicationManagerException_1 = "Replication recovery failed."
    const val ReplicationManagerException_2 = "Master and slave replication cannot both be enabled."
    const val ReplicationManagerException_3 = "The replication role cannot change in status %s."
    const val ReplicationManagerException_4 = "Recovery cannot start in status %s."
    const val ReplicationSlaveException_1 = "Redo file %s does not exist."
    const val SeqLogSettingException_1 = "Invalid sequence log file name: %s"
    const val SeqLogSettingException_2 = "Invalid sequence log line: %s"
    const val SeqLogSettingException_3 = "Invalid sequence log line: %s"
    /**
     * Takes the end of the redo files, then the next write position.
     */
    const val WritedRedoFileException_1 = "The redo files end at %s, past the next write position %s."
    const val replicationMasterException_1 = "Timed out waiting for the slave to acknowledge."
    const val replicationMasterException_2 = "The server is busy, so a full backup cannot start."
    const val signalTypeException_1 = "Unknown signal type: %s"

    // collections and memoryMappedFiles
    const val AbstractByteBufferException_2 = "Buffer range out of bounds: offset %s, length %s, limit %s, capacity %s."
    const val AbstractByteBufferException_3 = "The buffer is closed."
    const val AbstractMetadataException_3 = "The capacity %s exceeds the largest list size."
    const val BaseStackException_1 = "Corrupt variable-length integer at position %s."
    /**
     * Takes the path, the bytes requested and the bytes the file holds.
     */
    const val MappedFileException_1 = "Cannot map %s: %s bytes requested, but the file holds %s."
    const val MutableBitSetException_1 = "Bit index %s is out of range; the size is %s."
    const val MutableCanSetListCombinationException_1 = "The value must lie in [%s, %s]: %s"
    const val MutableHeapByteException_1 = "The heap buffer cannot grow any further."
    const val MutableListWithNullException_1 = "The value cannot be converted to the list type."
    const val NumberToElementMapException_1 = "There is no element for number %s."
    /**
     * Takes the segment index, the count and the last index.
     */
    const val RunLengthMutableListIntException_1 = "Invalid segment index %s: the count is %s, the last index %s."
    const val abstractMetadataException_1 = "Not a %s file."
    /**
     * Takes the version found, then the version expected.
     */
    const val abstractMetadataException_2 = "File type version %s does not match %s."
    const val abstractMetadataException_3 = "Invalid row count: %s"
    const val abstractMutableListBooleanException_1 = "The underlying list does not support setting values."
    const val minDimensionKeysListException_1 = "No dimension member was found at index %s."
    const val minDimensionKeysListException_2 = "Too many pending bits: %s"
    /**
     * Takes the index, then the count.
     */
    const val minDimensionKeysListException_3 = "Index %s is out of range; the count is %s."
}
