/*
 * Orders log files so transaction.log sorts last; the others compare by the text before the first
 * dot, then numerically by the second dot-separated part, so x.2 precedes x.10.
 */
package kd.bos.olap.repairTools

import java.io.File

object TransactionLogComparator : Comparator<File>{
    override fun compare(o1: File, o2: File): Int {
        val o1Name = o1.name
        val o2Name = o2.name
        if(o1Name == "transaction.log"){
            return 1
        }else if(o2Name == "transaction.log"){
            return -1
        }

        val o1Split = o1Name.split(".")
        val o2Split = o2Name.split(".")

        val dateCompare = o1Split[0].compareTo(o2Split[0])
        return if (dateCompare != 0)
            dateCompare
        else
            o1Split[1].toInt().compareTo(o2Split[1].toInt())
    }
}
