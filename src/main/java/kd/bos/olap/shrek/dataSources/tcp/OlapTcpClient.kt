/*
 * Opens a Netty TCP connection to an OLAP server, logs in, and exchanges protobuf MessageInfo
 * frames one request at a time. Every reply lands in responseQueue, which the two per-client
 * handlers are given; execute, getMessageInfo and the input stream all read from that same queue.
 * start must run first, because it sets the channel that the write, execute and stream methods
 * use. Server errors arrive as ERROR messages with a JSON body and are turned into
 * OlapServerRuntimeException. close ends the queue and drops the channel, and isClosed also closes
 * a channel that has gone inactive.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.safeWrite
import kd.bos.olap.common.safeWriteAndFlush
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Authorization
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Property
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.ShiroHelper

class OlapTcpClient(private val conBuilder: OlapConnectionStringBuilder
                             , private  val userName: String
                             , private val password: String): Closeable{
    /**
     * Each take consumes the next reply in arrival order, whichever of execute, getMessageInfo or
     * the input stream asks first.
     */
    private val responseQueue = OneToOneQueue<MessageInfo>()
    private val handle = OlapClientHandle(responseQueue)
    private val exceptionHandle = ExceptionHandler(responseQueue)
    /**
     * Null before start and after close; the !! uses in the I/O methods throw in those windows.
     */
    private var _channel: Channel? = null
    private var _serverVersion: Version? = null
    var sandBoxIdentity: String? = null

    val serverVersion: Version
        get(): Version {
            // Only a successful login sets the version, so reading it before start throws.
            return this._serverVersion?:throw RuntimeException("服务端版本未知")
        }
    val persistentSandboxName: String
        get(): String {
            return this.conBuilder.persistentSandboxName
        }

    companion object {
        /**
         * Being in the companion object, one event loop group, one KeepaliveHandler instance and
         * one bootstrap serve every client.
         */
        private val group = NioEventLoopGroup()
        private val keepaliveHandler = KeepaliveHandler()
        val bootstrap = Bootstrap().group(group)
                .channel(NioSocketChannel::class.java)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel?) {
                        requireNotNull(ch)
                        // client idle detection
                        ch.pipeline().addLast(ClientIdleCheckHandler())
                        // inbound: split varint32-framed packets, then decode protobuf
                        ch.pipeline().addLast(ProtobufVarint32FrameDecoder())
                        // The frame decoder must come first so that each ProtobufDecoder call sees
                        // exactly one whole message.
                        ch.pipeline().addLast(ProtobufDecoder(MessageInfo.getDefaultInstance()))
                        // outbound: prepend varint32 length, then encode protobuf
                        ch.pipeline().addLast(ProtobufVarint32LengthFieldPrepender())
                        ch.pipeline().addLast(ProtobufEncoder())
                        // heartbeat to keep the connection alive
                        ch.pipeline().addLast(keepaliveHandler)
                    }
                })

        /**
         * Copies each key and value into a new bag in list order; an empty list gives an empty
         * bag.
         */
        fun List<Property>.toPropertyBag(): PropertyBag {
            val bag = PropertyBag()
            for (property in this)
                bag[property.key] = property.value
            return bag
        }
        /**
         * The error text is JSON for ExceptionInfo; the result takes errorMsg as its message and
         * an exception built from the same info as its cause, and is returned for the caller to
         * throw.
         */
        fun dealException(err: MessageInfo): Throwable {
            val exInfo = JsonHelper.jsonToObject(err.error.message, ExceptionInfo::class.java)
            return OlapServerRuntimeException(exInfo.errorMsg, OlapServerRuntimeException.create(exInfo))
        }
    }

    fun start() {
        try {
            val socketAddress = OlapConnectionStringBuilder.parseDatasource(this.conBuilder.dataSource)
            // sync blocks until the connection attempt finishes and rethrows its failure.
            this._channel = bootstrap.connect(socketAddress).sync().channel()
            // These handlers are added per connection because they hold this client's queue;
            // exceptionHandle sits before handle.
            this._channel!!.pipeline().addLast(exceptionHandle)
            this._channel!!.pipeline().addLast(handle)
            this.login()
        } catch (ex: Exception) {
            // A failure, including a failed login, closes the channel and ends the queue before
            // rethrowing, so no half-open client remains.
            this.close()
            throw ex
        }
    }

    private fun login() {
        val messageInfo = MessageInfo.newBuilder()
            .setType(Type.AUTHORIZATION)
            .setAuthorization(Authorization.newBuilder()
                .setClientVersion(this.clientVersion)
                .setAut(ShiroHelper.getBasicAuthorizationHeaderValue(this.userName, this.password))
                .setAutoCommit(true)
                .setAcceptLanguage(this.language)
                .setAcceptEncoding(this.encoding).build()).build()
        // Blocks until the server answers; an ERROR reply throws, so _serverVersion stays null.
        val result = this.execute(messageInfo)
        val propertyBag = result.toPropertyBag()
        this._serverVersion = Version.createVersion(propertyBag["serverVersion"])
    }

    private val encoding: String
        get(): String {
            val str = this.conBuilder["acceptEncoding"]
            // An empty acceptEncoding entry falls back to "lz4".
            return str.ifEmpty { "lz4" }
        }
    private val clientVersion: String
        get(): String {
            var version = this.conBuilder.clientVersion
            if (version.isEmpty()) {
                val currentVersion = Version.getCurrentVersion()
                // Without a configured version, the current version string is used, or "2" if
                // there is none.
                version = currentVersion?.stringValue?:"2"
            }
            return version
        }
    private val language: String
        get(): String {
            var language = this.conBuilder.language
            if (language.isEmpty()) {
                // For example, a default locale of en_US sends "en_US".
                language = Locale.getDefault().toString()
            }
            return language
        }

    fun beforeExecute() {
        // Non-blocking: an empty queue means no stale reply, and the command may go ahead.
        val take = this.responseQueue.tryTake()
        if (take == null)
            return

        when (take.type) {
            // A leftover ERROR is thrown now, and any other leftover means an earlier reply was
            // not fully read; either way the new command is not sent.
            Type.ERROR -> throw dealException(take)
            else -> throw RuntimeException("尚有未处理的命令 " + take.type)
        }
    }

    fun writeAndFlush(messageInfo: MessageInfo) {
        _channel!!.safeWriteAndFlush(messageInfo)
    }

    fun write(messageInfo: MessageInfo){
        _channel!!.safeWrite(messageInfo)
    }

    /**
     * Expects exactly one reply per request: EOF returns its extended properties, ERROR throws the
     * server exception, and any other type throws.
     */
    fun execute(messageInfo: MessageInfo): List<Property> {
        this.beforeExecute()
        writeAndFlush(messageInfo)
        val take = this.responseQueue.take()
        when (take.type) {
            Type.EOF -> return take.extPropertiesList
            Type.ERROR -> throw dealException(take)
            else -> throw RuntimeException("非法指令 " + take.type)
        }
    }

    fun createOutputStream(): OutputStream {
        return TcpDataWriter(this._channel!!)
    }

    fun createInputStream(): InputStream {
        // Shares the reply queue, so streamed data must be read out before the next execute, or
        // beforeExecute throws.
        return OlapTcpDataInputStream(this.responseQueue)
    }

    /**
     * An ERROR reply throws unless ERROR itself was asked for; null accepts any type, while a
     * different non-error type fails require with IllegalArgumentException.
     */
    @Throws(Throwable::class)
    fun getMessageInfo(requireType: Type?): MessageInfo {
        val take = this.responseQueue.take()
        if(take.type==Type.ERROR&&requireType!=Type.ERROR){
            throw dealException(take)
        }
        if(requireType!=null) require(take.type == requireType)
        return take
    }

    override fun close() {
        _channel?.also {
            // The queue is ended before the channel closes; a second close does nothing because
            // _channel is then null.
            this.responseQueue.endPut()
            it.close()
            _channel = null
        }
    }

    val isClosed: Boolean
        get() {
            // Reading this has a side effect: an inactive channel is closed here, and a null
            // channel counts as closed.
            var close = false
            _channel?.let{
                if(!it.isActive){
                    this.close()
                    close = true
                }
            }?: kotlin.run { close = true }

            return close
        }
}
