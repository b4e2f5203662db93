package kd.bos.olapServer.common

/**
 * Two-argument callback returning Unit, used as the event handler type.
 */
typealias Consumer2<T1, T2> = Function2<T1, T2, Unit>;
