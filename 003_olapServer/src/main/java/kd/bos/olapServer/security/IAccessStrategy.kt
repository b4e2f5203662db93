/*
 * Describes an access rule by the privilege bits it forbids and the text reported when an action
 * is denied.
 */
package kd.bos.olapServer.security

interface IAccessStrategy {
    val message: String
    val forbidPrivilege: Int
}
