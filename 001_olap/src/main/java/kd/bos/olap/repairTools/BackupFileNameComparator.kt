/*
 * Orders files by name in descending order, reversing natural string comparison.
 */
package kd.bos.olap.repairTools

import java.io.File

object BackupFileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return o2.name.compareTo(o1.name)
    }
}
