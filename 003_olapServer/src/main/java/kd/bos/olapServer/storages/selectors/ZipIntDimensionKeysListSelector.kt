/*
 * Opens the cube's dimension-key list from the "keys.dat" buffer with write access and returns it
 * as a mutable list. The work runs inside ctx.create, so the list is closed if the row-count check
 * throws.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube

class ZipIntDimensionKeysListSelector(bufferProvider: IByteBufferProvider,ctx:SelectorContext = SelectorContext())
    :SelectorBase(bufferProvider,ctx) {
    fun getOrCreate(cube: Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> {
        return ctx.create {
            // Serializers passed by the caller take priority; when null, they are built from the
            // cube.
            val resolvedSerializers = serializers?: ZipIntArraySerializerBuilder.createSerializer(cube)
            val keysFilePath = "keys.dat"
            val zipKeysMetadata = ListMetadata( bufferProvider.getOrCreate(name = keysFilePath,isReadonly = false))
            val keysList= it.put(ZipIntDimensionKeysList(_cube=cube,
                    _serializers=resolvedSerializers ,
                    metadata = zipKeysMetadata))
            // The key list joins the same row-count check as any other list sharing this context,
            // so a count mismatch with an earlier list throws here.
            ctx.checkRowCount(keysList.count, keysFilePath)
            keysList
        }

    }
}
