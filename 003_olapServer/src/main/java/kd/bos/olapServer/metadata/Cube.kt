/*
 * Describes a cube: a validated name, dimensions, measures, properties, a partition descriptor and
 * aggregation shield rules. A partitioned cube also builds one unpartitioned sub-cube, and every
 * partition item gets that same sub-cube back. getKeyHashcode combines one member index per
 * dimension into a single hash. It uses a flat table of member hash codes and per-dimension
 * offsets, built on first use and then cached. toJsonV1 writes out only names.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.StringValidator

class Cube(
        xId: Int,
        val name: String,
        val dimensions: DimensionCollection,
        val measures: MeasureCollection,
        val properties: PropertyValueCollection,
        val partition: ICubePartitionMetadata,
        val aggRules: AggShieldRuleCollection
) : AbstractMetadata(xId) {

    /**
     * Set only when the cube is partitioned; it is returned by getPartitionCubeMetadata.
     */
    private val _subCube : Cube?
    private var _hashcodeArray: IntArray? = null
    /**
     * Offset of each dimension's first member in the cached hash code table, filled together with
     * that table.
     */
    private var _dimStartIndexes: IntArray? = null

    val enabledPartition: Boolean
        get() = partition != EmptyCubePartitionMetadata

    init {
        StringValidator.validate(name)
        if (partition !== EmptyCubePartitionMetadata) {
            require(partition is PartitionMetadata)
            // The sub-cube keeps the leading dimensions and drops as many trailing ones as there
            // are partition dimensions; for example, 5 dimensions with 2 partition dimensions keep
            // dimensions 0 to 2.
            val subCubeDimensionSize = dimensions.count - partition.partitionDimensions.count
            val subDimensionArray = Array<Dimension>(subCubeDimensionSize) {
                dimensions[it]
            }
            _subCube = Cube(xId, name, DimensionCollection(subDimensionArray, name), measures, properties, EmptyCubePartitionMetadata, aggRules)
        } else {
            _subCube = null
        }

    }

    val caption: String
        get() {
            val value = properties["caption"]
            // An empty caption property falls back to the cube name.
            return if (value == "") {
                name
            } else value
        }

    val description: String
        get() = properties["description"]

    /**
     * keyValues must hold one member index per dimension, in dimension order; the result XORs the
     * hash codes of the chosen members.
     */
    fun getKeyHashcode(keyValues: IntArray): Int {
        var hashcodes = _hashcodeArray
        var dimStartIndexes = _dimStartIndexes
        if (hashcodes == null || dimStartIndexes == null) {
            val initDimStartIndexes = initDimStartIndexes()
            hashcodes = initDimStartIndexes.first
            dimStartIndexes = initDimStartIndexes.second
        }
        // With dimensions of 3 and 4 members the offsets are [0, 3], so key [2, 1] reads table
        // entries 2 and 4.
        require(keyValues.size == dimStartIndexes.size)

        // The first dimension's offset is always 0, so its member index is used directly.
        var value = hashcodes[keyValues[0]]
        for (i in 1 until dimStartIndexes.size) {
            val hashcode = hashcodes[dimStartIndexes[i] + keyValues[i]]
            if (hashcode != 0) {
                value = value xor hashcode
            }
        }
        return value
    }

    /**
     * Offsets are running sums of member counts, and hash codes are appended in the same
     * dimension-then-member order, so offset plus member index lands on that member's hash code.
     */
    private fun initDimStartIndexes(): Pair<IntArray, IntArray> {
        var startIndex = 0
        val dimStartIndexes = IntArray(dimensions.count).apply {
            for (index in indices) {
                val start = startIndex
                startIndex += dimensions[index].members.count
                this[index] = start
            }
        }

        val hashcodeArrayList = ArrayList<Int>()
        dimensions.forEach { dim -> dim.members.forEach { member -> hashcodeArrayList.add(member.hashCode()) } }
        val hashcodes = hashcodeArrayList.toIntArray()

        _hashcodeArray = hashcodes
        _dimStartIndexes = dimStartIndexes
        return Pair(hashcodes, dimStartIndexes)
    }

    /**
     * Throws NotSupportedException for an unpartitioned cube.
     */
    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        return _subCube ?: throw NotSupportedException()
    }

    override fun toString(): String {
        return "Cube:$name (Dimensions=${dimensions.count},Measures=${measures.count}),aggShieldRules=${aggRules.count}"
    }

    /**
     * Serializes only the names of the cube, its dimensions, their members and its measures
     * through the shared mapper; properties, partition and shield rules are left out.
     */
    fun toJsonV1(): String {

        val jCube = JCube(name)

        for (d in dimensions) {
            val jDim = JDimension(d.name)
            for (m in d.members) {
                jDim.members.add(JMember(m.name))
            }
            jCube.dimensions.add(jDim)
        }

        for (m in measures) {
            jCube.measures.add(JMeasure(m.name))
        }

        return JsonHelper.mapper.writeValueAsString(jCube)
    }

    private class JCube(val name: String){
        val dimensions = ArrayList<JDimension>()
        val measures = ArrayList<JMeasure>()
    }

    private class JDimension(val name: String){
        val members = ArrayList<JMember>()
    }

    private class JMeasure(val name: String)

    private class JMember(val name: String)

    companion object {

        val metadataRequireServerMinVersion = Version(5, 3)

    }
}
