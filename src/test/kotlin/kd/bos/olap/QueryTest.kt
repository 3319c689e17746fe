package kd.bos.olap

import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class QueryTest {
    // Job 8 and 3: save rows with a writer, read them back with a select.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun savesAndSelectsRows(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            StandIn.save(connection, SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1"),
                arrayOf(1, "a", "x"), arrayOf(2.5, "b", "x"), arrayOf("t", "a", "y"))
            assertEquals(listOf("1,a,x", "2.5,b,x", "t,a,y"),
                StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")))
        }
    }
}
