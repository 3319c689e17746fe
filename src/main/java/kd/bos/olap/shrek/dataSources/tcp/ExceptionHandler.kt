/*
 * Turns channel failures into ERROR messages on the response queue, so whoever reads that queue
 * gets the failure as an ordinary message. Outbound connect and write calls get a listener on
 * their promise. If the call fails, the listener queues the cause and closes the channel.
 * Exceptions reaching this handler are handled the same way. If the channel goes inactive while
 * the queue is still open, a generic error is queued.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.net.SocketAddress
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.util.JsonHelper

class ExceptionHandler(private val responseQueue: OneToOneQueue<RequestMessageInfo.MessageInfo>) : ChannelDuplexHandler() {

    override fun connect(ctx: ChannelHandlerContext, remoteAddress: SocketAddress, localAddress: SocketAddress, promise: ChannelPromise) {
        ctx.connect(remoteAddress, localAddress, createFailureChannelPromise(ctx, promise))
    }

    override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        ctx.write(msg, createFailureChannelPromise(ctx, promise))
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        // A closed queue gets no inactivity error. The inactive event is not passed on to later
        // handlers.
        if (!responseQueue.isClosed) {
            putException(RuntimeException("channel is inactive!"))
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        putException(cause)
        // Closing leads to channelInactive here, so a second error can be queued if the queue is
        // still open.
        ctx.close()
    }

    // Reports a failed connect/write to the response queue and closes the channel
    private fun createFailureChannelPromise(ctx: ChannelHandlerContext, promise: ChannelPromise): ChannelPromise {
        // addListener returns the same promise, so the caller still sees the real outcome of the
        // connect or write.
        return promise.addListener(ChannelFutureListener {
            if (!it.isSuccess) {
                putException(it.cause())
                ctx.close()
            }
        })
    }

    private fun putException(cause: Throwable) {
        // The error text is the cause wrapped in ExceptionInfo and serialised to JSON.
        val errorMessage = RequestMessageInfo.MessageInfo.newBuilder()
                .setType(RequestMessageInfo.Type.ERROR)
                .setError(RequestMessageInfo.Error.newBuilder().setMessage(JsonHelper.mapper.writeValueAsString(ExceptionInfo(cause))).build())
                .build()
        responseQueue.put(errorMessage)
    }
}
