/*
 * Slave LSN context that adds a volatile next page to replay.
 */
package kd.bos.olapServer.replication

class SlaveLSNContext(start: Long, end: Long) : LSNContext(end) {
    @Volatile
    var nextReadPage: Long = 0

    init {
        this.nextReadPage = start
    }
}
