/*
 * Runs one TCP client session per connection. Open starts an OlapTcpClient with the current
 * userName and password, and only the first call does so. Close tears the client down once the
 * open count reaches zero, dropping any active sandbox first. Commands, commit, rollback and
 * auto-commit all send through that client, so calling them with no client makes getTcpClient
 * throw. A sandbox is created with a metadata create command under a random name, and it is
 * dropped using the client's sandBoxIdentity.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.Closeable
import java.util.UUID

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.Res

internal class OlapTcpConnection private constructor(private val conBuilder: OlapConnectionStringBuilder, private var _tcpClient: OlapTcpClient?) : IOlapConnection {

    constructor(conBuilder: OlapConnectionStringBuilder) : this(conBuilder, null) {
    }

    private fun getTcpClient(): OlapTcpClient {
        return _tcpClient ?: throw RuntimeException()
    }

    /**
     * Counts Open calls. With nestedOpenClose, each Close undoes one, so Open, Open, Close leaves
     * 1 and the client stays up. Without it, the first Close resets the count to 0.
     */
    private var _openCount = 0

    override fun Open() {
        _openCount++
        if (_tcpClient != null) return
        // Credentials are taken at this point, so userName and password must be set before the
        // first Open.
        val tcpClient = OlapTcpClient(conBuilder, userName, password)
        tcpClient.start()
        _tcpClient = tcpClient
    }

    override fun Close() {
        if (conBuilder.nestedOpenClose)
            _openCount--
        else
            _openCount = 0
        if (_openCount == 0) {
            // The sandbox drop is sent through the client, so it must run before the client is
            // closed and nulled.
            closeSandbox()
            _tcpClient?.close()
            _tcpClient = null
        }
    }

    /**
     * Unlike isClosed, this is also true when a client exists but reports itself closed.
     */
    fun isInActive(): Boolean {
        return _tcpClient?.isClosed ?: true
    }

    override fun isClosed(): Boolean {
        return _tcpClient == null
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        return OlapTcpCommand(conBuilder.initialCatalog, commandInfo, getTcpClient())
    }

    override fun commit() {
        val builder = RequestMessageInfo.MessageInfo.newBuilder()
        builder.type = RequestMessageInfo.Type.COMMIT
        val message = builder.build()
        getTcpClient().execute(message)
    }

    override fun rollback() {
        val builder = RequestMessageInfo.MessageInfo.newBuilder()
        builder.type = RequestMessageInfo.Type.ROLLBACK
        val message = builder.build()
        getTcpClient().execute(message)

    }

    override fun setAutoCommit(value: Boolean) {
        val builder = RequestMessageInfo.MessageInfo.newBuilder()
        builder.type = RequestMessageInfo.Type.AUTOCOMMIT
        val autoCommitBuilder = RequestMessageInfo.AutoCommit.newBuilder()
        autoCommitBuilder.isAutoCommit = value
        builder.autoCommit = autoCommitBuilder.build()
        val message = builder.build()
        getTcpClient().execute(message)
    }

    override var userName: String = ""
        set(value) {
            // Length is checked before trimming, so 49 characters plus two spaces is rejected even
            // though the trimmed value would fit.
            if (value.indexOf(":") >= 0)
                throw Exception(Res.shrek_OlapConnectionException_1)
            if (value.length > 50)
                throw Exception(Res.shrek_OlapConnectionException_2)
            field = value.trim()
        }

    override var password: String = ""


    //SandboxId
    override val isSandboxEnv get() = _tcpClient?.sandBoxIdentity != null

    override fun createSandbox(): Closeable {

        // Only one sandbox at a time, so a second call without closing the first throws.
        if (isSandboxEnv) throw RuntimeException("sandbox has started.")
        val sandboxCom = OlapTcpCommand(conBuilder.initialCatalog, buildCreateSandboxCommand(), getTcpClient())
        sandboxCom.executeNonQuery()
        // Closing the returned handle drops the sandbox, and Close also drops it when the open
        // count reaches zero.
        return SandboxEnv()
    }

    private inner class SandboxEnv : Closeable {
        override fun close() {
            closeSandbox()
        }
    }

    private fun closeSandbox() {
        if (isSandboxEnv) {
            val sandboxCom = OlapTcpCommand(conBuilder.initialCatalog, buildCloseSandboxCommand(), getTcpClient())
            sandboxCom.executeNonQuery()
        }
    }

    private fun buildCreateSandboxCommand(): MetadataCommandInfo {
        return MetadataCommandInfo().apply {
            metadataType = MetadataTypes.Sandbox
            ownerUniqueName = conBuilder.initialCatalog
            // Each sandbox gets a fresh random name, while the drop command uses the identity held
            // by the client instead.
            name = UUID.randomUUID().toString()
            action = CommandTypes.create
        }
    }

    private fun buildCloseSandboxCommand(): MetadataCommandInfo {
        return MetadataCommandInfo().apply {
            metadataType = MetadataTypes.Sandbox
            ownerUniqueName = conBuilder.initialCatalog
            name = requireNotNull(_tcpClient?.sandBoxIdentity)
            action = CommandTypes.drop
        }
    }

    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The clone shares this connection's client but starts with an open count of 0.
        return OlapTcpConnection(newBuilder, _tcpClient)
                .also {
                    it.userName = userName
                    it.password = password
                }
    }
}
