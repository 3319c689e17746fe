package kd.bos.olap.dataSources

import java.io.IOException

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.util.JsonHelper

/**
 * OLAP command method
 * @remarks
 * The command performs the following operations:
 * 1. Data query
 */
class OlapCommand {
    /**
     * The command executed by this OLAP command.
     */
    val command: CommandInfo

    /**
     * OLAP command interface corresponding to the "adapter".
     */
    private val adapter: IOlapCommand

    /**
     * The connection corresponding to the command.
     */
    val connection: OlapConnection

    /**
     * Initialization constructor.
     * @param connection Sets the connection interface.
     * @param command Sets the command to be executed by the command.
     */
    constructor(connection: OlapConnection, command: CommandInfo) {
        // The adapter is created once, here, from the connection's adapter; every execute method
        // below delegates to this one instance.
        this.connection = connection
        this.command = command
        adapter = connection.adapter.CreateCommand(command)
    }

    /**
     * Initialization constructor.
     * @param connection sets the connection interface.
     * @param CommandText: Set the operation text and the command type.
     * CommandText is a json string that is deserialized into a CommandInfo on the client side.
     */
    @Throws(IOException::class)
    constructor(connection: OlapConnection, CommandText: String) {
        this.connection = connection
        // If deserialization throws, construction fails before any adapter is created.
        command = JsonHelper.jsonToObjectForCommand(CommandText, CommandInfo::class.java)
        adapter = connection.adapter.CreateCommand(command)
    }

    /**
     * Execute a command that returns no result.
     */
    fun executeNonQuery() {
        adapter.executeNonQuery()
    }

    /**
     * Execute and return the commands of DataReader.
     */
    @Deprecated("please use 'fun executeReader(metadataBuilder : IMetadataBuilder) : OlapDataReader'")
    @Throws(Exception::class)
    fun ExecuteReader(): OlapDataReader {
        // Deprecated path, fixed to StringMetadataBuilder; use executeReader(metadataBuilder) to
        // choose the builder.
        return OlapDataReader(adapter.executeReader(StringMetadataBuilder))
    }

    /**
     * Execute and return the commands of DataReader.
     */
    fun executeReader(metadataBuilder: IMetadataBuilder): OlapDataReader {
        return OlapDataReader(adapter.executeReader(metadataBuilder))
    }

    /**
     * Executes a command and returns a subcube.
     */
    @Deprecated("please use 'fun executeCellSet(metadataBuilder : IMetadataBuilder): CellSet'")
    @Throws(Exception::class)
    fun ExecuteCellSet(): CellSet {
        // Deprecated path, fixed to StringMetadataBuilder like ExecuteReader.
        return adapter.executeCellSet(StringMetadataBuilder)
    }

    /**
     * Executes a command and returns a subcube.
     */
    fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        return adapter.executeCellSet(metadataBuilder)
    }

    /**
     * Create a OLAP DataWriter.
     */
    fun CreateWriter(): OlapDataWriter {
        // Not deprecated, yet fixed to StringMetadataBuilder; createWriter(metadataBuilder) lets
        // the caller choose the builder.
        return OlapDataWriter(adapter.createWriter(StringMetadataBuilder))
    }

    /**
     * Create a OLAP DataWriter.
     */
    fun createWriter(metadataBuilder: IMetadataBuilder): OlapDataWriter {
        return OlapDataWriter(adapter.createWriter(metadataBuilder))
    }

    /**
     * Recover the data.
     */
    fun executeRecovery() {
        adapter.executeRecovery()
    }

    /**
     * Backup data.
     */
    fun executeBackup() {
        adapter.executeBackup()
    }

    /**
     * Handle calculations.
     */
    fun executeCompute() {
        adapter.executeCompute()
    }

    fun updateMetadata() {
        adapter.updateMetadata()
    }

    fun executeFunction(): PropertyBag {
        // The result bag comes straight from the adapter, unwrapped.
        return adapter.executeFunction()
    }
}
