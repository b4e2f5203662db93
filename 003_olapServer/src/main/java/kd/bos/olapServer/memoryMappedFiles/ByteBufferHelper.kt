/*
 * Looks up, once through reflection on the JDK's DirectByteBuffer class, the Unsafe instance held
 * in its static unsafe field and its address() method, and exposes both to callers.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.lang.reflect.Method

import sun.misc.Unsafe

/**
 * 内存映射助手类
 */
internal object ByteBufferHelper {
    val unsafeValue: Unsafe;
    val addressMethod: Method;
    val directByteBufferClass: Class<*>

    init {
        directByteBufferClass = Class.forName("java.nio.DirectByteBuffer");
        val unsafeField = directByteBufferClass.getDeclaredField("unsafe");
        unsafeField.setAccessible(true);
        // Passing null works because the field is static. If the class or field cannot be found,
        // initializing this object throws.
        unsafeValue = unsafeField.get(null) as Unsafe;
        addressMethod =directByteBufferClass.getMethod("address");
        addressMethod.setAccessible(true);
    }
}
