/*
 * Describes dropping members of one dimension under a cube path, and also collects state after
 * construction: a reference flag and directories queued for deletion.
 */
package kd.bos.olapServer.metadata.events

import java.io.File

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DropMemberEvent(
    val cubePath: String,
    val dimension: Dimension,
    val isPartitionDimension: Boolean,
    val dropMembers: Array<Member>,
    val allowDropMemberWhenRowReferenced:  Boolean = false) : MetadataEvent() {

    private var _hasReference: Boolean = false
    private var _deleteDirs: MutableList<File>? = null;

    /**
     * One-way: nothing in this class sets the flag back to false.
     */
    fun markHasReference() {
        _hasReference = true
    }

    val hasReference: Boolean
        get() { return _hasReference }

    /**
     * Creates the list on first use, so deleteDirs stays null until at least one directory is
     * added.
     */
    fun addDeleteDir(deleteDir: File) {

        if(_deleteDirs == null) {
            _deleteDirs = mutableListOf(deleteDir)
        }
        else {
            _deleteDirs!!.add(deleteDir)
        }
    }

    val deleteDirs:MutableList<File>?
        get() { return _deleteDirs }
}
