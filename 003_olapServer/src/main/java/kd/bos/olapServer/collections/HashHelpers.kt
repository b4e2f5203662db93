package kd.bos.olapServer.collections

internal object HashHelpers {

    // This is the maximum prime smaller than Array.MaxArrayLength.
    const val MaxPrimeArrayLength = 0x7FEFFFFD

    const val HashPrime = 101

    // Table of prime numbers to use as hash table sizes. A typical resize algorithm would pick the smallest prime number in this
    // array that is larger than twice the previous capacity. Suppose our Hashtable currently has capacity x and
    // enough elements are added such that a resize needs to occur.  Resizing first computes 2x then finds
    // the first prime in the table larger than this value.  The
    // specific choice of prime numbers in use is unimportant.
    val primes = arrayOf<Int>(
            7, 163, 14591, 75431, 324449,
            1395263, 4999559, 9999161, 19998337, 39996683,
            79993367, 159986773, 319973567, 639947149, 1279894313,
            2085579079)


    // GetPrime returns the smallest prime from the primes array, which is great than or equal to min.
    fun GetPrime(min: Int): Int {
        // A negative min throws IllegalArgumentException.
        require(min >= 0)

        // Table gaps are wide: GetPrime(200) returns 14591.
        for (i in 0 until primes.size) {
            val prime = primes[i]
            if (prime >= min) return prime
        }

        // outside of our predefined table.
        // compute the hard way.
        var i2 = min or 1
        // Reached only above 2085579079. Tries odd candidates and skips primes where p - 1 is a
        // multiple of HashPrime.
        while (i2 < java.lang.Integer.MAX_VALUE) {
            if (IsPrime(i2) && (i2 - 1) % HashPrime != 0)
                return i2
            i2 += 2
        }
        return min
    }

    fun ExpandPrime(oldSize: Int): Int {
        // For example, oldSize 163 gives 326, and GetPrime(326) returns 14591.
        val newSize = 2L * oldSize
        // Allow the HashMap to grow to maximum possible capacity (~2G elements) before encountering overflow.
        if (newSize > MaxPrimeArrayLength && MaxPrimeArrayLength > oldSize) {
            return MaxPrimeArrayLength
        }
        return GetPrime(newSize.toInt())
    }

    fun IsPrime(candidate: Int): Boolean {
        // Even numbers other than 2 are rejected; odd ones are trial-divided by odd divisors up to
        // the square root.
        if (candidate and 1 != 0) {
            val limit = Math.sqrt(candidate.toDouble()).toInt()
            var divisor = 3
            while (divisor <= limit) {
                if (candidate % divisor == 0)
                    return false
                divisor += 2
            }
            return true
        }
        return candidate == 2
    }
}
