/*
 * Opens a decimal measure as a nullable list of Decimal6f values, pairing a boolean flags file
 * with the measure's value storage. The flags list and the main list are each registered with the
 * context's resources and passed to ctx.checkRowCount. They are then wrapped in
 * MutableDecimalWithNull, which converts incoming numbers and clones both lists together. The main
 * list comes from a single main.dat when the measure spans at most one container, otherwise from a
 * big list split across containers.
 */
package kd.bos.olapServer.storages.selectors

import java.math.BigDecimal
import java.nio.file.Paths

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.collections.MutableCanSetBigList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListBooleanMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListBoolean
import kd.bos.olapServer.memoryMappedFiles.MutableListDecimal
import kd.bos.olapServer.memoryMappedFiles.MutableListWithNull
import kd.bos.olapServer.memoryMappedFiles.bigProviders.DecimalBigListFileProvider
import kd.bos.olapServer.memoryMappedFiles.bigProviders.DecimalBigListProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.query.EmptyImmutableList

import org.decimal4j.immutable.Decimal6f

class DecimalSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : MeasureSelectorBase(bufferProvider, ctx) {
    companion object {
        /**
         * Int.MAX_VALUE / 8 is 268435455, the per-container element capacity handed to
         * MutableCanSetBigList.
         */
        const val containerMaxSize = Int.MAX_VALUE / 8
    }

    override val fileExtension = "dat"

    override fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?> {
        val flagPath = Paths.get(measure.name, "flags.${fileExtension}").toString()
        // Existence is judged by the flags file alone; without it the shared empty list is
        // returned and no file is opened.
        return if (bufferProvider.exist(flagPath))
            getOrCreateMeasure(flagPath, measure)
        else
            EmptyImmutableList.default
    }

    override fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?> {
        val flagPath = Paths.get(measure.name, "flags.${fileExtension}").toString()
        return getOrCreateMeasure(flagPath, measure, false)
    }

    private fun getOrCreateMeasure(flagPath: String, measure: Measure, isReadonly: Boolean = true): IMutableCanSetList<Any?> {
        return ctx.use { resources ->
            val flagMetadata = ListBooleanMetadata(bufferProvider.getOrCreate(flagPath, isReadonly))
            val flagList = resources.put(MutableCanSetListBoolean(flagMetadata))
            ctx.checkRowCount(flagList.count, flagPath)

            val mainList: IMutableCanSetList<Any?> = measure.run {
                // Any non-decimal measure fails with IllegalArgumentException here, after the
                // flags list has already been registered.
                require(dataType == OlapDataTypes.decimal)
                val files = DecimalBigListFileProvider(bufferProvider, name)
                // A containerCount of 0 or 1 keeps the single-file layout, so a new measure starts
                // in main.dat; a count of 2 or more switches to the container-based big list.
                if (files.containerCount <= 1)
                {
                    val mainPath = Paths.get(name, "main.${fileExtension}").toString()
                    val mainMetadata = ListMetadata(bufferProvider.getOrCreate(mainPath, isReadonly))
                    MutableListDecimal(mainMetadata) as IMutableCanSetList<Any?>
                }
                else
                {
                    val list = DecimalBigListProvider(files, isReadonly)
                    MutableCanSetBigList<Decimal6f>(list, containerMaxSize) as IMutableCanSetList<Any?>
                }
            }
            // Both layouts are registered the same way; the row count check reports the measure
            // name instead of a file path.
            resources.put(mainList)
            ctx.checkRowCount(mainList.count, measure.name)
            MutableDecimalWithNull(mainList as IMutableCanSetList<Decimal6f>, flagList)
        }
    }

    /**
     * Pairs the Decimal6f list with the flags list and passes Decimal6f.ZERO to the base
     * constructor.
     */
    private class MutableDecimalWithNull(list: IMutableCanSetList<Decimal6f>, flagsList: IMutableCanSetListBoolean)
        : MutableListWithNull<Decimal6f>(list, flagsList, Decimal6f.ZERO) {
        /**
         * Decimal6f values pass through unchanged, while BigDecimal, Int and Long are converted;
         * for example Int 5 becomes 5.000000. Any other type, such as Double, returns null.
         */
        override fun convert(value: Any): Decimal6f? {
            return when (value) {
                is Decimal6f -> value
                is BigDecimal -> Decimal6f.valueOf(value)
                is Int -> Decimal6f.valueOf(value.toLong())
                is Long -> Decimal6f.valueOf(value)
                else -> null
            }
        }

        /**
         * Each list is cloned separately and the copies are wrapped in a new instance. A
         * NotSupportedException is thrown if either list is not ICloneable or its clone has the
         * wrong list type.
         */
        public override fun clone(): MutableListWithNull<Decimal6f> {
            val listCloneable = list as? ICloneable<*> ?: throw NotSupportedException("$list not support ICloneable.")
            val listClone = listCloneable.clone() as? IMutableCanSetList<Decimal6f>
                    ?: throw NotSupportedException("$list clone() not override.")
            val flagsCloneable = flagsList as? ICloneable<*> ?: throw NotSupportedException("$flagsList not support ICloneable.")
            val flagsClone = flagsCloneable.clone() as? IMutableCanSetListBoolean
                    ?: throw NotSupportedException("$flagsList clone() not override.")
            return MutableDecimalWithNull(listClone, flagsClone)
        }
    }
}
