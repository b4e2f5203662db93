/*
 * Holds a web port and a 16-byte, MD5-length digest.
 */
package kd.bos.olapServer.replication

class ReplicationContext(val webPort: Int, val configMd5: ByteArray = ByteArray(16) )
