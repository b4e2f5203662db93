/*
 * Exposes rows from a DimGroupDataItr through Kotlin's Iterator. hasNext advances the underlying
 * iterator. next always returns the same DimGroupRow object, whose getters read the iterator's
 * current state when called. Callers must call hasNext before each next. A row's contents change
 * on the next advance, and the arrays it returns are reused buffers that are overwritten on every
 * read, so data must be copied before advancing.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.TMember

class DimGroupDataGenerator constructor(
    private val dimensions: Array<Dimension>,
    private val measures: Array<Measure>,
    intArraySequenceBuilder: IntArraySequenceBuilder? = null,
    dataValueSuffix: Int = 19) : Iterator<DimGroupDataGenerator.DimGroupRow> {

    val itr = DimGroupDataItr(dimensions, measures, intArraySequenceBuilder, dataValueSuffix)
    private val _currentDimGroupRow = DimGroupRow(itr)

    /**
     * Copies every dimension and measure of the cube in cube order. The default dataValueSuffix of
     * 19 applies here.
     */
    constructor(cubeMeta: Cube, intArraySequenceBuilder: IntArraySequenceBuilder? = null)
        : this(
        getCubeDimensionArray(cubeMeta),
        getCubeMeasureArray(cubeMeta),
        intArraySequenceBuilder)

    val currentDimGroupRow: DimGroupRow
        get() = _currentDimGroupRow

    inner class DimGroupRow(private val iterator: DimGroupDataItr) {
        val currentRowIndex: Long
            get() = iterator.currentRowIndex

        val currentRowMeasureValue: Array<Any?>
            get() = iterator.currentRowMeasureValue

        val dynamicCalcMemberCount: Int
            get() = iterator.dynamicCalcMemberCount

        val currentRowMemberIndexArray: IntArray
            get() = iterator.resultIntArray

        /**
         * Layout puts the measures first, then one member per dimension. For example, 1 measure
         * and 2 dimensions give [m0, member of dim0, member of dim1].
         */
        private val _currentRowValueArray = arrayOfNulls<Any>(dimensions.size + measures.size)
        val currentRowValueArray: Array<Any?>
            get() {
                for (i in _currentRowValueArray.indices) {
                    _currentRowValueArray[i] = if (i < measures.size) {
                        currentRowMeasureValue[i]
                    } else {
                        val dimIndex = i - measures.size
                        // dimIndex shifts past the measure slots, so with 1 measure slot i = 2
                        // reads dimension 1.
                        dimensions[dimIndex].members[currentRowMemberIndexArray[dimIndex]]
                    }
                }
                return _currentRowValueArray
            }

        /**
         * Placeholder used only to fill _currentDimensionKeys before the first read. It is tied to
         * dimensions[0], so dimensions must not be empty.
         */
        private val EmptyMember: Member = TMember(
            -1,
            Member.Null,
            emptyList(),
            -1,
            Member.Null_ID,
            dimensions[0],
            MemberStorageTypes.Stored,
            null)

        private val _currentDimensionKeys: Array<Member> = Array(dimensions.size) {EmptyMember}
        val currentDimCombArray: Array<Member>
            get() {
                for (index in dimensions.indices) {
                    _currentDimensionKeys[index] = dimensions[index].members[currentRowMemberIndexArray[index]]
                }
                return _currentDimensionKeys
            }

        /**
         * Shared buffer reused by every currentDataRowString call and cleared with setLength(0)
         * after each string is built.
         */
        val sb = StringBuilder()
        val currentDataRowString: String?
            get() {
                // Returns null while currentRowIndex is negative.
                if (currentRowIndex < 0) return null
                return run {
                    // Produces text like [12.5, "A1", "E3"], with measure values unquoted and
                    // member names quoted.
                    sb.append("[")
                    measures.forEachIndexed{
                        i, m ->
                        if (i > 0) sb.append(", ")
                        sb.append("" + currentRowMeasureValue[i])
                    }
                    dimensions.forEachIndexed() {
                        i, d ->
                        sb.append(", \"" + d.members[currentRowMemberIndexArray[i]].name + '"')
                    }
                    sb.append("]")
                    val result = sb.toString()
                    sb.setLength(0)
                    result
                }
            }
    }

    /**
     * Not side-effect free: each call moves the underlying iterator one row forward, so calling it
     * twice skips a row.
     */
    override fun hasNext(): Boolean {
        return itr.next()
    }

    /**
     * Does not advance; it hands back the single shared row view.
     */
    override fun next(): DimGroupRow {
        return _currentDimGroupRow
    }

    companion object {
        private fun getCubeDimensionArray(cubeMeta: Cube): Array<Dimension> {
            return Array(cubeMeta.dimensions.count) {cubeMeta.dimensions[it]}
        }

        private fun getCubeMeasureArray(cubeMeta: Cube): Array<Measure> {
            return Array(cubeMeta.measures.count) {cubeMeta.measures[it]}
        }
    }
}
