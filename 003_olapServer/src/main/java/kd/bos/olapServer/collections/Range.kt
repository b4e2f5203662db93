/*
 * Describes a span by start index and count, both non-negative. It can be packed into an Int with
 * 16 bits each or a Long with 32 bits each, with count in the high half.
 */
package kd.bos.olapServer.collections

class Range(val index : Int, val count : Int){
	init {
		require(index >= 0);
		require(count >= 0);
	}

	val start : Int get(){
		return index;
	}

	/**
	 * For an empty range this is index - 1, so Empty prints as 0..-1.
	 */
	val last : Int get(){
		return index + count - 1;
	}


	companion object {
		val Empty : Range = Range(0, 0);
		fun parseFromInt32(rangeInt32 : Int):Range {

			// For example 0x00030005 gives index 5 and count 3, which prints as 5..7.
			return Range(rangeInt32 and 0xFFFF, ((rangeInt32 ushr 16) and 0xFFFF));
		}
		fun parseFromInt64(rangeInt64 : Long):Range{
			return Range((rangeInt64 and 0xFFFFFFFF).toInt(), ((rangeInt64 ushr 32) and 0xFFFFFFFF).toInt());
		}

	}

	fun toInt32():Int{
		require(index in 0..65535);
		require(count in 0..65535);
		return (count shl 16) or index;
	}

	fun toInt64():Long{
		return (count.toLong() shl 32) or index.toLong();
	}

	override fun equals(other:Any?) : Boolean{
		return other is Range && other.index == index && other.count == count;
	}

	fun isEmpty() = count == 0

	override fun hashCode():Int {
		return index xor count;
	}

	override fun toString() : String{
		return "$index..$last";
	}


}
