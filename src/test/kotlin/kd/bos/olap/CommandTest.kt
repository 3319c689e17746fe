package kd.bos.olap

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.AggExpressionItem
import kd.bos.olap.dataSources.AggPair
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.Level
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class CommandTest {
    private val save = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1")
    private val select = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")

    // Job 11: a batch runs its levels in order, a metadata command then a compute.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun runsBatchLevels(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2, "b", "x"))
            val addMember = MetadataCommandInfo().apply {
                action = CommandTypes.alter
                metadataType = MetadataTypes.Dimension
                name = "d1"
                ownerUniqueName = cube
                addMembers("total")
            }
            val sum = ComputingCommandInfo("d1", "m1")
                .addExpression(AggExpressionItem("total").addExpressRight(AggPair("a", "+")).addExpressRight(AggPair("b", "")))
            OlapCommand(connection, BatchCommandInfo().addLevel(Level("members").addCommand(addMember)).addLevel(Level("sum").addCommand(sum)))
                .executeNonQuery()
            assertEquals(listOf("1,a,x", "2,b,x", "3,total,x"), StandIn.select(connection, select))
        }
    }
}
