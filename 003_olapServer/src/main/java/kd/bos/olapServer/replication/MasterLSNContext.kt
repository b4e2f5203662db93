/*
 * Master-side LSN state: the current page, the inherited next write page, and the last
 * acknowledged LSN, which starts at -1.
 */
package kd.bos.olapServer.replication

class MasterLSNContext(start: Long) : LSNContext(start) {
    @Volatile
    var currentPage = start

    @Volatile
    var lastACKLSN = -1L

    override fun toString(): String {
        return "current=$currentPage,write=$nextWritePage,last=$lastACKLSN"
    }
}
