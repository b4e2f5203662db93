package kd.bos.olapServer.storages.pools

/**
 * Marks a value class whose instances are not pooled: PoolWithVersion closes them on release
 * instead of keeping them.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class NotSupportPool
