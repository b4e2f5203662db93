/*
 * Unchecked exception that the comparison task logs as a warning, not an error.
 */
package kd.bos.olap.autoProxys

class ComparisonException(message: String): RuntimeException(message)
