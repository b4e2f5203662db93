/*
 * Yields exactly one value: the first next returns true and every later call returns false, while
 * current always returns the given value.
 */
package kd.bos.olapServer.collections

class SingleIterator<T>(override val current:T):IReferenceIterator<T>{
    private var end=false
    override fun next():Boolean{
        return if(end){
            false
        }else{
            end=true
            true
        }
    }
}
