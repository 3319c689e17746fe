/*
 * Runs each kind of command against a server, mostly over both the "http" and "tcp" providers:
 * batches, metadata changes, aggregation computes, functions, backup and recovery, session
 * sandboxes and a persistent sandbox. Each test opens a connection, creates a cube with
 * StandIn.newCube, seeds rows through the shared save command and checks the result with
 * StandIn.select. The expected row lists are written as "measure,d1,d2" strings in string order,
 * so "10,a,x" comes before "2,b,x".
 */
package kd.bos.olap

import java.io.File
import java.nio.file.Files
import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.PersistentSandboxBuilder
import kd.bos.olap.dataSources.RecoveryCommandInfo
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
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class CommandTest {
    private val save = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1")
    private val select = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")

    // A batch runs its levels in order, a metadata command then a compute.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun runsBatchLevels(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2, "b", "x"))
            // The member total must exist before the compute writes to it. For that reason it is
            // added in the first level, and the compute runs in a later one.
            val addMember = MetadataCommandInfo().apply {
                action = CommandTypes.alter
                metadataType = MetadataTypes.Dimension
                name = "d1"
                ownerUniqueName = cube
                addMembers("total")
            }
            // Each AggPair's operator is the sign of its own member. Here b's empty sign counts as
            // plus, so total = 1 + 2 = 3 at d2=x.
            val sum = ComputingCommandInfo("d1", "m1")
                .addExpression(AggExpressionItem("total").addExpressRight(AggPair("a", "+")).addExpressRight(AggPair("b", "")))
            OlapCommand(connection, BatchCommandInfo().addLevel(Level("members").addCommand(addMember)).addLevel(Level("sum").addCommand(sum)))
                .executeNonQuery()
            assertEquals(listOf("1,a,x", "2,b,x", "3,total,x"), StandIn.select(connection, select))
        }
    }

    // Metadata creates, alters and drops cubes, dimensions with members and measures.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun createsAltersAndDropsMetadata(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            // The count is taken after this test's cube exists, so dropping it below should bring
            // the count down by one.
            val cubes = FunctionCommandInfo.getCubeCount(connection)
            StandIn.metadata(connection, MetadataTypes.Dimension, "d2", CommandTypes.alter) { addMembers("z") }
            // No action is set, yet updateMetadata still adds measure m2, which the next save
            // fills.
            OlapCommand(connection, MetadataCommandInfo().apply {
                metadataType = MetadataTypes.Measure
                name = "m2"
                ownerUniqueName = connection.initialCatalog
            }).updateMetadata()
            StandIn.save(connection, SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1", "m2"), arrayOf(1, 2, "a", "z"))
            assertEquals(listOf("1,2,a,z"), StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m1", "m2")))
            StandIn.metadata(connection, MetadataTypes.Measure, "m2", CommandTypes.drop)
            // Once m2 is dropped, selecting it raises an error.
            assertThrows<RuntimeException> { StandIn.select(connection, SelectCommandInfo().addDims("d1", "d2").addMeasures("m2")) }
            StandIn.metadata(connection, MetadataTypes.Cube, connection.initialCatalog, CommandTypes.drop)
            assertEquals(cubes - 1, FunctionCommandInfo.getCubeCount(connection))
        }
    }

    // An aggregation expression computes cells that a select reads back.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun computesAggregation(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(5, "a", "x"), arrayOf(2, "b", "x"), arrayOf(7, "a", "y"), arrayOf(1, "b", "y"))
            // The filter d2=y limits the compute to y, so c = +7 - 1 = 6 at y and no c cell
            // appears at x.
            OlapCommand(connection, ComputingCommandInfo("d1", "m1").addFilter("d2", "y")
                .addExpression(AggExpressionItem("c").addExpressRight(AggPair("a", "+")).addExpressRight(AggPair("b", "-")))).executeCompute()
            assertEquals(listOf("1,b,y", "2,b,x", "5,a,x", "6,c,y", "7,a,y"), StandIn.select(connection, select))
        }
    }

    // A function returns a property bag; getCubeCount counts the cubes.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun runsFunctions(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            val before = FunctionCommandInfo.getCubeCount(connection)
            StandIn.newCube(connection)
            assertEquals(before + 1, FunctionCommandInfo.getCubeCount(connection))
            // The prefixName parameter selects measures by name, and m1 is the only measure of the
            // new cube.
            val bag = OlapCommand(connection, FunctionCommandInfo("getCubeMeasures", PropertyBag().apply { this["prefixName"] = "m" })).executeFunction()
            assertEquals("""[{"name":"m1","dataType":"object","dataFormat":""}]""", bag["MEASURES"])
        }
    }

    // A backup lands in a local folder under the server's file name, and a recovery brings the cube back.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun backsUpAndRecoversCube(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2.5, "b", "y"))
            val dir = Files.createTempDirectory("backup").toFile()
            // The backup takes a folder and writes the file as cube name plus ".bak". The recovery
            // below is given that file's path instead.
            OlapCommand(connection, BackupCommandInfo(DirectFile(dir.path))).executeBackup()
            val file = File(dir, "$cube.bak")
            assertTrue(file.length() > 0)
            StandIn.metadata(connection, MetadataTypes.Cube, cube, CommandTypes.drop)
            OlapCommand(connection, RecoveryCommandInfo(cube, DirectFile(file.path))).executeRecovery()
            // The folder is deleted before the check, so the restored rows must come from the
            // server, not from the file.
            dir.deleteRecursively()
            assertEquals(listOf("1,a,x", "2.5,b,y"), StandIn.select(connection, select))
        }
    }

    // Writes inside a session sandbox are seen only inside it and are gone after it closes.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun keepsSandboxWritesInside(provider: String) {
        StandIn.open(provider, StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.save(connection, save, arrayOf(1, "a", "x"))
            // A second connection to the same cube stays outside the sandbox and shows what others
            // can see.
            StandIn.open(provider, cube).use { other ->
                connection.createSandbox().use {
                    assertTrue(connection.isSandboxEnv)
                    StandIn.save(connection, save, arrayOf(9, "a", "x"), arrayOf(3, "b", "x"))
                    // Inside the sandbox, 9 has replaced 1 at (a,x), while the other connection
                    // still sees only 1.
                    assertEquals(listOf("3,b,x", "9,a,x"), StandIn.select(connection, select))
                    assertEquals(listOf("1,a,x"), StandIn.select(other, select))
                }
                assertFalse(connection.isSandboxEnv)
                // After the sandbox closes, both sandbox writes are gone and the original row is
                // back.
                assertEquals(listOf("1,a,x"), StandIn.select(connection, select))
            }
        }
    }

    // A persistent sandbox; its connection sends selects, saves, computes and batches to the sandbox's measures.
    @Test
    fun routesCommandsToPersistentSandbox() {
        StandIn.open("http", StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.metadata(connection, MetadataTypes.Measure, "m2")
            StandIn.save(connection, save, arrayOf(1, "a", "x"), arrayOf(2, "b", "x"))
            val builder = PersistentSandboxBuilder("ps", connection)
            // The sandbox covers measures m1 and m2. Creating a sandbox named ps a second time is
            // refused.
            builder.createSandbox("m1", "m2")
            assertThrows<RuntimeException> { builder.createSandbox("m1") }
            // The persistentSandboxName property in the connection string sends this connection's
            // commands to the sandbox.
            StandIn.open("http", cube, ";persistentSandboxName=ps").use { sandboxed ->
                // The sandbox works on copies, so one command can be used twice.
                val priced = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1").addFixedMeasure("m2", 7)
                repeat(2) { StandIn.save(sandboxed, priced, arrayOf(10, "a", "x")) }
                val sum = ComputingCommandInfo("d1", "m1").addFixedMeasure("m2", 0)
                    .addExpression(AggExpressionItem("c").addExpressRight(AggPair("a", "+")).addExpressRight(AggPair("b", "+")))
                OlapCommand(sandboxed, BatchCommandInfo().addLevel(Level("sum").addCommand(sum))).executeNonQuery()
                // After the batch ran, the compute command still holds exactly one fixed measure,
                // so running it did not add to its list.
                assertEquals("m2", sum.fixedMeasures.single().name)
                // Inside the sandbox, c = 10 + 2 = 12, and a is 10. The base connection below
                // still reads the seeded 1 and 2.
                assertEquals(listOf("10,a,x", "12,c,x", "2,b,x"), StandIn.select(sandboxed, select))
                assertEquals(listOf("1,a,x", "2,b,x"), StandIn.select(connection, select))
                // Functions such as getCubeCount are refused in a persistent sandbox. The message
                // embeds the command's string form.
                assertEquals("The command is not supported in a persistent sandbox: ${FunctionCommandInfo("getCubeCount")}.",
                    assertThrows<RuntimeException> { FunctionCommandInfo.getCubeCount(sandboxed) }.message)
            }
            builder.dropSandbox()
            val bag = OlapCommand(connection, FunctionCommandInfo("getCubeMeasures", PropertyBag().apply { this["prefixName"] = "ps" })).executeFunction()
            // The lower-case key finds the same property as "MEASURES" above, because bag names
            // match ignoring case. After dropSandbox, no measure matches the prefix ps.
            assertEquals("[]", bag["measures"])
        }
    }
}
