/*
 * Builds temporary cube structures on files taken from a single byte-buffer provider:
 * dimension-key maps, row-index lists, int lists and measure-value lists. Each public factory
 * opens its parts in argument order and registers each one in a ManagedResourceList. If a later
 * part throws, every part opened so far is closed and the exception is rethrown. Several factories
 * pass the same file names to the provider.
 */
package kd.bos.olapServer.storages.tempStorages

import java.util.ArrayList

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListCombination
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeDataStorage
import kd.bos.olapServer.storages.selectors.MeasureSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

class TempCubeStorage(
    private val cube: Cube,
    private val bufferProvider: IByteBufferProvider
) {

    /**
     * Partitioned cubes keep row indexes as longs in MutableCanSetListLong; other cubes keep them
     * in MutableListInt. Either way the list is wrapped so callers get an IMutableCanSetListLong.
     */
    private fun createKeyIndexList(fileName: String = "key_index.dat"): IMutableCanSetListLong {
        val metadata=ListMetadata(bufferProvider.getOrCreate(fileName, false))
        if(cube.enabledPartition)
            return KeyIndexList(MutableCanSetListLong(metadata))
        else
            return KeyIndexList4Int(MutableListInt(metadata))
    }
    /**
     * Opens five parts in this order: the key map, the run-length int list, the key index list on
     * mainCubeRowIndex_List.data, the int list on calcUnitFactorsEntry_List.data, and a factor-row
     * list with the default calcFactor prefix.
     */
    fun createMutableLinkedListFactorRow(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>,ctx: SelectorContext=SelectorContext()):MutableLinkedListFactorRow{
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return MutableLinkedListFactorRow(
                resources.put(getOrCreateDimensionKeysMap(comparer, ctx)),
                resources.put(createRunLengthMutableListInt()),
                resources.put(createKeyIndexList("mainCubeRowIndex_List.data")),
                resources.put(createMutableListInt()),
                resources.put(
                    createMutableListFactorRow(
                            measure,
                            ctx = ctx
                        )
                )
            )
        } catch (ex: Exception) {
            // release whatever was already opened before the failure
            for (res in list) res.close()
            throw ex
        }
    }
    /**
     * Uses the same key map and the same mainCubeRowIndex_List.data key list as
     * createMutableLinkedListFactorRow, plus a measure-value list.
     */
    fun createMutableListAggResult(measure: Measure,comparer: IEqualityComparer<in IDimensionKeys>,ctx: SelectorContext=SelectorContext()):MutableListAggResult{
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return MutableListAggResult(
                resources.put(getOrCreateDimensionKeysMap(comparer,ctx)),
                resources.put(createKeyIndexList("mainCubeRowIndex_List.data")),
                resources.put(createMutableCanSetListCombination(measure,ctx))
            )
        } catch (ex: Exception) {
            for (res in list) res.close()
            throw ex
        }

    }
    /**
     * With the default prefix and seqNumber 1, the next and ID columns open
     * calcFactor_next_List.data1_List.data and calcFactor_ID_List.data1_List.data. The
     * MutableListFactorRow constructor may then append the Empty seed node to these lists.
     */
    fun createMutableListFactorRow(measure: Measure, fileNamePrefix:String="calcFactor",ctx:SelectorContext= SelectorContext()): MutableListFactorRow {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return MutableListFactorRow((resources.put(createMutableListDynamicInt("" + fileNamePrefix + "_next_List.data")) ),
                resources.put(createMutableListDynamicInt("" + fileNamePrefix + "_ID_List.data")),
                resources.put(createMutableCanSetListCombination(measure, ctx=ctx)))
        } catch (ex: Exception) {
            for (res in list) res.close()
            throw ex
        }
    }

    private fun createMutableCanSetListCombination(measure: Measure,
        ctx: SelectorContext
    ): IMutableCanSetList<Any?> {
        // The measure list is wrapped in a lambda, so getOrCreateMutableMeasure is not called
        // here; it runs only when MutableCanSetListCombination invokes it.
        val serializeMeasureList={measureSelector(ctx).getOrCreateMutableMeasure(measure)}
        return MutableCanSetListCombination<Any?>(ArrayList<Any?>(), serializeMeasureList, 4096)
    }


    private fun createMutableListInt(fileNamePrefix:String="calcUnitFactorsEntry"): MutableListInt {
        // With the default prefix, the file name is calcUnitFactorsEntry_List.data.
        return MutableListInt(ListMetadata(bufferProvider.getOrCreate("" + fileNamePrefix + "_List.data", false)))
    }

    private fun createRunLengthMutableListInt(fileNamePrefix: String = "calcUnitId_List.data"): RunLengthMutableListInt {
        // The default prefix already ends in .data, so the two files become
        // calcUnitId_List.data_List.data and calcUnitId_List.data_RunLength.data.
        return RunLengthMutableListInt(
            ListMetadata(bufferProvider.getOrCreate("" + fileNamePrefix + "_List.data", false)),
            RunLengthMetadata(bufferProvider.getOrCreate("" + fileNamePrefix + "_RunLength.data", false))
        )
    }
    private fun createMutableListDynamicInt(fileNamePrefix:String, seqNumber:Int=1):MutableListDynamicInt{
        // seqNumber is appended directly after the prefix, for example prefix "x" with seqNumber 1
        // gives x1_List.data.
        return MutableListDynamicInt(DynamicIntMetadata(bufferProvider.getOrCreate("" + fileNamePrefix + "" + seqNumber + "_List.data", false)))
    }
    fun getOrCreateDimensionKeysMap(
        comparer: IEqualityComparer<in IDimensionKeys>,
        ctx: SelectorContext
    ): IMutableIndexMap<IDimensionKeys> {

        // Each call creates a new CubeDataStorage over this cube and provider and hands back only
        // its map; the storage object itself is not kept.
        val storage:CubeDataStorage= CubeDataStorage(this.cube,this.bufferProvider, true)
        return storage.getOrCreateDimensionKeysMap(ctx, comparer)
    }

    /**
     * Each key maps to a MutableCanSetListComputingResult, which joins a measure-value list with a
     * key index list on the default key_index.dat. Only those two parts and the map are registered
     * for cleanup, not the wrapper itself.
     */
    fun createCube(
        measure: Measure,
        comparer: IEqualityComparer<in IDimensionKeys>,
        ctx: SelectorContext = SelectorContext()
    ): IMutableDictionary<IDimensionKeys, ComputingResult> {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return MutableDictionary(
                resources.put(this.getOrCreateDimensionKeysMap(comparer, ctx)),
                    MutableCanSetListComputingResult(
                        resources.put(createMutableCanSetListCombination(measure, ctx)),
                        resources.put(createKeyIndexList())
                    )
            )
        } catch (ex: Exception) {
            for (res in list) res.close()
            throw ex
        }
    }
    /**
     * Unlike createCube, this maps dimension keys straight to raw measure values and uses no key
     * index list.
     */
    fun createDynamicCalcCube(
        measure: Measure,
        comparer: IEqualityComparer<in IDimensionKeys>,
        ctx: SelectorContext = SelectorContext()
    ): IMutableDictionary<IDimensionKeys, Any?> {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return MutableDictionary(
                resources.put(this.getOrCreateDimensionKeysMap(comparer, ctx)),
                resources.put(createMutableCanSetListCombination(measure, ctx))
            )
        } catch (ex: Exception) {
            for (res in list) res.close()
            throw ex
        }

    }
    /**
     * A new MeasureSelector is built on every call, so lists created here share no selector
     * object.
     */
    private fun measureSelector(ctx: SelectorContext): MeasureSelector {
        return MeasureSelector(bufferProvider, ctx)
    }


}
