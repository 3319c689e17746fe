/*
 * Pushes each inbound MessageInfo onto the response queue unchanged, where it waits for the reader
 * of that queue.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

/**
 * The base class passes messages of other types on down the pipeline.
 */
class OlapClientHandle(private val responseQueue: OneToOneQueue<RequestMessageInfo.MessageInfo>) : SimpleChannelInboundHandler<RequestMessageInfo.MessageInfo>() {

    override fun channelRead0(ctx: ChannelHandlerContext, messageInfo: RequestMessageInfo.MessageInfo) {
        responseQueue.put(messageInfo)
    }
}
