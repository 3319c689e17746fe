/*
 * Runs select, distinct select and save commands end to end over the http and tcp providers.
 * filledCube gives each test a new cube with d1, d2, m1 and four saved rows, so no test sees
 * another's cells. StandIn.select returns "measures,members" lines sorted as text, so the
 * assertions do not depend on the order rows come back in.
 */
package kd.bos.olap

import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.MetadataTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.params.provider.ValueSource

class QueryTest {
    /**
     * Each row is the m1 value first, then the d1 and d2 members, in the order filledCube names
     * them. m1 mixes an Int, a Double and a String, so "t,a,y" sorts last among the result lines.
     */
    private val rows = arrayOf<Array<Any?>>(arrayOf(1, "a", "x"), arrayOf(2.5, "b", "x"), arrayOf("t", "a", "y"), arrayOf(4, "c", "y"))

    /**
     * StandIn.cubeName counts up on every call, so every run of every parameterized case creates a
     * new cube. extra is appended to the connection string as given.
     */
    private fun filledCube(provider: String, extra: String = "") = StandIn.open(provider, StandIn.cubeName(), extra).also {
        StandIn.newCube(it)
        StandIn.save(it, SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1"), *rows)
    }

    // A select with dimensions, measures and filters, whatever encoding the connection asks (lz4 by default).
    @ParameterizedTest
    @CsvSource("http,", "http,gzip", "http,deflate", "tcp,", "tcp,gzip", "tcp,deflate")
    fun selectsRowsInEveryEncoding(provider: String, encoding: String?) {
        // JUnit turns an empty CSV column into null, so the cases "http," and "tcp," add no
        // acceptEncoding and exercise the default.
        filledCube(provider, if (encoding == null) "" else ";acceptEncoding=$encoding").use { connection ->
            assertEquals(listOf("1,a,x", "2.5,b,x", "4,c,y", "t,a,y"),
                StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")))
            // Three rows pass both filters, t,a,y among them, and top = 2 keeps two of them. The
            // assertion expects the two saved first.
            assertEquals(listOf("1,a,x", "2.5,b,x"),
                StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1").addFilter("d1", "a", "b").addFilter("d2", "x", "y").also { it.top = 2 }))
        }
    }

    // The V1 format over HTTP, members sent as indexes into the dimension lists.
    @Test
    fun selectsInV1Format() {
        filledCube("http").use { connection ->
            assertEquals(listOf("1,a,x", "2.5,b,x", "4,c,y", "t,a,y"),
                StandIn.select(connection, SelectCommandInfoV1().addDims("d1", "d2").addMeasures("m1")))
        }
    }

    // A distinct select returns dimension combinations only.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun selectsDistinctCombinations(provider: String) {
        // The four rows fall to the two members of d2, and no measure column appears in the text.
        filledCube(provider).use { connection ->
            assertEquals(listOf("x", "y"), StandIn.select(connection, DistinctSelectCommandInfo().addDims("d2")))
        }
    }

    // Fixed dimensions, fixed measures and increments, read back by a select.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun savesFixedDimensionsMeasuresAndIncrements(provider: String) {
        filledCube(provider).use { connection ->
            StandIn.metadata(connection, MetadataTypes.Measure, "m2")
            // Each row holds m1 and then the d1 member. Every row also gets d2 = x and m2 = 1.
            val save = SaveCommandInfo().setDimensions("d1").setMeasures("m1").addfixedDimension("d2", "x").addFixedMeasure("m2", 1)
            StandIn.save(connection, save, arrayOf(10, "a"), arrayOf(20, "c"))
            save.isIncrement = true
            // With isIncrement set, values add to what is stored. (a, x) had m1 10 and m2 1 from
            // the save above, so it reads 15 and 2. Cells never given m2 read null.
            StandIn.save(connection, save, arrayOf(5, "a"))
            assertEquals(listOf("15,2,a,x", "2.5,null,b,x", "20,1,c,x", "4,null,c,y", "t,null,a,y"),
                StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1", "m2")))
        }
    }

    // The V1 and V2 save formats over HTTP, a null measure clearing its cell.
    @ParameterizedTest
    @ValueSource(strings = ["v1", "v2"])
    fun savesInV1AndV2Formats(format: String) {
        filledCube("http").use { connection ->
            val save = if (format == "v1") SaveCommandInfoV1() else SaveCommandInfoV2()
            // The second value of each ValuePair is what the select reads back. (null, 7) puts 7
            // in the new cell (b, y), and (4, null) empties (c, y), so "4,c,y" drops out of the
            // result.
            StandIn.save(connection, save.setDimensions("d1").setMeasures("m1").addfixedDimension("d2", "y"),
                arrayOf(ValuePair(null, 7), "b"), arrayOf(ValuePair(4, null), "c"))
            assertEquals(listOf("1,a,x", "2.5,b,x", "7,b,y", "t,a,y"),
                StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")))
        }
    }

    // A command from its JSON text.
    @Test
    fun runsCommandFromJsonText() {
        filledCube("http").use { connection ->
            val command = OlapCommand(connection, """{"type":"select.v3","dimensions":["d1","d2"],"measures":["m1"],"filter":[{"name":"d2","values":["y"]}]}""")
            assertEquals(listOf("4,c,y", "t,a,y"), StandIn.select(command))
        }
    }
}
