/*
 * Builds and opens the storage structures for one cube through a byte buffer provider:
 * dimension-key index maps, per-measure value lists, fixed-number maps, query bitmaps and the
 * bucket and entry files behind the hash index. Most accessors create a selector bound to the
 * given SelectorContext and delegate to it. Composite structures are assembled inside
 * createManagedResource, with each part passed through put. getOrCreateDimensionKeysMap chooses
 * among three map layouts based on isTemporary and the comparer. bind sends each metadata event to
 * the selector for its files, and a decimal-to-object measure change is migrated here through the
 * event's before and core callbacks.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableListHashMapEntry
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.MutableIndexMapFixedSize
import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.common.createManagedResource
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.HashDimensionKeysSet
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer.memoryMappedFiles.MutableSetT
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.query.EmptyImmutableArrayInt
import kd.bos.olapServer.query.EmptyImmutableListHashMapEntry
import kd.bos.olapServer.storages.converters.DimensionKeysLongConverter
import kd.bos.olapServer.storages.selectors.DecimalSelector
import kd.bos.olapServer.storages.selectors.DimensionKeysListSelector
import kd.bos.olapServer.storages.selectors.DynamicDataSelector
import kd.bos.olapServer.storages.selectors.FixedNumberMapSelector
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.MeasureSelector
import kd.bos.olapServer.storages.selectors.QueryBitmapSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * isTemporary decides whether a converter-based key map may be used and whether the keys list
 * comes from the temp or the regular keys selector.
 */
class CubeDataStorage(val cube: Cube, private val bufferProvider: IByteBufferProvider, private val isTemporary: Boolean) {
    val byteBufferProvider: IByteBufferProvider
        get() = bufferProvider

    private fun keysSelector(ctx: SelectorContext) = DimensionKeysListSelector(bufferProvider, ctx)
    private fun measureSelector(ctx: SelectorContext) = MeasureSelector(bufferProvider, ctx)
    private fun listIntSelector(ctx: SelectorContext) = ListIntSelector(bufferProvider, ctx)
    private fun fixedNumberSelector(ctx: SelectorContext) =
        FixedNumberMapSelector(bufferProvider, ctx)
    private fun querySelector(ctx: SelectorContext) = QueryBitmapSelector(bufferProvider, ctx)

    /**
     * Pairs a dimension-keys index map using the default comparer with a values list holding one
     * mutable list per measure, so both are filled for the same input rows.
     */
    internal fun createInputRowList(changeVersionManager: ChangeVersionManager, ctx: SelectorContext = SelectorContext())
        = createManagedResource {
        InputRowList(
            put(getOrCreateDimensionKeysMap(ctx)),
            put(createValuesList(ctx)),
            changeVersionManager
        )
    }

    fun createMutableFixedNumberMap(dimension: Dimension, ctx: SelectorContext = SelectorContext()) = fixedNumberSelector(ctx).createMutableFixedNumberMap(dimension)
    fun createImmutableFixedNumberMap(dimension: Dimension, ctx: SelectorContext = SelectorContext()) = fixedNumberSelector(ctx).createImmutableFixedNumberMap(dimension)


    fun getOrCreateQueryBitmap(dimension: Dimension, member: Member, ctx: SelectorContext): IQueryBitmap = querySelector(ctx).getOrCreate(dimension, member)

    fun getOrCreateDimensionKeysMap(ctx: SelectorContext = SelectorContext()): IMutableIndexMap<IDimensionKeys> =
        getOrCreateDimensionKeysMap(ctx, DefaultEqualityComparer.getDefault())

    /**
     * Three outcomes are possible. A temporary storage whose comparer is a
     * TargetKeyEqualityComparer with a converter and a converter max of 1000 gets a fixed-size map
     * of capacity 1000. The same storage with a max of 70000 gets a hash set of longs stored in
     * buckets.dat and entriesLong.dat. Every other case, including a non-target comparer or a null
     * converter, gets the file-backed DimensionKeysIndexMap.
     */
    fun getOrCreateDimensionKeysMap(ctx: SelectorContext = SelectorContext(), comparer: IEqualityComparer<in IDimensionKeys>): IMutableIndexMap<IDimensionKeys>
    {
        val targetComparer = comparer as? TargetKeyEqualityComparer
        val converter = targetComparer?.converter;
        if (isTemporary && converter != null)
        {
            val max = converter.getMax()
            // small key ranges fit into a fixed-size map
            if (max < 65535)
            {
                // max is below 65535 in this branch, so toInt keeps its value.
                return MutableIndexMapFixedSize<IDimensionKeys>(max.toInt(), DimensionKeysLongConverter(cube, converter));
            }
            else
            {
                // Dimension keys are stored here as longs produced by the converter rather than as
                // full key lists, and DimensionKeysLongConverter maps between the two forms.
                val longSet: IMutableIndexMap<Long> = createManagedResource {
                        MutableSetT(
                            put(createBuckets()),
                            put(createLongEntries()))
                    }
                return HashDimensionKeysSet(
                            DimensionKeysLongConverter(cube, converter),
                            longSet);
            }
        }
        else
        {
            // The folder is requested before the buckets, entries and keys files are opened
            // through the same provider.
            bufferProvider.createFolder("")
            return createManagedResource {
                // For temporary storage the keys list comes from getOrCreateTemp with the
                // comparer's serializers, which are null when the comparer is not a
                // TargetKeyEqualityComparer. For persistent storage the keys list comes from
                // getOrCreate(cube).
                DimensionKeysIndexMap(
                    put(createBuckets()),
                    put(createEntries(ctx)),
                    if (isTemporary) put(keysSelector(ctx).getOrCreateTemp(cube, (comparer as? TargetKeyEqualityComparer)?.serializers))
                    else put(keysSelector(ctx).getOrCreate(cube)),
                    comparer)
            };
        }
    }

    fun getOrCreateDimensionKey(dimension: Dimension,ctx: SelectorContext = SelectorContext()): IImmutableListInt = listIntSelector(ctx).getOrCreateImmutableListInt(dimension)
    fun getOrCreateMeasure(measure: Measure,ctx: SelectorContext = SelectorContext()): IImmutableList<Any?> = measureSelector(ctx).getOrCreateImmutableMeasure(measure)
    /**
     * The array index follows cube.measures, so slot i holds the values of measures[i]. A cube
     * with 3 measures yields 3 lists.
     */
    fun createValuesList(ctx: SelectorContext = SelectorContext()) = createManagedResource {
        val measures = cube.measures
        val mSize = measures.count;
        MeasureValuesList(
            Array<IMutableCanSetList<Any?>>(mSize){ i -> put(measureSelector(ctx).getOrCreateMutableMeasure(measures[i])) }
        )
    }
    /**
     * The mutable paths open files with false as the second argument, while the read-only getters
     * below pass true.
     */
    private fun createBuckets(): IMutableArrayInt = MutableArrayInt(ArrayMetadata(bufferProvider.getOrCreate("buckets.dat", false)))
    fun getOrCreateBuckets(): IImmutableArrayInt {
        // When buckets.dat does not exist, a shared empty array is returned and no file is
        // created, so readers of an unindexed cube do not leave files behind.
        return (if(bufferProvider.exist("buckets.dat")) MutableArrayInt(ArrayMetadata(bufferProvider.getOrCreate("buckets.dat", true))) else EmptyImmutableArrayInt)
    }

    private fun createEntries(ctx: SelectorContext): IMutableListHashMapEntry<HashMapEntry> {
        val list = MutableListEntry(ListMetadata(bufferProvider.getOrCreate("entries.dat", false)))
        // The existing entry count is passed to the context together with the file name before the
        // list is handed out.
        ctx.checkRowCount(list.count, "entries.dat")
        return list
    }
    private fun createLongEntries(): MutableListLongEntry =
        MutableListLongEntry(ListMetadata(bufferProvider.getOrCreate("entriesLong.dat", false)))

    fun getOrCreateEntries(): IImmutableListHashMapEntry {
        // Like getOrCreateBuckets, this falls back to an empty list instead of creating
        // entries.dat.
        return (if(bufferProvider.exist("entries.dat")) MutableListEntry(ListMetadata(bufferProvider.getOrCreate("entries.dat", true))) else EmptyImmutableListHashMapEntry)
    }

    fun bind(event: MetadataEvent, ctx: SelectorContext) {
        // A dropped member affects query bitmaps, a dropped dimension affects fixed-number maps,
        // and a measure change is handled locally. Every other event type goes to the
        // dimension-keys selector.
        when (event) {
            is DropMemberEvent -> querySelector(ctx).bind(event);
            is DropDimensionEvent -> fixedNumberSelector(ctx).bind(event);
            is AlterMeasureEvent -> bindAlterMeasure(event);
            else -> keysSelector(ctx).bind(event);
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        for (measure in event.measures)
        {
            // Only a decimal measure being changed to object is migrated. Any other type change
            // falls through this loop without action.
            if (measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`)
            {
                val decimalList = DecimalSelector(bufferProvider).getOrCreateMutableMeasure(measure)
                val dynamicList = DynamicDataSelector(bufferProvider).getOrCreateMutableMeasure(measure)
                // The before phase rejects the change if the object-type file already holds rows.
                // This keeps the copy starting from an empty list, so the value at decimal
                // position i ends up at dynamic position i.
                event.before {
                    if (dynamicList.count != 0) throw IllegalArgumentException("there is measure file of 'object' type but its DataType is decimal")
                }
                event.core {
                    var i = 0;
                    // Each decimal value is appended in order. For example, 5 decimal rows become
                    // dynamic rows 0 to 4. The decimal list is closed after the copy, and the
                    // dynamic list is forced before it is closed.
                    while (i < decimalList.count) {
                        dynamicList.add(decimalList[i])
                        ++i;
                    }

                    (decimalList as? Closeable)?.close()
                    (dynamicList as? IDataContainer)?.force()
                    (dynamicList as? Closeable)?.close()
                }
            }
        }
    }
}
