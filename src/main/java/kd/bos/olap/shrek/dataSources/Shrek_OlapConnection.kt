/*
 * Sends OLAP commands to an HTTP server. For each command, createConnection builds a POST
 * HttpURLConnection and fills in the timeouts, encoding, client version, language and cube name
 * from the connection string builder. It also adds sandbox and Basic authorization headers when
 * those are present. Open and Close keep a counter that decides when the connection counts as
 * closed and when an active sandbox is dropped. A sandbox is created by running a metadata command
 * and is then identified by sandBoxIdentity, which createConnection sends as a header on each
 * request.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable
import java.lang.reflect.AccessibleObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.AccessController
import java.security.PrivilegedAction
import java.util.Locale
import java.util.UUID

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.Version
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import kd.bos.olap.util.ShiroHelper

/**
 * 发送command的http server Connection，一个connection可以运行多个command。
 */
class Shrek_OlapConnection(private val conBuilder: OlapConnectionStringBuilder) : IOlapConnection {
    /**
     * Number of unmatched Open calls; zero means closed. With nestedOpenClose, two Opens need two
     * Closes to reach zero; without it, a single Close resets the count.
     */
    private var _openCount: Int = 0

    override var userName = ""
        set(value) {
            // A colon would split wrongly in the user:password pair of Basic authorization.
            if (value.indexOf(":") >= 0) {
                throw Exception(Res.shrek_OlapConnectionException_1)
            }
            // The length is checked before trimming, so leading and trailing spaces count toward
            // the 50 characters.
            if (value.length > 50) {
                throw Exception(Res.shrek_OlapConnectionException_2)
            }
            field = value.trim()
        }
    override var password = ""
    /**
     * A non-null value makes isSandboxEnv true and is sent as the sandBoxIdentity header on every
     * connection that createConnection builds.
     */
    internal var sandBoxIdentity: String? = null

    private companion object {

        // falls back to 9 hours when sun.net.client.defaultReadTimeout is not set
        @Deprecated("")
        val defaultReadTimeout: Int

        init {
            defaultReadTimeout = try {
                val drt = intArrayOf(0)

                // The system property is read inside a privileged block so that a security manager
                // allows the read; the one-element array carries the value out of the lambda.
                AccessController.doPrivileged(PrivilegedAction<Void?> {
                    drt[0] = Integer.getInteger("sun.net.client.defaultReadTimeout", 0)
                    null
                })

                // A zero here means the property is either unset or explicitly zero, and both
                // cases fall back.
                if (drt[0] != 0) drt[0] else 32400 * 1000
            } catch (e: Throwable) {
                32400 * 1000
            }
            // A failure to tune the keep-alive cache is ignored, so class initialization still
            // succeeds.
            try {
                resetMaxConnections()
            } catch (ignored: Throwable) {
            }
        }

        // raises the JDK keep-alive cache limit to 99 while it is at the default of 5
        private fun resetMaxConnections() {
            val cacheClass = Class.forName("sun.net.www.http.KeepAliveCache")
            val resultField = cacheClass.getDeclaredField("result")
            AccessibleObject.setAccessible(arrayOf(resultField), true)

            // For -1, the limit is raised only when http.maxConnections is absent or at most 5,
            // which leaves a larger explicit setting alone; values other than -1 and 5 stay
            // unchanged.
            when (resultField.get(null) as Int) {
                -1 -> {
                    val maxConnections = Integer.getInteger("http.maxConnections", 5)
                    if (maxConnections <= 5) {
                        resultField.setInt(null, 99)
                    }
                }
                5 -> resultField.setInt(null, 99)
                else -> {
                }
            }
        }
    }

    override fun Open() {

        // Opening only checks that a data source is set; no request is sent until a command runs.
        if (conBuilder.dataSource.isBlank()) {
            throw RuntimeException(Res.commonException_1)
        }

        _openCount++
    }

    override fun Close() {
        if (conBuilder.nestedOpenClose) {
            _openCount--
        } else {
            _openCount = 0
        }

        // When the count reaches zero, any active sandbox is dropped on the server through a drop
        // command.
        if (_openCount == 0) {
            closeSandbox()
        }
    }

    override fun isClosed(): Boolean {
        return _openCount == 0
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        return ShrekOlapCommand(commandInfo, this)
    }

    override fun commit() {
        throw UnsupportedOperationException()
    }

    override fun rollback() {
        throw UnsupportedOperationException()
    }

    override fun setAutoCommit(value: Boolean) {
        throw UnsupportedOperationException()
    }

    private fun createHttpConnection(accessStr: String): HttpURLConnection {

        val datasource = conBuilder.dataSource

        if (datasource.isBlank()) {
            throw RuntimeException(Res.commonException_1)
        }

        // accessStr is appended to the data source with no separator, so one of them must supply
        // the slash between host path and resource.
        return URL(datasource + accessStr).openConnection() as HttpURLConnection
    }

    internal fun createConnection(accessStr: String, cmd: CommandInfo?): BoxedHttpConnection {
        val conn = createHttpConnection(accessStr)
        var boxedConnection: BoxedHttpConnection? = null
        try {
            // The wrapper is created first so that any failure while configuring the request
            // closes it before the exception is rethrown.
            boxedConnection = BoxedHttpConnection(conn)
            val cTimeout = conBuilder.connectTimeout
            if (cTimeout > 0) {
                // A non-positive connect timeout leaves the JDK default. The key is in seconds.
                conn.connectTimeout = cTimeout * 1000
            }
            val rTimeout = conBuilder.readTimeout
            // The read timeout is also in seconds, so 30 becomes 30000 ms; zero or a negative
            // value uses defaultReadTimeout instead.
            if (rTimeout > 0) {
                conn.setReadTimeout(rTimeout * 1000)
            } else {
                conn.setReadTimeout(defaultReadTimeout)
            }
            conn.setDoOutput(true)
            conn.setUseCaches(false)
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Accept-Encoding", getAcceptEncoding())
            conn.setRequestProperty("ClientVersion", getClientVersion())
            val sandBoxId = sandBoxIdentity
            if (sandBoxId != null) {
                conn.setRequestProperty("sandBoxIdentity", sandBoxId)
            }
            // extProperties is sent as a JSON header only when it is non-empty, and
            // MinServerVersion only when the command sets one.
            if (cmd != null && cmd.extProperties != null && cmd.extProperties!!.size > 0) {
                conn.setRequestProperty("extProperties", JsonHelper.objectToJson(cmd.extProperties!!))
            }
            if (cmd != null && cmd.getMinServerVersion() != null) {
                conn.setRequestProperty("MinServerVersion", cmd.getMinServerVersion()!!.stringValue)
            }
            conn.setRequestProperty("Accept-Language", getLanguage())
            conn.setRequestProperty("cubeName", conBuilder.initialCatalog)
            // Authorization is added only when a user name is set; an empty password still
            // produces a header.
            if (userName.length > 0) {
                val authorization = ShiroHelper.getBasicAuthorizationHeaderValue(userName, password)
                conn.setRequestProperty("Authorization", authorization)
            }

            return boxedConnection
        } catch (ex: Throwable) {
            if (boxedConnection != null) {
                boxedConnection.close()
            }

            throw ex
        }

    }

    private fun getLanguage(): String {
        var language = conBuilder.language

        if (language.length == 0) {
            // When the builder gives no language, the JVM default locale is used, for example
            // zh_CN.
            language = Locale.getDefault().toString()
        }

        return language
    }

    private fun getClientVersion(): String {
        var version = conBuilder.clientVersion
        if (version.length == 0) {
            val v = Version.getCurrentVersion()
            // Without an explicit client version, the current library version is used, or the
            // string "2" when none is available.
            version = v?.stringValue ?: "2"
        }

        return version
    }

    private fun getAcceptEncoding(): String {
        // Read by key from the builder; an empty value selects lz4.
        var acceptEncoding = conBuilder["acceptEncoding"]

        if (acceptEncoding.length == 0) {
            acceptEncoding = "lz4"
        }

        return acceptEncoding
    }

    override val isSandboxEnv: Boolean
        get() = sandBoxIdentity != null

    override fun createSandbox(): Closeable {
        // A connection holds at most one sandbox at a time, so a second call while one is active
        // throws.
        if (isSandboxEnv) {
            throw RuntimeException("sandbox has started.")
        }
        // Running the create command must leave sandBoxIdentity set; if it is still null
        // afterwards, the call fails.
        ShrekOlapCommand(buildCreateSandboxCommand(), this).executeNonQuery()
        if (sandBoxIdentity == null) {
            throw RuntimeException("fail create sandbox.")
        }
        // Closing the returned handle drops the sandbox without changing the open count.
        return SandboxEnv()
    }

    private fun closeSandbox() {
        val si = sandBoxIdentity
        if (si != null) {
            ShrekOlapCommand(buildCloseSandboxCommand(si), this).executeNonQuery()
        }
    }

    private inner class SandboxEnv : Closeable {
        override fun close() {
            closeSandbox()
        }
    }

    private fun buildCreateSandboxCommand(): MetadataCommandInfo {
        val sandboxCommand = MetadataCommandInfo()
        sandboxCommand.metadataType = MetadataTypes.Sandbox
        sandboxCommand.ownerUniqueName = conBuilder.initialCatalog
        // A random UUID names the new sandbox inside the cube given by initialCatalog.
        sandboxCommand.name = UUID.randomUUID().toString()
        sandboxCommand.action = CommandTypes.create
        return sandboxCommand
    }

    private fun buildCloseSandboxCommand(sandBoxIdentity: String): MetadataCommandInfo {
        val sandboxCommand = MetadataCommandInfo()
        sandboxCommand.metadataType = MetadataTypes.Sandbox
        sandboxCommand.ownerUniqueName = conBuilder.initialCatalog
        sandboxCommand.name = sandBoxIdentity
        sandboxCommand.action = CommandTypes.drop
        return sandboxCommand
    }

    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The copy receives the new builder and the same credentials but no sandbox identity, and
        // it is already opened once, so the caller must Close it.
        val connection = Shrek_OlapConnection(newBuilder)


        connection.userName = userName
        connection.password = password

        connection.Open()

        return connection
    }

    val persistentSandboxName: String
        get() = conBuilder.persistentSandboxName

}
