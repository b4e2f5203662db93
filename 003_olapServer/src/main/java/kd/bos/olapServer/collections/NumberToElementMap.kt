/*
 * Caches the result of mapFunc for each int number: numbers below 256 go in an array, others in a
 * HashMap. map(number, str) computes the result on a miss, while map(number) only reads and throws
 * for numbers never mapped.
 */
package kd.bos.olapServer.collections

import java.util.HashMap

import kd.bos.olapServer.tools.Res

class NumberToElementMap<E>(private val mapFunc:(String)->E) {
	private val switchSize = 256;
	private val arrayCache=Array<Any?>(switchSize){_->null}
	private val mapCache=HashMap<Int,E>()

	fun map(number:Int,str:String):E{
		// Any number below 256, including a negative one, takes the array path, so numbers must
		// not be negative.
		if(number<switchSize){
			var result=arrayCache[number]
			// A null result counts as a miss, so a mapFunc that returns null runs again on every
			// call.
			if(result!=null){
				return result as E
			}
			else {
				result=mapFunc(str)
				arrayCache[number]=result
				return result
			}
		}
		else{
			var result=mapCache[number]
			if(result!=null){
				return result
			}
			else {
				result=mapFunc(str)
				mapCache[number]=result
				return result
			}
		}
	}

	fun map(number:Int):E{
		val result:Any?=if(number<switchSize)arrayCache[number]else mapCache[number]
		if(result!=null){
			return result as E
		}
		else{
			throw Res.getRuntimeException(Res.NumberToElementMapException_1, number)
		}
	}

	@Suppress("unused")
	fun map(str:String):E=mapFunc(str)



}
