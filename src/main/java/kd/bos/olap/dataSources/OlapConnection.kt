package kd.bos.olap.dataSources

import java.io.Closeable

/**
 * Definition of OLAP data sources, connecting to the connection class of the data source.
 * @remarks
 * The connection contains the following interface methods:
 * 1. The basic operations of Open, Close and operation commands.
 * 2. Transaction processing.
 * 3. Configuring and setting up connection configuration information.
 *
 */
class OlapConnection(conBuilder: OlapConnectionStringBuilder, factory: IOlapConnectionFactory) : Closeable {
    /**
     * The "adapter" interface corresponding to the connection.
     */
    internal val adapter: IOlapConnection

    /**
     * The connection string corresponding to the connection.
     */
    val connectionString: String

    /**
     * Initial catalog.
     */
    internal val initialCatalog: String

    /**
     * User name used for the connection.
     */
    var userName: String
        get() = adapter.userName
        set(value) {
            adapter.userName = value
        }

    /**
     * Password used for the connection; reading it returns a mask.
     */
    var password: String
        get() = "******"
        set(value) {
            adapter.password = value
        }

    /**
     * Initialization constructor.
     * @param connectionString: connection string.
     */
    constructor(connectionString: String) : this(OlapConnectionStringBuilder(connectionString), OlapConnectionFactory)

    /**
     * Initialization constructor.
     * @param conBuilder Connects to the string structure.
     * @param factory is the "Connection Factory" interface.
     */
    init {
        // Captured once; later changes to conBuilder do not alter this value or the adapter.
        connectionString = conBuilder.toString()
        initialCatalog = conBuilder.initialCatalog
        // With the default OlapConnectionFactory an unrecognised provider throws here, so the
        // connection is never built.
        adapter = factory.CreateConnection(conBuilder)
    }

    /**
     * Open the connection interface.
     */
    @Throws(Exception::class)
    fun Open() {
        adapter.Open()
    }

    /**
     * Turn off the connection interface.
     */
    @Deprecated("old stuff, please using close()", ReplaceWith(expression = "close()"))
    fun Close() {
        // Kept for old callers; both names reach adapter.Close through close().
        close()
    }

    val isSandboxEnv: Boolean
        get() = adapter.isSandboxEnv

    /**
     * Create the sand box environment (nested long connection to save data temporarily).
     */
    fun createSandbox(): Closeable {
        // The caller owns the returned Closeable and must close it.
        return adapter.createSandbox()
    }

    /**
     * Turn off the connection interface.
     */
    override fun close() {
        adapter.Close()
    }

    /**
     * Transaction submitted.
     */
    fun commit() {
        adapter.commit()
    }

    /**
     * Transaction rollback.
     */
    fun rollback() {
        adapter.rollback()
    }

    /**
     * Set the transaction automatic submission.
     */
    fun setAutoCommit(value: Boolean) {
        adapter.setAutoCommit(value)
    }

    val isClosed: Boolean
        get() = adapter.isClosed()
}
