/*
 * Declares a backup class over an OlapWorkspace with a backupByLSN entry point that takes a Long.
 */
package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.OlapWorkspace

class OlapBackup(olap: OlapWorkspace) {

    fun backupByLSN(last: Long) {
    }

}
