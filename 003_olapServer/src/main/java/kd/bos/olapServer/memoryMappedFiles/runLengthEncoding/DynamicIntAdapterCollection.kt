/*
 * Builds the range object for each width the collection requests. Widths 1 to 4 map to
 * DynamicIntAdapter1 to DynamicIntAdapter4, so a range's element size decides how its values are
 * read and written.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRangeCollectionT
import kd.bos.olapServer.tools.Res

class DynamicIntAdapterCollection : DynamicSizeRangeCollectionT<DynamicIntAdapter>(){
    /**
     * The position argument is not used when choosing or building an adapter.
     */
    override fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): DynamicIntAdapter {
        return when(elementByteSize){
            1->{
                DynamicIntAdapter1(start,length)
            }
            2->{
                DynamicIntAdapter2(start,length)
            }
            3->{
                DynamicIntAdapter3(start,length)
            }
            4->{
                DynamicIntAdapter4(start,length)
            }
            else->{
                // Any width outside 1 to 4 raises the exception built from Res.CommonException_4,
                // with that width as its argument.
                throw Res.getRuntimeException(Res.CommonException_4,elementByteSize)
            }
        }
    }

}
