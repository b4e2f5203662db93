/*
 * Kinds of metadata object a command may target.
 */
package kd.bos.olapServer.metadata

enum class MetadataTypes {
    Unknown,
    Cube,
    Dimension,
    Hierarchy,
    Level,
    Measure,
    Member,
    Enums,
    EnumMember,
    Partition,
    AggFactor,
    AggShieldRule
}
