/*
 * Keeps a partition's dimension names as one comma-joined string field inside its XObject, and
 * exposes them as an array that is cached until the string is written again. Writing the array
 * also writes the string, and the string setter always clears the cache, so the next read splits
 * the stored string afresh. An empty array is stored as null, and both null and an empty string
 * read back as an empty array. The metadata constructor copies each dimension's name inside an
 * XObject loading block.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class DimensionPartitionBuilder : PartitionBuilder {
    companion object {
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerStringField("dimensions", 301)
    }

    private var _dimensionsArrayCache: Array<String>? = null
    @get:JsonGetter("dimensions")
    @set:JsonSetter("dimensions")
    var dimensions: Array<String>
        get() {
            if (_dimensionsArrayCache == null) {
                val dimStr = dimensionsString
                _dimensionsArrayCache = if (dimStr != null) {
                    // Checked apart from split because "".split(',') would give one empty name;
                    // "a,b" instead yields [a, b].
                    if (dimStr.isEmpty()) emptyArray()
                    else dimStr.split(',').toTypedArray()
                } else emptyArray()
            }
            return _dimensionsArrayCache!!
        }
        set(value) {
            _dimensionsArrayCache = value
            // The dimensionsString setter sets the cache back to null, so the array assigned just
            // above is not what the next read returns; the next read re-splits the joined string.
            dimensionsString = if (value.count() > 0) value.joinToString(",") else null
        }

    private var dimensionsString: String?
        get() = x.getValueWithNull(DIMENSIONS_FIELD) as String?
        set(value) {
            x.setValue(DIMENSIONS_FIELD, value)
            _dimensionsArrayCache = null
        }

    @JsonCreator
    constructor() : this(XObject()) {
        // The metadata constructor below passes the builder to the same select call, but does so
        // inside its loading block.
        PartitionBuilder.Companion.select(this)
    }

    constructor(x: XObject) : super(x)

    constructor(source: PartitionMetadata) : this(XObject()) {
        XObject.Companion.loading(x, source.xId) {
            PartitionBuilder.Companion.select(this)
            // Only each dimension's name is stored; reading dimensions later splits this string
            // back on commas.
            dimensionsString = source.partitionDimensions.joinToString(",") { it.name }
        }
    }
}
