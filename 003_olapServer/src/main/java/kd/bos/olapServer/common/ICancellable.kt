package kd.bos.olapServer.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer.tools.Res

interface ICancellable {
    /// <summary>
    /// 通知取消操作
    /// </summary>
    fun cancel(ex: Exception);

    /// <summary>
    /// 通知取消操作
    /// </summary>
    fun cancel() {
        // Default overload wraps a localized CancellationException so the cancellation carries a
        // cause.
        cancel(CancellationException(Res.format(Res.CancelCommadException_1)));
    }

    /// <summary>
    /// 取消时产生的异常
    /// </summary>
    val exception: Exception?;

    /// <summary>
    /// 是否取消操作
    /// </summary>
    val isCancel: Boolean;
}
