package kd.bos.olapServer.collections

/**
 * An IIterator whose current element is valid only after next returned true.
 */
interface IReferenceIterator<out T> : IIterator {
    val current: T
}

/**
 * Each overload wraps its receiver in the matching adapter type.
 */
fun <T> Iterator<T>.toReferenceIterator(): IReferenceIterator<T> {
    return KotlinIterator(this)
}
fun <T> Array<T>.toReferenceIterator(): IReferenceIterator<T> {
    return KotlinArrayIterator<T>(this)
}
fun <T> List<T>.toReferenceIterator(): IReferenceIterator<T> {
    return KotlinListIterator(this)
}
