/*
 * Tests CellSet, a grid of cells keyed by one member per dimension with a value per measure. A set
 * read by a query is edited and saved back through a writer, and a set built by hand is saved
 * whole. Coordinate counts, null rules and MembersKey index bounds are checked without a server.
 * The server tests seed rows with StandIn.save and read them back as "measure,d1,d2" strings.
 */
package kd.bos.olap

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.MembersKey
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.StringMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CellSetTest {
    /**
     * Both commands use the dimension order d1, d2 and the measure m1, so a saved row array is
     * measure first: arrayOf(1, "a", "x") means m1=1 at d1=a, d2=x.
     */
    private val save = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1")
    private val select = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")

    // A cell set from a query; Save writes back only the changed cells.
    @Test
    fun editsQueriedCellsAndSavesOnlyChanges() {
        StandIn.open("http", StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2, "b", "x"), arrayOf(3, "c", "y"))
            val cells = OlapCommand(connection, select).executeCellSet(StringMetadataBuilder)
            assertEquals(3, cells.count)
            // The Int 2 that was saved reads back as the Long 2L.
            assertEquals(2L, cells[arrayOf("b", "x"), "m1"])
            // A coordinate with no cell reads as null; it does not throw.
            assertNull(cells[arrayOf("a", "y"), "m1"])

            cells[arrayOf("a", "x"), "m1"] = 10
            // Assigning to a missing coordinate adds a cell. Removing (c, y) returns true once,
            // then false because the cell is gone.
            cells[arrayOf("a", "y"), "m1"] = 4
            assertTrue(cells.remove(arrayOf<String>("c", "y")))
            assertFalse(cells.remove(arrayOf<String>("c", "y")))
            // After these edits the set holds (a,x)=10, (b,x)=2 and (a,y)=4. Entry keys print as
            // "a, x", and toString prints one line per cell with the members followed by the
            // value.
            assertEquals(setOf("a, x=10", "b, x=2", "a, y=4"), cells.getMetricEntries("m1").asSequence().map { "${it.first}=${it.second}" }.toSet())
            assertEquals(setOf("[a, x, 10]", "[b, x, 2]", "[a, y, 4]"), cells.toString().split("\n").toSet())
            val entries = cells.getMutableMetricEntries("m1")
            // Removing through the mutable iterator deletes the cell from the set, so count drops
            // from 3 to 2. The cell dropped is (a,y)=4, which never reached the server.
            while (entries.hasNext()) if (entries.next().second == 4) entries.remove()
            assertEquals(2, cells.count)

            // Changed on the server meanwhile: an unchanged cell of the set must not overwrite it.
            StandIn.save(connection, save, arrayOf(20, "b", "x"))
            OlapCommand(connection, save).createWriter(StringMetadataBuilder).use { cells.Save(it) }
            // Only the changed cell (a,x)=10 is written. (b,x) was not edited, so it keeps the
            // server's 20. (c,y) was removed from the set but is still 3 on the server, so
            // removing a cell does not delete it remotely.
            assertEquals(listOf("10,a,x", "20,b,x", "3,c,y"), StandIn.select(connection, select))
        }
    }

    // A hand-built cell set writes every row.
    @Test
    fun savesEveryRowOfHandBuiltCellSet() {
        StandIn.open("http", StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            // The dimension order here is d2, d1, the reverse of the save command. The result
            // 1,a,x shows that Save matches members by dimension name, not by position; 2.5 also
            // keeps its fraction.
            val cells = CellSet(arrayOf("d2", "d1"), arrayOf("m1"))
            cells[arrayOf("x", "a"), "m1"] = 1
            cells[arrayOf("y", "b"), "m1"] = 2.5
            OlapCommand(connection, save).createWriter(StringMetadataBuilder).use { cells.Save(it) }
            assertEquals(listOf("1,a,x", "2.5,b,y"), StandIn.select(connection, select))
        }
    }

    @Test
    fun checksCoordinateCountsAndNullRules() {
        val handBuilt = CellSet(arrayOf("d1", "d2"), arrayOf("m1"))
        assertEquals("The coordinate has 1 members, which is not the number of dimensions.",
            assertThrows<RuntimeException> { handBuilt[arrayOf("a"), "m1"] }.message)
        // A key with three members on a two-dimension set is refused as well.
        assertThrows<RuntimeException> { handBuilt.remove(MembersKey(arrayOf("a", "x", "z"), StringMetadataBuilder)) }
        // A hand-built set keeps a null cell, a query-built one drops it.
        handBuilt[arrayOf("a", "x"), "m1"] = null
        assertEquals(1, handBuilt.count)
        // Once isFromQuery is set, assigning null to a new coordinate adds nothing, so count stays
        // at 1.
        handBuilt.isFromQuery = true
        handBuilt[arrayOf("b", "x"), "m1"] = null
        assertEquals(1, handBuilt.count)
    }

    @Test
    fun membersKeyChecksBounds() {
        val key = MembersKey(arrayOf("a", "x"), StringMetadataBuilder)
        assertEquals("x", key.getKey(1))
        // A negative index and an index past the end fail with different exception types and
        // messages. getKey(1) and key[1] reach the same member, and a clone compares equal.
        assertEquals("The index -1 must not be negative.", assertThrows<RuntimeException> { key[-1] }.message)
        assertEquals("The key has 2 members; index 2 is out of range.", assertThrows<IndexOutOfBoundsException> { key[2] }.message)
        assertEquals(key, key.clone())
    }
}
