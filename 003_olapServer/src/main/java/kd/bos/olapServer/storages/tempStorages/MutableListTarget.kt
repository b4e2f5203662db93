/*
 * Declares an empty class named MutableListTarget.
 */
package kd.bos.olapServer.storages.tempStorages

class MutableListTarget
