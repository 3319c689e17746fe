// Stand-in for the OLAP cube server, which cannot be had here: not the real server. It serves the
// in-memory Catalog of StandInCatalog.kt on 127.0.0.1 in both wire formats of the client library:
// HTTP (POST <datasource>/query, /write, ...) and TCP (varint32-framed RequestMessageInfo messages).
package standin

import com.google.protobuf.ByteString
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Data
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Error
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Property
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type

/** Both servers over one catalog; port 0 takes any free port. */
class StandInServer(httpPort: Int = 0, tcpPort: Int = 0, serverVersion: String = "9.6") : Closeable {
    val catalog = Catalog(serverVersion)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    private val executor = Executors.newCachedThreadPool()
    private val group = NioEventLoopGroup()
    private val tcp: Channel

    init {
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = executor
        http.start()
        tcp = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(ProtobufVarint32FrameDecoder(), ProtobufDecoder(MessageInfo.getDefaultInstance()),
                        ProtobufVarint32LengthFieldPrepender(), ProtobufEncoder(), TcpSession(catalog))
                }
            }).bind("127.0.0.1", tcpPort).sync().channel()
    }

    /** The datasource of an HTTP connection string. */
    val httpDataSource get() = "http://127.0.0.1:${http.address.port}/olap"

    /** The datasource of a TCP connection string. */
    val tcpDataSource get() = "127.0.0.1:${(tcp.localAddress() as InetSocketAddress).port}"

    private fun handle(exchange: HttpExchange) {
        try {
            val headers = exchange.requestHeaders
            val cubeName = headers.getFirst("cubeName") ?: ""
            val session = Session(headers.getFirst("sandBoxIdentity"))
            when (val path = exchange.requestURI.path.substringAfterLast('/')) {
                "query" -> {
                    val encoding = contentEncoding(headers.getFirst("Accept-Encoding"))
                    val body = encode(catalog.query(session, cubeName, mapper.readTree(exchange.requestBody)), encoding)
                    if (encoding.isNotEmpty()) exchange.responseHeaders.add("Content-Encoding", encoding)
                    reply(exchange, body)
                }
                "write" -> {
                    val body = exchange.requestBody.readBytes()
                    val end = body.indexOf('\n'.code.toByte()).let { if (it < 0) body.size else it }
                    val command = mapper.readTree(body.copyOf(end))
                    catalog.save(session, cubeName, command, body.inputStream(end, body.size - end), command.path("type").asText())
                    reply(exchange, null)
                }
                "updateMetadata", "computing", "batch" -> {
                    catalog.execute(session, cubeName, mapper.readTree(exchange.requestBody))
                    reply(exchange, null)
                }
                "function" -> reply(exchange, mapper.writeValueAsBytes(catalog.function(cubeName, mapper.readTree(exchange.requestBody))))
                "backup.v2" -> {
                    val bytes = catalog.backup(cubeName)
                    exchange.responseHeaders.add("Content-Disposition", "attachment;filename=$cubeName.bak")
                    reply(exchange, bytes)
                }
                "recovery.v2" -> {
                    catalog.recover(mapper.readTree(headers.getFirst("command")), exchange.requestBody.readBytes())
                    reply(exchange, null)
                }
                else -> fail("unknown path $path")
            }
        } catch (e: Exception) {
            reply(exchange, mapper.writeValueAsBytes(ExceptionInfo(e)), 500)
        }
    }

    private fun reply(exchange: HttpExchange, body: ByteArray?, status: Int = 200) {
        exchange.sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    override fun close() {
        http.stop(0)
        executor.shutdown()
        tcp.close().sync()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync()
    }
}

/** One TCP connection: its session, the encoding asked at login, and the save or recovery being received. */
private class TcpSession(private val catalog: Catalog) : SimpleChannelInboundHandler<MessageInfo>() {
    private val session = Session()
    private var encoding = ""
    private var request: MessageInfo? = null
    private val data = ByteArrayOutputStream()

    override fun channelRead0(ctx: ChannelHandlerContext, message: MessageInfo) {
        try {
            when (message.type) {
                Type.AUTHORIZATION -> {
                    encoding = contentEncoding(message.authorization.acceptEncoding)
                    send(ctx, Type.EOF, "serverVersion" to catalog.serverVersion)
                }
                Type.QUERY -> {
                    val body = encode(catalog.query(session, message.query.cubeName, mapper.readTree(message.query.command)), encoding)
                    send(ctx, Type.DATA, "Content-Encoding" to encoding)
                    for (start in body.indices step CHUNK) send(ctx, Type.DATA, bytes = body.copyOfRange(start, minOf(start + CHUNK, body.size)))
                    send(ctx, Type.EOF)
                }
                Type.SAVE, Type.RECOVERY -> {
                    request = message
                    data.reset()
                }
                Type.DATA -> data.write(message.data.bytes.toByteArray())
                Type.EOF -> {
                    val started = request ?: fail("EOF without a save or recovery")
                    request = null
                    if (started.type == Type.SAVE)
                        catalog.save(session, started.save.cubeName, mapper.readTree(started.save.command), data.toByteArray().inputStream(), "save.v3")
                    else
                        catalog.recover(mapper.readTree(started.recovery.command), data.toByteArray())
                    send(ctx, Type.EOF)
                }
                Type.COMPUTE -> execute(ctx, message.compute.cubeName, message.compute.command)
                Type.METADATA -> execute(ctx, message.metadata.cubeName, message.metadata.command)
                Type.BATCH -> execute(ctx, message.batch.cubeName, message.batch.command)
                Type.FUNCTION -> {
                    send(ctx, Type.DATA, bytes = mapper.writeValueAsBytes(catalog.function(message.function.cubeName, mapper.readTree(message.function.command))))
                    send(ctx, Type.EOF)
                }
                Type.BACKUP -> {
                    val bytes = catalog.backup(message.backup.cubeName)
                    send(ctx, Type.DATA, "Content-Disposition" to "attachment;filename=${message.backup.cubeName}.bak")
                    send(ctx, Type.DATA, bytes = bytes)
                    send(ctx, Type.EOF)
                }
                Type.COMMIT -> catalog.commit(session).also { send(ctx, Type.EOF) }
                Type.ROLLBACK -> catalog.rollback(session).also { send(ctx, Type.EOF) }
                Type.AUTOCOMMIT -> catalog.autoCommit(session, message.autoCommit.isAutoCommit).also { send(ctx, Type.EOF) }
                else -> {} // HEARTBEAT: no reply, or it would be taken for the answer to the next command
            }
        } catch (e: Exception) {
            request = null
            ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.ERROR)
                .setError(Error.newBuilder().setMessage(mapper.writeValueAsString(ExceptionInfo(e)))).build())
        }
    }

    private fun execute(ctx: ChannelHandlerContext, cubeName: String, command: String) {
        catalog.execute(session, cubeName, mapper.readTree(command))
        send(ctx, Type.EOF)
    }

    private fun send(ctx: ChannelHandlerContext, type: Type, property: Pair<String, String>? = null, bytes: ByteArray? = null) {
        val message = MessageInfo.newBuilder().setType(type)
        property?.let { message.addExtProperties(Property.newBuilder().setKey(it.first).setValue(it.second)) }
        bytes?.let { message.setData(Data.newBuilder().setBytes(ByteString.copyFrom(it))) }
        ctx.writeAndFlush(message.build())
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        catalog.dropSandbox(session)
    }

    companion object {
        const val CHUNK = 64 * 1024
    }
}

/** Starts the stand-in: arguments are the HTTP and the TCP port (0 or none: any free port). */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
    println("OLAP stand-in server (not the real server)")
    println("HTTP datasource: ${server.httpDataSource}")
    println("TCP datasource: ${server.tcpDataSource}")
}
