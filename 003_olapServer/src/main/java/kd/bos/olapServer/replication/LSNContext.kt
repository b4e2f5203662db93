/*
 * Base state holding the next page to write, volatile so threads see updates.
 */
package kd.bos.olapServer.replication

abstract class LSNContext(nextWritePage: Long) {
    @Volatile
    var nextWritePage = nextWritePage
}
