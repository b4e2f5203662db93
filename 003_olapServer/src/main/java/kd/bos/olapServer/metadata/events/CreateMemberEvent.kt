/*
 * Carries one or more new member builders for a single dimension, with a row count and a flag
 * marking them as default.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class CreateMemberEvent(
    val dimBuilder: DimensionBuilder,
    val memberBuilders: Array<MemberBuilder>,
    val rowCount: Long,
    val isDefault: Boolean = false) : MetadataEvent() {

        /**
         * Single-member form: wraps the builder in a one-element array and passes the other
         * arguments through unchanged.
         */
        constructor(dimBuilder: DimensionBuilder,memberBuilder: MemberBuilder, rowCount: Long, isDefault: Boolean = false)
        : this(dimBuilder, arrayOf(memberBuilder), rowCount, isDefault)

    }
