/*
 * Keeps a growing set of non-negative ints for membership tests, and changes the set's storage as
 * it grows. The storage moves from empty to one element, then two, then a single 64-bit word, a
 * bit array sized by the rounded static count, a hash set for values at or above that count, or a
 * pairing of bit array and hash set. Each add returns the storage to use next, and the result is
 * kept in _current. whiteListFilter and blackListFilter return the storage as it is when called. A
 * later add may replace it, so callers should fetch them again after adding.
 */
package kd.bos.olapServer.collections

class NumberSetFilter(staticCount:Int) {
	private val _staticCount:Int;
	private var _current:AbstractNumberSetFilter;

	init
	{
		require(staticCount > 0);
		// round up to a multiple of 64
		_staticCount = if (staticCount == 0) 0 else ((staticCount - 1) / 64 + 1) * 64;
		_current = AlwaysFalseFilter(_staticCount);
	}

	fun add(index:Int) {
		require(index >= 0);
		_current = _current.add(index);
	}

	operator fun get(index:Int):Boolean
	{
		return _current.match(index);
	}

	fun getReverse(index:Int):Boolean
	{
		return !_current.match(index);
	}

	val whiteListFilter:INumberSetFilter
		get(){
			return _current;
		}

	val blackListFilter:INumberSetFilter
		get(){
			return ReverseNumberSetFilter(_current);
		}

	/**
	 * No path removes a value, and AlwaysFalseFilter.add always returns another type, so this
	 * holds only until the first add.
	 */
	fun isEmpty()=_current is AlwaysFalseFilter


	/**
	 * Each add returns either this object, changed in place, or a new one holding all earlier
	 * values plus index.
	 */
	sealed private abstract class AbstractNumberSetFilter(val staticCount:Int) :INumberSetFilter{
		abstract fun add(index:Int):AbstractNumberSetFilter
	}

	private class BitSetFilter :AbstractNumberSetFilter{
		private val words:LongArray;


		companion object{
			private val ADDRESS_BITS_PER_WORD=6;
			private fun wordIndex(bitIndex:Int):Int {
				return bitIndex shr ADDRESS_BITS_PER_WORD;
			}
		}

		constructor(count:Int):super(count) {
			// With count 128, wordIndex(127) is 1, so two words are allocated.
			words= LongArray(wordIndex(count - 1) + 1);
		}
		constructor(count:Int,firstWord:Long):this(count){
			words[0]=firstWord;
		}
		override fun match(value:Int):Boolean{
			val s=wordIndex(value);
            // Shifting a Long uses only the low six bits of value, so value 70 tests bit 6 of word
            // 1; words past the end read as absent.
            return s<words.size&&(words[s] and (1L shl value))!=0L
		}

		operator fun set(index:Int,value:Boolean) {
			require(index >= 0 && index < staticCount);

			val s = wordIndex(index);
			if (value) {
				words[s]=words[s]or(1L shl index);
			}
			else {
				words[s]=words[s]and (1L shl index).inv();
			}
		}

		override fun add(index:Int):AbstractNumberSetFilter
		{
			if (index < staticCount) {
				set(index, true);
				return this;
			}
			else {
				// The bit array keeps the values below staticCount, and only the new high value
				// goes to the hash set.
				val result=HashSetFilter(staticCount);
				result[index]=true;
				return DynamicFilter(this, result, staticCount);
			}
		}
	}

	private class HashSetFilter(staticCount:Int) :AbstractNumberSetFilter(staticCount){
		private val _items:IntHashSet=IntHashSet()
		override fun match(value:Int):Boolean{
			return _items.contains(value)
		}
		operator fun set(index:Int,value:Boolean) {
			if (value) _items.add(index) else _items.remove(index)
		}
		override fun add(index:Int):AbstractNumberSetFilter{
			if (index < staticCount) {
				// A low value gets a fresh bit array, while this hash set keeps holding the high
				// values.
				val a=BitSetFilter(staticCount);
				a[index]=true;
				return DynamicFilter(a, this, staticCount);
			}
			else {
				set(index,true)
				return this
			}
		}

	}

	private class DynamicFilter(private val bitSetFilter:BitSetFilter,private val  hashSetFilter:HashSetFilter,staticCount:Int) :AbstractNumberSetFilter(staticCount){
		override fun match(value:Int):Boolean{
			// The static count splits the two parts, so every value lives in exactly one of them.
			return if(value<bitSetFilter.staticCount){bitSetFilter.match(value)}else{hashSetFilter.match(value)}
		}
		operator fun set(index:Int,value:Boolean) {
			if (index < bitSetFilter.staticCount) {
				bitSetFilter[index]=value;
			}
			else {
				hashSetFilter[index]=value;
			}
		}

		override fun add(index:Int):AbstractNumberSetFilter{
			set(index,true)
			return this;
		}
	}

	private class Int64Filter(staticCount:Int):AbstractNumberSetFilter(staticCount){
		private var word:Long=0;
		override fun match(value:Int):Boolean{
			// The value < 64 check is needed because a shift by 64 or more would wrap and test a
			// low bit.
			return value <64 && (word and (1L shl value)) != 0L;
		}
		operator fun set(index:Int,value:Boolean) {
			require(index >= 0 && index < 64);
			word=if (value) word or (1L shl index) else word and (1L shl index).inv();
		}
		override fun add(index:Int):AbstractNumberSetFilter{

			if (index < 64) {
				set(index, true);
				return this;
			}
			else if (index < staticCount) {
				// The 64 bits already set carry over as word 0, which always exists because
				// staticCount is at least 64.
				val  result=BitSetFilter(staticCount,word);
				result[index]=true;
				return result;
			}
			else {
				val bitSetFilter = BitSetFilter(staticCount, word);
				val hashSetFilter = HashSetFilter(staticCount);
				hashSetFilter[index]=true;
				return DynamicFilter(bitSetFilter, hashSetFilter, staticCount);
			}
		}
	}

	private class TwoElementFilter(private val first:Int,private val second:Int,staticCount:Int):AbstractNumberSetFilter(staticCount){
		override fun match(value:Int):Boolean{
			return value == first || value == second;
		}

		override fun add(index:Int):AbstractNumberSetFilter{
			// A value already present leaves the filter unchanged, so adding the same value twice
			// is harmless.
			if (match(index)) {
				return this;
			}
			else if (first < 64 && second < 64 && index < 64) {
				val result=Int64Filter(staticCount);
				result[first]=true;
				result[second]=true;
				result[index]=true;
				return result;
			}
			else if (first < staticCount && second < staticCount && index < staticCount) {
				val result=BitSetFilter(staticCount);
				result[first]=true;
				result[second]=true;
				result[index]=true;
				return result;
			}
			else if (first >= staticCount && second >= staticCount && index >= staticCount) {
				val result=HashSetFilter(staticCount);
				result[first]=true;
				result[second]=true;
				result[index]=true;
				return result;
			}
			else {
				val result=DynamicFilter(BitSetFilter(staticCount), HashSetFilter(staticCount), staticCount);
				result[first]=true;
				result[second]=true;
				result[index]=true;
				return result;
			}
		}
	}

	private class OneElementFilter(private val item:Int,staticCount:Int):AbstractNumberSetFilter(staticCount){

		override fun match(value:Int):Boolean{
			return value == item;
		}
		override fun add(index:Int):AbstractNumberSetFilter{
			return if (match(index)) this else TwoElementFilter(item, index, staticCount);
		}
	}

	private class AlwaysFalseFilter(staticCount:Int):AbstractNumberSetFilter(staticCount){
		override fun match(value:Int):Boolean{
			return false;
		}
		override fun add(index:Int):AbstractNumberSetFilter{
			return OneElementFilter(index, staticCount);
		}
	}

	/**
	 * Wraps any filter and inverts its answer, so it matches every value the wrapped filter
	 * rejects.
	 */
	private class ReverseNumberSetFilter(private val numberSetFilter:INumberSetFilter):INumberSetFilter{
		override fun match(value:Int):Boolean{
			return !numberSetFilter.match(value);
		}
	}

}
