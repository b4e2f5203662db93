/*
 * Runs one background thread that drains and flushes cube message plugins signalled by their
 * writers. The thread drains each signalled plugin via tryWriteQueueMessage and remembers it. It
 * calls tryFlush on the remembered plugins when no signal arrives for 500 ms, and plugins whose
 * lock is busy are retried later. close posts a sentinel and waits up to 20 seconds for the
 * thread.
 */
package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.common.NotSupportedException
import kotlin.concurrent.thread

abstract class OlapMessagePlugin<TMessage, TCubePlugin : CubeMessagePlugin<TMessage>>(
    pluginContext: OlapWorkspacePluginContext,
    autoCreateCubePlugin: Boolean = false,
) : OlapWorkspaceBasicPlugin<TCubePlugin>(pluginContext, autoCreateCubePlugin), Closeable {

    protected abstract fun onError(ex: Throwable)

    internal fun internalOnError(ex: Throwable) {
        onError(ex)
    }


    inner class BackgroundConsumer() {

        /**
         * Holds signalled cube plugins and the close sentinel; put blocks while 1024 entries are
         * waiting.
         */
        private val _dirtyPlugins = ArrayBlockingQueue<Any>(Queue_Capacity, false)

        private var _isClosed = false

        fun signalWrite(cubePlugin: CubeMessagePlugin<TMessage>) {
            _dirtyPlugins.put(cubePlugin)
        }

        /**
         * Plugins drained but not yet flushed; touched only by the consumer thread.
         */
        private val _needFlushPlugins = HashSet<CubeMessagePlugin<TMessage>>()

        @Suppress("NAME_SHADOWING")
        fun run() {
            while (true) {
                try {
                    // Waits with a 500 ms timeout only when something needs flushing; a null
                    // result is that timeout and triggers flush.
                    val msg = if (_needFlushPlugins.isNotEmpty()) {
                        _dirtyPlugins.poll(500, TimeUnit.MILLISECONDS)
                    } else {
                        _dirtyPlugins.take()
                    }

                    if (msg == null) {
                        flush()
                    } else if (msg === closeThreadMessage) {
                        break
                    } else if (msg is CubeMessagePlugin<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val msg = msg as CubeMessagePlugin<TMessage>
                        writeMessage(msg)
                    } else {
                        throw NotSupportedException()
                    }
                } catch (ex: Throwable) {
                    try {
                        onError(ex)
                    } catch (ex2: Throwable) {
                        println(ex2.message)
                        ex2.printStackTrace()
                    }
                }
                if (_isClosed) {
                    break
                }
            }
        }

        private fun writeMessage(cubePlugin: CubeMessagePlugin<TMessage>) {
            if (cubePlugin.tryWriteQueueMessage()) {
                _needFlushPlugins.add(cubePlugin)
            } else {
                // The lock is held by another thread, so the plugin is requeued and the thread
                // yields to let the holder finish.
                _dirtyPlugins.put(cubePlugin)
                Thread.yield()
            }
        }

        private fun flush() {
            if (_needFlushPlugins.isNotEmpty()) {
                val reTryList = ArrayList<CubeMessagePlugin<TMessage>>()
                // Plugins whose tryFlush found the lock busy stay in the set for the next round.
                for (element in _needFlushPlugins) {
                    if (!element.tryFlush()) {
                        reTryList.add(element)
                        Thread.yield()
                    }
                }
                _needFlushPlugins.clear()
                _needFlushPlugins.addAll(reTryList)
            }
        }

        @Suppress("unused")
        val isClosed: Boolean
            get() = _isClosed

        /**
         * The sentinel wakes a blocked take; the loop also stops after the next message once the
         * flag is set.
         */
        fun close() {
            _isClosed = true
            _dirtyPlugins.put(closeThreadMessage)
        }
    }

    companion object {

        private val closeThreadMessage = Any()

        private const val Queue_Capacity = 1024
    }

    private val _consumer = BackgroundConsumer()

    /**
     * Declared after _consumer so the consumer exists when the thread starts it during
     * construction.
     */
    private val _thread = thread(name = this::class.java.name) {
        _consumer.run()
    }

    internal fun internalSignalWrite(cubePlugin: CubeMessagePlugin<TMessage>) {
        _consumer.signalWrite(cubePlugin)
    }

    protected fun writeMessage(cubeName: String, msg: TMessage) {
        // When getOrCreateCubePlugin returns null, the message is not written.
        getOrCreateCubePlugin(cubeName)?.write(msg)
    }

    @Suppress("unused")
    val isClosed
        get() = _consumer.isClosed

    override fun close() {
        if (!isClosed) {
            _consumer.close()
            _thread.join(20_000)
        }
    }
}
