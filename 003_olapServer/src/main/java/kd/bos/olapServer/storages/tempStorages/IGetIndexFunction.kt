/*
 * Maps an item to an int index; ConcurrentMutableList uses it to pick a container.
 */
package kd.bos.olapServer.storages.tempStorages

fun interface IGetIndexFunction<in E> {
    operator fun invoke(item : E) : Int;
}
