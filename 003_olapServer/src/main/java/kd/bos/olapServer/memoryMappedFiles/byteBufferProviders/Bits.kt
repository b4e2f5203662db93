package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.Method

import sun.misc.Unsafe

/**
 * Low-level helpers for the mapped buffers: the Unsafe instance, byte-order swaps, big-endian longs
 * in byte arrays, and the JDK's native map/unmap of file regions.
 */
object Bits {
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }
            .get(null) as Unsafe

    val BYTE_ARRAY_OFFSET: Int = unsafe.arrayBaseOffset(ByteArray::class.java)

    /**
     * Whether the platform allows unaligned access to multi-byte values, as the JDK decides it.
     */
    val unaligned: Boolean = System.getProperty("os.arch") in
            setOf("i386", "x86", "amd64", "x86_64", "ppc64", "ppc64le", "aarch64", "s390x")

    /**
     * FileChannelImpl.map0(prot, position, length, isSync): maps a file region and returns its
     * address. Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
     */
    val mapMethod: Method by lazy {
        Class.forName("sun.nio.ch.FileChannelImpl").getDeclaredMethod("map0",
                Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }
    }

    /**
     * Static FileChannelImpl.unmap0(address, length).
     */
    val unmapMethod: Method by lazy {
        Class.forName("sun.nio.ch.FileChannelImpl").getDeclaredMethod("unmap0",
                Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
                .apply { isAccessible = true }
    }

    /**
     * Rounds size up to a multiple of 4096, e.g. 5000 gives 8192.
     */
    fun roundTo4096(size: Long): Long {
        return (size + 4095L) and 4095L.inv()
    }

    fun reverseBytes(value: Short): Short = java.lang.Short.reverseBytes(value)

    fun reverseBytes(value: Long): Long = java.lang.Long.reverseBytes(value)

    /**
     * Writes value into bytes[offset..offset + 7], most significant byte first.
     */
    fun putLongB(value: Long, bytes: ByteArray, offset: Int) {
        for (i in 0 until 8) {
            bytes[offset + i] = (value shr (56 - 8 * i)).toByte()
        }
    }

    fun getLongB(bytes: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            result = (result shl 8) or (bytes[offset + i].toLong() and 0xFF)
        }
        return result
    }
}
