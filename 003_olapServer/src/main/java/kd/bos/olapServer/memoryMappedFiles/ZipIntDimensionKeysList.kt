/*
 * Stores each dimension-key entry as a fixed-width run of ints in a byte buffer, one run per list
 * position. On write, each serializer encodes its dimension's value into a shared scratch int
 * array, which is then written at the byte offset. On read, the bytes fill that same array, and a
 * single reusable key object decodes dimensions from it on demand. Because the scratch array and
 * the returned key object are shared, any later read or write changes a key already returned.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.metadata.Cube

/**
 * 用int来描述维度值
 */
class ZipIntDimensionKeysList(
    _cube: Cube,
    private val _serializers: Array<ZipIntSerializer>,
    metadata: ListMetadata)
    : AbstractMutableList<IDimensionKeys>(metadata), IMutableList<IDimensionKeys>, IDataContainer {

    constructor(cube: Cube, metadata: ListMetadata) : this(cube, ZipIntArraySerializerBuilder.createSerializer(cube), metadata) {

    }

    companion object {
        /**
         * Packs two ints with high in the upper 32 bits; masking low stops sign extension.
         * Example: high=1, low=-1 gives 0x1_FFFFFFFF, and readZipData splits it back into 1 and
         * -1.
         */
        private fun combineInt2Long(high: Int, low: Int): Long {
            return low.toLong() and 0xFFFFFFFFL or (high.toLong() shl 32)
        }
    }


    /**
     * Number of ints per entry, taken from all serializers together; it fixes the size of the
     * scratch array and entryBytes.
     */
    private val   _zipIntArraySize = ZipIntArraySerializerBuilder.getZipIntArraySize(_serializers)

    private val _zipData = IntArray(_zipIntArraySize)

    /**
     * The one key object that ReadValue returns; it reads _zipData directly, so it always shows
     * the last entry read or written.
     */
    private val _defaultKeys = SimpleDimensionKeys(_cube, _zipData, _serializers)

    /**
     * Bytes per entry, e.g. 3 ints → 12 bytes, which matches a long at pos plus an int at pos+8.
     */
    override val entryBytes: Long get() {
        return _zipIntArraySize.toLong() * 4
    }

    override fun AddValue(pos: Long, value: IDimensionKeys) {
        updateZipData(pos, getZipData(value))
    }

    private fun getZipData(value: IDimensionKeys): IntArray {
        val result = _zipData
        // Clearing first matters because encode writes into the array and would otherwise mix in
        // bits left by the previous entry.
        result.fill(0)
        var deserializeOffset = 0
        for (serializer in _serializers) {
            // Serializer i encodes dimension i, so the serializer order must match the dimension
            // order of the keys.
            serializer.encode(result, value[deserializeOffset++])
        }
        return result;
    }

    private fun updateZipData(pos: Long, data: IntArray) {
        val writer = buffer;
        // Sizes 1–4 are written as longs and ints, with the first int in each pair in the high
        // half; readZipData must use the same layout to read them back.
        when (data.size) {
            1 -> writer.putInt(pos, data[0])
            2 -> writer.putLong(pos, combineInt2Long(data[0], data[1]))
            3 -> {
                writer.putLong(pos, combineInt2Long(data[0], data[1]))
                writer.putInt(pos + 8, data[2])
            }

            4 -> {
                writer.putLong(pos, combineInt2Long(data[0], data[1]))
                writer.putLong(pos + 8, combineInt2Long(data[2], data[3]))
            }

            else -> for (i in data.indices) {
                writer.putInt(pos + 4 * i, data[i])
            }
        }
    }

    /**
     * The returned object is shared and is overwritten by the next ReadValue or AddValue, so
     * callers must copy it if they keep it.
     */
    override fun ReadValue(pos: Long): IDimensionKeys {
        readZipData(pos)
        return _defaultKeys
    }

    private fun readZipData(pos: Long): IntArray {
        val data = _zipData
        data.fill(0)
        val reader = buffer;
        when (data.size) {
            1 -> data[0] = reader.getInt(pos)

            2 -> {
                val temp = reader.getLong(pos)
                data [0] = (temp shr 32).toInt()
                data [1] = temp.toInt()
            }

            3 -> {
                var temp = reader.getLong(pos)
                data [0] = (temp shr 32).toInt()
                data [1] = temp.toInt()
                data [2] = reader.getInt(pos + 8)
            }

            4 -> {
                var temp = reader.getLong(pos)
                data [0] = (temp shr 32).toInt()
                data [1] = temp.toInt()
                temp = reader.getLong(pos + 8)
                data [2] = (temp shr 32).toInt()
                data [3] = temp.toInt()
            }

            else -> for (i in data.indices) {
                data[i] = reader.getInt(pos+ 4 * i)
            }
        }
        return data
    }


    override fun UpdateValue(pos: Long, value: IDimensionKeys) {
        AddValue(pos, value)
    }

    private class SimpleDimensionKeys(cube: Cube, val data: IntArray, val serializers: Array<ZipIntSerializer>) : DimensionKeysBase(cube) {
        override fun get(dimensionIndex: Int): Int {
            return serializers[dimensionIndex].decode(data)
        }
    }

}
