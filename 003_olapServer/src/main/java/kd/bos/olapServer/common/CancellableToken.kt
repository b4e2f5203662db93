/*
 * Provides cooperative cancellation for computations that share an ICancellable through
 * OlapContext. withCancellable puts a Cancellable on the context if none is there and records any
 * exception on it. Long loops call canContinue on the token from continueToken, which throws once
 * the shared cancellable holds an exception or a timeout expires.
 */
package kd.bos.olapServer.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer.tools.Res

object CancellableToken {
    fun <R> withCancellable(body: Function0<R>, catchBody: Function1<Exception, R>? = null, finallyBody: Function0<Unit>? = null): R {
        // myCt is non-null only when this call created and pushed the cancellable, so only the
        // outermost call pops it.
        val (myCt, cancelToken) = OlapContext.tryGetContext(ICancellable::class.java).let {
            if (it == null) createCancellable().let { ct -> OlapContext.push(ct); Pair(ct, ct) } else null to it
        }

        try {
            val result = body()
            // Work on another thread may have cancelled the shared token while the body still
            // returned normally, so that exception is raised here.
            cancelToken.exception?.let { throw it }
            return result
        } catch (ex: Exception) {
            // Recording the failure on the shared token lets other loops polling it stop. The
            // first recorded exception is kept, since Cancellable ignores later ones.
            cancelToken.cancel(ex)
            catchBody?.invoke(ex)
            throw ex
        } finally {
            myCt?.let { OlapContext.pop(it) }
            finallyBody?.invoke()
        }
    }

    private fun throwException(cancellable: ICancellable) {
        var ex = cancellable.exception
        var checkCount = 0
        // waits until the exception of the cancelled token becomes visible
        while (ex == null) {
            ex = cancellable.exception
            // After Int.MAX_VALUE empty reads, a generic CancellationException is thrown instead
            // so the loop ends.
            if (++checkCount == Int.MAX_VALUE) {
                ex = CancellationException(Res.format(Res.CancelCommadException_1))
            }
        }

        throw ex
    }

    val continueToken: IContinueToken
        get() {
            // An IContinueToken and an ICancellable together give a LazyToken. Only a token gives
            // that token, and only a cancellable gives a proxy that checks it. With neither, the
            // result always continues.
            return OlapContext.tryGetContext(IContinueToken::class.java).let { token ->
                OlapContext.tryGetContext(ICancellable::class.java).let { ct ->
                    token?.let { t ->
                        if (ct == null) t else LazyToken(t, ct)
                    } ?: ct?.let { it.toContinueToken() } ?: EmptyContinueToken
                }
            }
        }

    fun createCancellable(): ICancellable = Cancellable()

    fun ICancellable.withTimeout(timeout: Long = computingTimeOut): IContinueToken = TimeoutToken(timeout, this)

    fun ICancellable.toContinueToken(): IContinueToken = ContinueTokenProxy(this)

    private class ContinueTokenProxy(private val parent: ICancellable) : IContinueToken {
        override fun canContinue(): Boolean {
            if (this.parent.isCancel) {
                throwException(this.parent)
            }

            return true
        }
    }

    private class TimeoutToken(private val timeOut: Long, private val cancellable: ICancellable) : IContinueToken {
        private var _timeOutStamp: Long

        init {
            // Seconds become nanoseconds; for example, 20 gives now plus 20,000,000,000 ns. A
            // timeout of zero or less stores -1, which turns the check off.
            this._timeOutStamp = if (timeOut > 0L) System.nanoTime() + timeOut * 1000000000 // timeout is seconds based.
            else -1L
        }

        override fun canContinue(): Boolean {
            if (this._timeOutStamp > 0L && System.nanoTime() > this._timeOutStamp) {
                // Setting -2 makes later calls pass the check, so the timeout throws only once;
                // the exception also cancels the shared cancellable.
                this._timeOutStamp = -2L
                val ex = CancellationException(Res.format(Res.ComputingContextException_1, this.timeOut, ""))
                this.cancellable.cancel(ex)
                throw ex
            }

            return true
        }
    }

    private class LazyToken(private val parent: IContinueToken, private val cancellable: ICancellable) : IContinueToken {
        private var _checkCount: Int

        init {
            this._checkCount = 0
        }

        /**
         * Cancellation is checked on every call, but the parent is consulted only when the counter
         * passes 100000. The counter goes from 0 to 100001, so that happens once every 100002
         * calls, after which it resets.
         */
        override fun canContinue(): Boolean {
            if (this.cancellable.isCancel) {
                throwException(this.cancellable)
            }

            val i = this._checkCount
            this._checkCount++

            if (i > 100000) {
                this._checkCount = 0
                return this.parent.canContinue()
            } else return true
        }
    }

    private object EmptyContinueToken : IContinueToken {
        override fun canContinue() = true
    }

    private class Cancellable : ICancellable {
        @Volatile
        private var _ex: Exception? = null

        override fun cancel(ex: Exception) {
            // The lock makes the first cancel win even when several threads cancel at once.
            synchronized(this) {
                if (this._ex == null) {
                    this._ex = ex
                }

                Unit
            }

        }

        override val exception: Exception? get() = this._ex

        override val isCancel get() = this._ex != null
    }
}
