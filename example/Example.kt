// Example of the library against the stand-in server: over HTTP and TCP, create a cube, save a few cells
// with a writer, read them into a CellSet, change one cell, save the cell set back and print the rows.
// Arguments: the HTTP and the TCP datasource that the stand-in prints.
package example

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    run("HTTP", "kingdee.olap.shrek", args.getOrElse(0) { "http://127.0.0.1:8080/olap" })
    run("TCP", "kingdee.olap.shrek.tcp", args.getOrElse(1) { "127.0.0.1:8081" })
    // The TCP client's Netty threads are not daemons.
    exitProcess(0)
}

private fun run(label: String, provider: String, dataSource: String) {
    val builder = OlapConnectionStringBuilder()
    builder.provider = provider
    builder.dataSource = dataSource
    builder.initialCatalog = "sales"
    OlapConnection(builder.toString()).use { connection ->
        connection.Open()
        fun metadata(type: MetadataTypes, name: String, action: CommandTypes, members: Array<String> = arrayOf()) =
            OlapCommand(connection, MetadataCommandInfo().apply {
                this.action = action
                metadataType = type
                this.name = name
                ownerUniqueName = "sales"
                addMembers(*members)
            }).executeNonQuery()
        metadata(MetadataTypes.Cube, "sales", CommandTypes.create)
        metadata(MetadataTypes.Dimension, "region", CommandTypes.create, arrayOf("north", "south"))
        metadata(MetadataTypes.Dimension, "year", CommandTypes.create, arrayOf("2025", "2026"))
        metadata(MetadataTypes.Measure, "amount", CommandTypes.create)

        val save = SaveCommandInfo().setDimensions("region", "year").setMeasures("amount")
        OlapCommand(connection, save).createWriter(StringMetadataBuilder).use { writer ->
            writer.setValues(arrayOf(100, "north", "2025"))
            writer.setValues(arrayOf(120, "north", "2026"))
            writer.setValues(arrayOf(90, "south", "2025"))
            writer.flush()
        }

        val select = SelectCommandInfo().addDims("region", "year").addMeasures("amount")
        val cells = OlapCommand(connection, select).executeCellSet(StringMetadataBuilder)
        println("$label, saved:\n$cells")
        cells[arrayOf("south", "2025"), "amount"] = 95
        OlapCommand(connection, save).createWriter(StringMetadataBuilder).use { cells.Save(it) }
        println("$label, after changing south 2025:\n${OlapCommand(connection, select).executeCellSet(StringMetadataBuilder)}")

        metadata(MetadataTypes.Cube, "sales", CommandTypes.drop)
    }
}
