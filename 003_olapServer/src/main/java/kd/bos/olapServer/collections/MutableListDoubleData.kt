/*
 * Wraps two mutable lists so that each add writes the value to both, while every other list member
 * is delegated to the first list. The lists must stay in step: add requires both to report the
 * same index. force and close reach whichever list implements IDataContainer or Closeable.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

class MutableListDoubleData<E>(first:IMutableList<E>,second:IMutableList<E>):IMutableList<E> by first,IDataContainer,IListEqualEx<E>{
	private val first_=first
	private val second_=second
	private val equalExList:IListEqualEx<E>?=first as?IListEqualEx<E>
	override fun isValueAtIndex(index:Int,value:E):Boolean{
		// Uses the first list's own comparison when it offers one; otherwise it compares the
		// element read back with equals.
		return equalExList?.isValueAtIndex(index,value)?:(get(index)?.equals(value)==true)
	}

	override fun add(value:E):Int{
		val a=first_.add(value)
		val b=second_.add(value)
		require(a==b)
		return a
	}
	override fun toString():String{
		return first_.toString();
	}
	override fun force(){
		(first_ as? IDataContainer)?.force()
		(second_ as? IDataContainer)?.force()															
	}
	override fun close(){
		(first_ as? Closeable)?.close()
		(second_ as? Closeable)?.close()																
	}		
}
