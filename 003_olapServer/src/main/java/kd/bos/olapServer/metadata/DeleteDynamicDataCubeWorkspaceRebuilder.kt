/*
 * Rebuilds a cube workspace while dropping some data. A cell's key is skipped when the
 * aggregation-shield stored filter, built from the new metadata, does not match it. A value is
 * skipped when its kind (null, zero or empty string) is flagged "true" in the property bag. The
 * constructor turns the bag into one flag per DataTypes ordinal, so the bag must be complete
 * before construction.
 */
package kd.bos.olapServer.metadata

import java.math.BigDecimal

import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

import org.decimal4j.immutable.Decimal6f

internal class DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace,
                                                       source: CubeWorkspace,
                                                       private val propertyBag: PropertyBag) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    /**
     * Built from newMetadata on the first ignoreKey call and cached in _storedFilter, so later
     * calls reuse the same filter.
     */
    private val storedFilter: StoredFilter get() = _storedFilter ?: AggShieldRuleFilterBuilder(newMetadata).storedFilter.also { _storedFilter = it }
    private val ignoreArray = BooleanArray(DataTypes.values().size)
    private var _storedFilter: StoredFilter? = null

    init {
        for (key in propertyBag.keys) {
            // Only the exact string "true" sets a flag. A key that is not a DataTypes name makes
            // valueOf throw IllegalArgumentException.
            if (propertyBag.get(key) == "true") ignoreArray[DataTypes.valueOf(key).ordinal] = true
        }
        // Normal may never be flagged, so non-zero and non-empty values always survive the
        // rebuild.
        require(!ignoreArray[DataTypes.Normal.ordinal])
    }

    override fun ignoreKey(key: IDimensionKeys): Boolean = !storedFilter.match(key)

    /**
     * An empty bag ignores nothing. For example, with a bag of {ZeroValue: "true"}, 0L maps to
     * ZeroValue and is ignored, while 5L maps to Normal and is kept.
     */
    override fun ignoreValue(value: Any?): Boolean = propertyBag.keys.isNotEmpty() && ignoreArray[when (value) {
        null -> DataTypes.NullValue
        is Int -> if (value == 0) DataTypes.ZeroValue else DataTypes.Normal
        is Long -> if (value == 0L) DataTypes.ZeroValue else DataTypes.Normal
        is Decimal6f -> if (value == Decimal6f.ZERO) DataTypes.ZeroValue else DataTypes.Normal
        is BigDecimal -> if (value == BigDecimal.ZERO) DataTypes.ZeroValue else DataTypes.Normal
        is String -> if (value == "") DataTypes.EmptyValue else DataTypes.Normal
        else -> DataTypes.Normal
    }.ordinal]

    internal enum class DataTypes {Normal, EmptyValue, NullValue, ZeroValue }
}
