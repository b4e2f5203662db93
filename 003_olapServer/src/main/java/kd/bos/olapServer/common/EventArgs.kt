/*
 * Base event-argument type; Default is a shared, data-free instance.
 */
package kd.bos.olapServer.common

open class EventArgs {

    object Default : EventArgs();
}
