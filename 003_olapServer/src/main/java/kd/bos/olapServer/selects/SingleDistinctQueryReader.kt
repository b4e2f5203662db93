/*
 * Wraps a reader whose single select field is a dimension and drops rows whose member position was
 * already returned, so each member appears at most once. A BitSet indexed by the field's current
 * position records the members already seen.
 */
package kd.bos.olapServer.selects

import java.util.BitSet

/*
 * 按唯一的维度选择字段对查询结果去重，每个维度成员只返回一行，最多返回该维度的成员数行.
 */
internal class SingleDistinctQueryReader(private val parent: IQueryReader) : IQueryReader {

    override val selectFields: ISelectFieldCollection
        get() = this.parent.selectFields
    private var count: Int = 0
    private val dimensionSelectField: IDimensionSelectField = this.parent.selectFields[0] as IDimensionSelectField
    private val limitCount: Int = this.dimensionSelectField.dimension.members.count
    private val singleBitSet: BitSet = BitSet(this.limitCount)

    init {
        require(this.selectFields.count == 1)
    }

    override fun next(): Boolean {
        // Once count reaches the member count, every member has appeared, so the parent is not
        // read any further.
        if (this.count < this.limitCount && this.parent.next()) {
            var position: Int = this.dimensionSelectField.current
            while (this.singleBitSet.get(position)) {
                if (!this.parent.next()) return false
                position = this.dimensionSelectField.current
            }
            this.singleBitSet[position] = true
            ++this.count
            return true
        }
        return false
    }

    override fun close() {
        this.parent.close()
    }
}
