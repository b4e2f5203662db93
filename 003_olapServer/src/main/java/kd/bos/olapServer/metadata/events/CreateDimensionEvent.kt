/*
 * Carries a new dimension's builder and row count; rowCount and the optional default member
 * builder stay reassignable after construction.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class CreateDimensionEvent (
    val dimBuilder: DimensionBuilder,
    var rowCount: Long,
    var defaultMemberBuilder: MemberBuilder? = null): MetadataEvent() {

    }
