/*
 * Tests that readers, cell sets and writers resolve metadata through a caller's IMetadataBuilder.
 * A query yields the caller's own dimension, measure and member objects, and saving turns them
 * back into names through getNumber.
 */
package kd.bos.olap

import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class MetadataBuilderTest {
    /**
     * These are data classes, so objects built fresh in the assertions compare equal to the ones
     * the builder returned.
     */
    private data class Dimension(val number: String)
    private data class Measure(val number: String)
    private data class Member(val dimension: Dimension, val number: String)

    /** A caller's own metadata: members know the dimension object that getDimension returned. */
    private object ObjectMetadataBuilder : IMetadataBuilder {
        override fun getDimension(number: String): Any = Dimension(number)
        override fun getMeasure(number: String): Any = Measure(number)
        /**
         * The cast fails for any dimension that getDimension did not create.
         */
        override fun getMember(dimension: Any, number: String): Any = Member(dimension as Dimension, number)
        /**
         * Any object that this builder did not create is refused.
         */
        override fun getNumber(metadata: Any): String = when (metadata) {
            is Dimension -> metadata.number
            is Measure -> metadata.number
            is Member -> metadata.number
            else -> throw IllegalArgumentException("$metadata")
        }
    }

    // Readers and cell sets resolve dimensions, measures and members through the caller's builder.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun readsAndWritesThroughCallersBuilder(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            val save = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1")
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2, "b", "x"))
            val select = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")

            val rows = ArrayList<List<Any?>>()
            OlapCommand(connection, select).executeReader(ObjectMetadataBuilder).use { reader ->
                while (reader.next()) rows += arrayOfNulls<Any>(reader.fieldCount).also { reader.getValues(it) }.toList()
            }
            val d1 = Dimension("d1")
            assertEquals(setOf(listOf(1L, Member(d1, "a"), Member(Dimension("d2"), "x")), listOf(2L, Member(d1, "b"), Member(Dimension("d2"), "x"))), rows.toSet())

            val cells = OlapCommand(connection, select).executeCellSet(ObjectMetadataBuilder)
            assertEquals(2L, cells[arrayOf("b", "x"), "m1"])
            // Coordinates are still given as member names, even though the cells hold Member
            // objects.
            cells[arrayOf("b", "x"), "m1"] = 5
            // The writer uses the same builder, so it can turn the Member objects back into the
            // names the server expects.
            OlapCommand(connection, save).createWriter(ObjectMetadataBuilder).use { cells.Save(it) }
            assertEquals(listOf("1,a,x", "5,b,x"), StandIn.select(connection, select))
        }
    }
}
