/*
 * A fixed-length read-only boolean list; get returns true for every index.
 */
package kd.bos.olapServer.collections

internal class AlwaysTrueList(private val `Count`: Int) : IImmutableListBoolean {
    override fun get(index: Int): Boolean {
        return true;
    }

    override val count: Int get() {
        return Count;
    }
}
