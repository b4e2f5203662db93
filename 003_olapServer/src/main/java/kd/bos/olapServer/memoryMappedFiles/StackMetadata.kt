/*
 * Extends the stack file's head metadata with an 8-byte lastPosition field placed after the base
 * collection's last field. The getter and setter read and write that long directly in the head
 * buffer, so each change lands in the mapped head.
 */
package kd.bos.olapServer.memoryMappedFiles

class StackMetadata(fileName:String , private val headItems:StackHeadFieldCollection = StackMetadata.StackHeadItems, isReadonly: Boolean=false) :
    AbstractMetadata(fileName, headItems, isReadonly) {

    var lastPosition :Long
        get() {
            return fileHeadBuffer.getLong(headItems.lastPositionField.offset)
        }
        set(value){
            fileHeadBuffer.putLong(headItems.lastPositionField.offset, value)
        }

    class StackHeadFieldCollection :AbstractHeadFieldCollection{
        constructor():super("Kingdee Shrek OLAP Stack:Alex Doe")

        /**
         * Allocated right after the inherited last field; overriding lastField below makes any
         * further field start after this one.
         */
        val lastPositionField :FileHeadField =
            super.lastField.add(8)

        override val lastField: FileHeadField
            get() = this.lastPositionField
    }

    private companion object{
        val StackHeadItems = StackHeadFieldCollection()
    }
}
