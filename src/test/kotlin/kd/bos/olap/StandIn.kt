package kd.bos.olap

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import standin.StandInServer
import java.util.concurrent.atomic.AtomicInteger

/** One stand-in server for the whole test run, and the steps the tests share. */
object StandIn {
    val server = StandInServer()
    private val cubes = AtomicInteger()

    /** A connection string for "http" or "tcp". */
    fun connectionString(provider: String, cube: String, extra: String = ""): String =
        if (provider == "http") "provider=kingdee.olap.shrek;datasource=${server.httpDataSource};initialCatalog=$cube$extra"
        else "provider=kingdee.olap.shrek.tcp;datasource=${server.tcpDataSource};initialCatalog=$cube$extra"

    fun open(provider: String, cube: String, extra: String = ""): OlapConnection =
        OlapConnection(connectionString(provider, cube, extra)).apply { Open() }

    fun metadata(connection: OlapConnection, type: MetadataTypes, name: String, action: CommandTypes = CommandTypes.create,
                 configure: MetadataCommandInfo.() -> Unit = {}) {
        OlapCommand(connection, MetadataCommandInfo().apply {
            this.action = action
            metadataType = type
            this.name = name
            ownerUniqueName = connection.initialCatalog
            configure()
        }).executeNonQuery()
    }

    /** A new cube with dimensions d1 (a, b, c) and d2 (x, y) and the measure m1. */
    fun newCube(connection: OlapConnection): String {
        metadata(connection, MetadataTypes.Cube, connection.initialCatalog)
        metadata(connection, MetadataTypes.Dimension, "d1") { addMembers("a", "b", "c") }
        metadata(connection, MetadataTypes.Dimension, "d2") { addMembers("x", "y") }
        metadata(connection, MetadataTypes.Measure, "m1")
        return connection.initialCatalog
    }

    fun cubeName(): String = "cube${cubes.incrementAndGet()}"

    /** Saves rows of measure values then members through a writer. */
    fun save(connection: OlapConnection, command: SaveCommandInfo, vararg rows: Array<Any?>) {
        OlapCommand(connection, command).createWriter(StringMetadataBuilder).use { writer ->
            rows.forEach { writer.setValues(it) }
            writer.flush()
        }
    }

    /** The rows of a select as text, "measures | members", sorted. */
    fun select(connection: OlapConnection, command: SelectCommandInfo): List<String> = select(OlapCommand(connection, command))

    fun select(command: OlapCommand): List<String> {
        val rows = ArrayList<String>()
        command.executeReader(StringMetadataBuilder).use { reader ->
            val values = arrayOfNulls<Any>(reader.fieldCount)
            while (reader.next()) {
                reader.getValues(values)
                rows += values.joinToString(",")
            }
        }
        return rows.sorted()
    }
}
