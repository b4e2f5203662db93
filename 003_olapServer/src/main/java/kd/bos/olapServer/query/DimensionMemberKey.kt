/*
 * Pairs a Dimension with a Member, and the data class compares and hashes by both.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

data class DimensionMemberKey(val dimension: Dimension, val member:Member)
