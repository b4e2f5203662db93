/*
 * Infix helpers that let bitmaps and index scanners be combined with or/and. Each call only wraps
 * both operands in a combining object.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IIndexValueIterator

infix fun IImmutableBitmap.or(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableOrBitmap2(this, other)
}

infix fun IImmutableBitmap.and(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableAndBitmap2(this, other)
}

/**
 * Pairs the bitmap with an iterator over the given row range.
 */
fun IImmutableBitmap.getValidValues(range: IntRange): IIndexValueIterator {
    return ValidValueIterator(this, range.iterator())
}

infix fun IIndexScanner.or(other: IIndexScanner): IIndexScanner {
    return OrIndexScanner(arrayOf(this, other))
}

infix fun IIndexScanner.and(other: IIndexScanner): IIndexScanner {
    return AndIndexScanner(arrayOf(this, other))
}
