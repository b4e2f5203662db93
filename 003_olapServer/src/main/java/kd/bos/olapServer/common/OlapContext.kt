/*
 * Keeps a per-thread stack of context values as a chain of immutable nodes, where each node points
 * to its parent and records its depth. push and pop change the thread's top node and must be
 * called in matching pairs with the same object, which withContext does for its caller. newContext
 * instead installs a whole chain and afterwards clears the thread's slot to null. tryGetContext
 * lets code deep in a call find the nearest enclosing value of a given type without passing it
 * through parameters.
 */
package kd.bos.olapServer.common

/**
 * OlAP内部上下文对象。
 */
class OlapContext private constructor(private val parent: OlapContext?, private val contextValue: Any, private val stackSize: Int) {
    /**
     * 递归读取上下文，直到找到指定类型的上下文
     */
    private fun <T : Any> tryGetContext(contextType: Class<T>)
            : T? {
        // Walks from the innermost node outwards, so when several values match the type, the one
        // pushed most recently wins.
        var ctx: OlapContext? = this
        while (ctx != null) {
            if (contextType.isAssignableFrom(ctx.contextValue.javaClass)) {
                return ctx.contextValue as T
            }
            ctx = ctx.parent
        }
        return null
    }

    override fun toString(): String {
        val sb = StringBuilder()
        var ctx: OlapContext? = this
        while (ctx != null) {
            // Prints the innermost node first, one line per node; for example, pushing a and then
            // b gives [1]:b followed by [0]:a.
            sb.appendln("[${ctx.stackSize}]:${ctx.contextValue}")
            ctx = ctx.parent
        }
        return sb.toString()
    }

    /**
     * 当前的上下文对象
     */
    companion object {
        private val current: ThreadLocal<OlapContext> = ThreadLocal() // 用于存储当前上下文的线程本地变量

        /**
         * 获取当前的上下文对象
         */
        internal val currentContext: OlapContext?
            get() = current.get()

        /**
         * 将指定上下文设为当前上下文并执行动作，结束后清除当前上下文
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R) : R {
            try {
                current.set(parent)
                return action()
            } finally {
                current.set(null)
            }
        }

        /**
         * 将指定上下文设为当前上下文并执行动作，结束后清除当前上下文
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Exception) -> R) : R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Exception) {
                return catchAction(ex)
            } finally {
                current.set(null)
            }
        }

        /**
         * 将指定上下文设为当前上下文并执行动作，结束后清除当前上下文
         */
        fun <R> newContext(parent: OlapContext?, action: () -> R, catchAction: (Throwable) -> R, finallyAction: () -> Unit) : R {
            try {
                current.set(parent)
                return action()
            } catch (ex: Throwable) {
                return catchAction(ex)
            } finally {
                // The thread's slot is cleared even if finallyAction throws.
                try {
                    finallyAction()
                } finally {
                    current.set(null)
                }
            }
        }

        /**
         * 递归读取上下文，直到找到指定类型的上下文
         */
        fun <T : Any> tryGetContext(contextType: Class<T>): T? {
            return current.get()?.tryGetContext(contextType)
        }

        /**
         * 当前上下文变更
         */
        fun push(context: Any) {
            val c = current.get()
            // Depth starts at 0 for the first push on an empty thread, and the check allows depths
            // 0 through 256, so the 258th nested push throws.
            val stackSize = c?.stackSize?.plus(1) ?: 0
            if (stackSize > 256) throw RuntimeException("Context stack overflow error.($stackSize) \r\n" + c.toString())
            val newC = OlapContext(c, context, stackSize)
            current.set(newC)
        }

        /**
         * 当前上下文变更
         */
        fun pop(context: Any) {
            val c = current.get()
            if (c != null) {
                // The objects are compared by identity, so an equal but distinct object fails;
                // when the thread has no context, pop does nothing.
                require(context === c.contextValue) { "内部异常，上下文处理不一致" }
                current.set(c.parent)
            }
        }

        /**
         * 在指定上下文中执行动作
         */
        inline fun withContext(context: Any, action: () -> Unit) {
            try {
                push(context)
                action()
            } finally {
                pop(context)
            }
        }

        /**
         * 在指定上下文中执行动作
         */
        inline fun <R> withContext(context: Any, action: () -> R, finallyAction: () -> Unit) : R {
            try {
                push(context)
                return action()
            } finally {
                // finallyAction runs while the context is still pushed, and the pop happens even
                // if finallyAction throws.
                try {
                    finallyAction()
                } finally {
                    pop(context)
                }
            }
        }
    }
}
