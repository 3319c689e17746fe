/*
 * Sends one OLAP command to a server through an OlapTcpClient and returns the reply in the form
 * the caller asked for. The server version is checked once when the object is built. Each request
 * path then rejects a closed connection, puts the command as JSON into a RequestMessageInfo
 * message with a request type, and hands it to the client. The message-building paths all go
 * through getSendCommandInfo, which respects the client's persistent sandbox. Queries and
 * functions read the reply stream directly, save returns a writer on the same client, and sandbox
 * metadata commands update the client's sandBoxIdentity.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

import net.jpountz.lz4.LZ4BlockInputStream

/**
 * Wraps exactly one command for one cube; the execute method that fits the command's runtime type
 * must be chosen, because the others throw UnsupportedCommandInfoException or fail a cast.
 */
internal class OlapTcpCommand(
    private val cubeName: String,
    private val commandInfo: CommandInfo,
    private val tcpClient: OlapTcpClient
) : IOlapCommand {

    /**
     * Fails construction when the command declares a minimum server version above
     * tcpClient.serverVersion, so no request is ever sent to a server that is too old; a null
     * minimum skips the check.
     */
    init {
        if (commandInfo.getMinServerVersion() != null &&
            commandInfo.getMinServerVersion()!! > tcpClient.serverVersion
        ) {
            throw RuntimeException()
        }
    }

    /**
     * Chooses the command actually serialized: unchanged when the client has no persistent sandbox
     * name, otherwise checked and possibly converted for that sandbox.
     */
    private fun getSendCommandInfo(): CommandInfo {
        return if (tcpClient.persistentSandboxName.isNotEmpty()) {
            // With a persistent sandbox name but no sandbox session yet, only sandbox metadata
            // commands and IPSandboxCommand instances may pass; anything else throws here, before
            // any bytes are written.
            if (tcpClient.sandBoxIdentity == null &&
                (commandInfo !is MetadataCommandInfo ||
                        // 确保不是创建session命令
                        commandInfo.metadataType != MetadataTypes.Sandbox) &&
                // 确保不是置顶 persisent sandbox命令
                commandInfo !is IPSandboxCommand<*>
            ) {
                throw Res.getRuntimeException(Res.UnsupportedPSandboxCommandInfoException, commandInfo)
            } else if (commandInfo is IPSandboxCommand<*>) {
                // Sends the result of copyAndConvert for the persistent sandbox name instead of
                // the command as given.
                commandInfo.copyAndConvert(tcpClient.persistentSandboxName)
            } else {
                commandInfo
            }
        } else {
            commandInfo
        }
    }

    override fun executeNonQuery() {
        // Dispatches by runtime type; select, save, function, recovery and backup commands are not
        // handled here and throw.
        when (commandInfo) {
            is BatchCommandInfo -> this.executeBatch()
            is ComputingCommandInfo -> this.executeCompute()
            is MetadataCommandInfo -> this.updateMetadata()
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
        }
    }

    private fun executeBatch() {
        if(tcpClient.isClosed) throw IllegalArgumentException("the connection is unavailable.")

        // The nested run blocks make the builder the receiver, so the bare cubeName and command
        // are builder fields and the outer values need the this@OlapTcpCommand label.
        val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
            type = RequestMessageInfo.Type.BATCH

            batch = RequestMessageInfo.Batch.newBuilder().run {
                cubeName = this@OlapTcpCommand.cubeName
                command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
                build()
            }
            build()
        }
        tcpClient.execute(messageInfo)
    }

    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        if (tcpClient.isClosed) throw  IllegalArgumentException("the connection is unavailable.")

        tcpClient.beforeExecute()
        when (commandInfo) {
            is SelectCommandInfo -> {
                val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
                    type = RequestMessageInfo.Type.QUERY
                    query = RequestMessageInfo.Query.newBuilder().run {
                        cubeName = this@OlapTcpCommand.cubeName
                        command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
                        build()
                    }
                    build()
                }
                // The request is flushed right away because the next step blocks on reading the
                // server's DATA reply.
                tcpClient.writeAndFlush(messageInfo)

                // 获取压缩算法
                val dataMessageInfo = tcpClient.getMessageInfo(RequestMessageInfo.Type.DATA)
                // The first extended property of the DATA reply must be Content-Encoding; a
                // different key fails require with IllegalArgumentException, and an empty list
                // fails on the index.
                val encodingProperty = dataMessageInfo.extPropertiesList[0]
                require(encodingProperty.key == "Content-Encoding")

                val encoding = encodingProperty.value
                val inputStream =
                    tcpClient.createInputStream().run {  //run可以理解为有接收者的let，有上下文，没有it，通过this引用当前object
                        // Wraps the raw socket stream in the decompressor named by the server; an
                        // unknown encoding name throws before anything is read.
                        when (encoding) {
                            "" -> this
                            "lz4" -> LZ4BlockInputStream(this)
                            "gzip" -> GZIPInputStream(this)
                            "deflate" -> InflaterInputStream(this)
                            else -> throw RuntimeException("Not Support Content-Encoding : $encoding")
                        }
                    }

                //BufferedReader 带缓冲区的字符输入流
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                // The returned reader owns the decoding stream, so the caller must close it to
                // release it.
                return OlapTcpDataReader(reader, commandInfo, metadataBuilder)
            }
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
        }
    }

    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        // dataReader is set inside run so the finally block can close it even when building the
        // CellSet throws; if executeReader itself throws, it stays null and nothing is closed.
        var dataReader: OlapDataReader? = null
        try {
            // The CellSet is filled completely from the reader before the finally block closes
            // that reader.
            return OlapDataReader(executeReader(metadataBuilder)).run {
                dataReader = this
                CellSet(this)
            }
        } finally {
            dataReader?.close()
        }
    }

    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter{
        if (tcpClient.isClosed) throw IllegalArgumentException("the connection is unavailable.")

        return when (commandInfo) {
            is SaveCommandInfo -> {
                // The SAVE header is written with write rather than writeAndFlush, and the same
                // tcpClient is passed to OlapTcpDataWriter.
                tcpClient.beforeExecute()
                val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
                    type = RequestMessageInfo.Type.SAVE
                    save = RequestMessageInfo.Save.newBuilder().run {
                        cubeName = this@OlapTcpCommand.cubeName
                        command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
                        build()
                    }
                    build()
                }

                tcpClient.write(messageInfo)
                OlapTcpDataWriter(commandInfo, metadataBuilder, tcpClient)
            }
            else -> {
                throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
            }
        }
    }

    override fun executeCompute() {
        if(tcpClient.isClosed) throw IllegalArgumentException("the connection is unavailable.")

       // Same message shape as the batch path, only tagged COMPUTE.
       val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
           type = RequestMessageInfo.Type.COMPUTE

           compute = RequestMessageInfo.Compute.newBuilder().run {
               cubeName = this@OlapTcpCommand.cubeName
               command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
               build()
           }
           build()
       }
       tcpClient.execute(messageInfo)
    }

    override fun updateMetadata() {
        if(tcpClient.isClosed)throw IllegalArgumentException("the connection is unavailable.")
        // Sandbox creation needs no active sandbox identity and a non-blank name; for example, a
        // second create after "s1" succeeded throws "sandbox has started." without contacting the
        // server.
        if (commandInfo is MetadataCommandInfo
            && commandInfo.metadataType == MetadataTypes.Sandbox) {
            if (commandInfo.action == CommandTypes.create){
                if (tcpClient.sandBoxIdentity != null )
                    throw RuntimeException("sandbox has started.")
                if (commandInfo.name.isBlank())
                    throw RuntimeException("sandbox name must be set.")
            }
        }

        val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
            type = RequestMessageInfo.Type.METADATA

            metadata = RequestMessageInfo.Metadata.newBuilder().run {
                cubeName = this@OlapTcpCommand.cubeName
                command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
                build()
            }
            build()
        }

        tcpClient.execute(messageInfo)
        // The client's sandbox identity changes only after execute returns, so a failed request
        // leaves it as before; create stores the name and drop clears it.
        if (commandInfo is MetadataCommandInfo
            && commandInfo.metadataType == MetadataTypes.Sandbox ){
            when (commandInfo.action){
                CommandTypes.create -> tcpClient.sandBoxIdentity = commandInfo.name
                CommandTypes.drop -> tcpClient.sandBoxIdentity = null
                else -> throw RuntimeException("sandbox not support action ${commandInfo.action}")
            }
        }
    }

    override fun executeRecovery() {
        if(tcpClient.isClosed)throw IllegalArgumentException("the connection is unavailable.")
        // A command that is not a RecoveryCommandInfo fails here with ClassCastException.
        OlapTcpRecovery(commandInfo as RecoveryCommandInfo,tcpClient).recovery()
    }

    override fun executeBackup() {
        if(tcpClient.isClosed)throw IllegalArgumentException("the connection is unavailable.")
        // A command that is not a BackupCommandInfo fails here with ClassCastException.
        OlapTcpBackup(cubeName,commandInfo as BackupCommandInfo,tcpClient).backup()
    }

    override fun executeFunction():PropertyBag{
        if(tcpClient.isClosed)throw IllegalArgumentException("the connection is unavailable.")

        tcpClient.beforeExecute()
        when (commandInfo) {
            is FunctionCommandInfo -> {
                val messageInfo = RequestMessageInfo.MessageInfo.newBuilder().run {
                    type = RequestMessageInfo.Type.FUNCTION
                    function = RequestMessageInfo.Function.newBuilder().run {
                        cubeName = this@OlapTcpCommand.cubeName
                        command = JsonHelper.objectToJson(this@OlapTcpCommand.getSendCommandInfo())
                        build()
                    }
                    build()
                }
                tcpClient.writeAndFlush(messageInfo)

                // 获取数据流
                val inputStream = tcpClient.createInputStream()

                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                // The reply must be one JSON object; it is parsed into a HashMap whose values are
                // cast to String without a per-entry check, so non-string values surface only when
                // PropertyBag entries are used.
                val maps = JsonHelper.mapper.readValue(reader,HashMap::class.java)
                return PropertyBag(maps as HashMap<String, String>)
            }
            else -> {
                throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
            }
        }
    }
}
