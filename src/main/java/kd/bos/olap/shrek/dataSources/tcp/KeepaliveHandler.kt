/*
 * Sends a HEARTBEAT message on the first writer-idle event of the channel. It holds no per-channel
 * state, which is why one instance may be shared across pipelines.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.timeout.IdleStateEvent

@ChannelHandler.Sharable
class KeepaliveHandler : ChannelInboundHandlerAdapter() {
    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        // Only the first event of an idle spell is matched. The heartbeat is itself a write, so
        // about five idle seconds later another first event can occur.
        if (evt === IdleStateEvent.FIRST_WRITER_IDLE_STATE_EVENT) {
            ctx.channel().writeAndFlush(heartBeatMessage)
        }
        super.userEventTriggered(ctx, evt)
    }

    /**
     * Each read of this property builds a fresh, unbuilt message builder.
     */
    private val heartBeatMessage: RequestMessageInfo.MessageInfo.Builder
        get() = RequestMessageInfo.MessageInfo.newBuilder().setType(RequestMessageInfo.Type.HEARTBEAT)
}
