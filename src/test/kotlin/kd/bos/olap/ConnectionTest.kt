/*
 * Tests the connection life cycle: nested Open and Close counting, user-name checks, pooled
 * connections with a wait limit, transactions over TCP, server errors and a server-version check
 * on commands. Most tests use a running server through StandIn. Two start their own StandInServer
 * to control its port or its reported version.
 */
package kd.bos.olap

import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.pool.OlapPooledDataSources
import kd.bos.olap.dataSources.pool.OlapPooledStringBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import standin.StandInServer
import java.net.ServerSocket

class ConnectionTest {
    private val save = SaveCommandInfo().setDimensions("d1", "d2").setMeasures("m1")
    private val select = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1")

    // Nested Open and Close are counted when nestedOpenClose=true; without it one Close ends the connection.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun opensAndClosesNested(provider: String) {
        // With nestedOpenClose=true, each Open must be matched by a close. After two Opens, the
        // first close leaves the connection open and still usable.
        val connection = OlapConnection(StandIn.connectionString(provider, StandIn.cubeName(), ";nestedOpenClose=true"))
        assertTrue(connection.isClosed)
        connection.Open()
        connection.Open()
        FunctionCommandInfo.getCubeCount(connection)
        connection.close()
        assertFalse(connection.isClosed)
        FunctionCommandInfo.getCubeCount(connection)
        connection.close()
        assertTrue(connection.isClosed)

        // Without the flag, a single close ends the connection no matter how many Opens came
        // before it.
        val plain = StandIn.open(provider, StandIn.cubeName())
        plain.Open()
        plain.close()
        assertTrue(plain.isClosed)
    }

    // User names with ':' or over 50 characters are refused.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun refusesBadUserNames(provider: String) {
        val connection = OlapConnection(StandIn.connectionString(provider, StandIn.cubeName()))
        // The setter refuses bad names at once, before any Open.
        assertEquals("The user name must not contain ':'.", assertThrows<Exception> { connection.userName = "a:b" }.message)
        assertEquals("The user name must not be longer than 50 characters.", assertThrows<Exception> { connection.userName = "a".repeat(51) }.message)
        // Surrounding spaces are trimmed from a user name.
        connection.userName = " bob "
        assertEquals("bob", connection.userName)
        connection.password = "secret"
        connection.Open()
        FunctionCommandInfo.getCubeCount(connection)
        connection.close()
    }

    // A closed pooled connection goes back to the pool; an exhausted pool fails after maxWaitTime.
    @Test
    fun poolsConnections() {
        val cube = StandIn.cubeName()
        // The pool keeps 1 to 2 connections and waits at most 300 ms for a free one. The cube
        // comes with each getConnection call, not from the connection string.
        val pool = OlapPooledDataSources(OlapPooledStringBuilder(
            StandIn.connectionString("tcp", "") + ";userName=u;password=p;minPoolSize=1;maxPoolSize=2;maxWaitTime=300"))
        val first = pool.getConnection(cube)
        StandIn.newCube(first)
        val second = pool.getConnection(cube)
        val started = System.currentTimeMillis()
        // Both connections are checked out, so a third request fails, and only after waiting at
        // least maxWaitTime.
        assertEquals("No pooled connection became free within the wait time.", assertThrows<RuntimeException> { pool.getConnection(cube) }.message)
        assertTrue(System.currentTimeMillis() - started >= 300)
        // Closing a pooled connection frees its slot, so the next request succeeds.
        second.close()
        pool.getConnection(cube).use { third -> StandIn.save(third, save, arrayOf(1, "a", "x")) }
        // The row written through the third connection is visible through the first one.
        assertEquals(listOf("1,a,x"), StandIn.select(first, select))
        first.close()
        pool.close()

        // A connection that fails to open gives its slot back: the next one opens once the server is up.
        val port = ServerSocket(0).use { it.localPort }
        val later = OlapPooledDataSources(OlapPooledStringBuilder(
            "provider=kingdee.olap.shrek.tcp;datasource=127.0.0.1:$port;userName=u;password=p;minPoolSize=0;maxPoolSize=1;maxWaitTime=300"))
        // maxPoolSize is 1. If the failed open kept its slot, the later request would time out
        // instead of opening.
        assertThrows<Exception> { later.getConnection(cube) }
        StandInServer(tcpPort = port).use {
            later.getConnection(cube).use { connection -> FunctionCommandInfo.getCubeCount(connection) }
            later.close()
        }
    }

    // Transactions over TCP; HTTP refuses them.
    @Test
    fun commitsAndRollsBackOverTcp() {
        StandIn.open("tcp", StandIn.cubeName()).use { connection ->
            val cube = StandIn.newCube(connection)
            StandIn.open("tcp", cube).use { other ->
                connection.setAutoCommit(false)
                StandIn.save(connection, save, arrayOf(1, "a", "x"))
                assertEquals(listOf("1,a,x"), StandIn.select(connection, select))
                assertEquals(listOf<String>(), StandIn.select(other, select))
                // The rollback discards 1,a,x. The following save of 2,b,x becomes visible to the
                // other connection only after commit.
                connection.rollback()
                assertEquals(listOf<String>(), StandIn.select(connection, select))
                StandIn.save(connection, save, arrayOf(2, "b", "x"))
                connection.commit()
                assertEquals(listOf("2,b,x"), StandIn.select(other, select))
            }
        }
        StandIn.open("http", StandIn.cubeName()).use { connection ->
            assertThrows<UnsupportedOperationException> { connection.setAutoCommit(false) }
            assertThrows<UnsupportedOperationException> { connection.commit() }
            assertThrows<UnsupportedOperationException> { connection.rollback() }
        }
    }

    // A server error carries the server's message, cause chain and stack frames.
    @ParameterizedTest
    @ValueSource(strings = ["http", "tcp"])
    fun raisesServerErrors(provider: String) {
        // The catalog missing has no cube. The error and its cause both carry the server's
        // message, and the cause holds frames from the server's own classes.
        StandIn.open(provider, "missing").use { connection ->
            val error = assertThrows<OlapServerRuntimeException> { StandIn.select(connection, select) }
            assertEquals("cube missing does not exist", error.message)
            val cause = error.cause as OlapServerRuntimeException
            assertEquals("cube missing does not exist", cause.message)
            assertTrue(cause.stackTrace.any { it.className == "standin.Catalog" && it.methodName == "query" })
            // The connection still works after an error.
            FunctionCommandInfo.getCubeCount(connection)
        }
    }

    // The TCP provider refuses a command that needs a newer server than the one it logged in to.
    @Test
    fun refusesCommandsNewerThanServer() {
        // The server reports version 9.4. A plain metadata command still runs on it.
        StandInServer(serverVersion = "9.4").use { old ->
            OlapConnection("provider=kingdee.olap.shrek.tcp;datasource=${old.tcpDataSource};initialCatalog=c").use { connection ->
                connection.Open()
                OlapCommand(connection, MetadataCommandInfo().apply { name = "c" }).executeNonQuery()
                // The refusal comes from the OlapCommand constructor itself, before anything is
                // executed.
                assertThrows<RuntimeException> { OlapCommand(connection, SaveCommandInfo().addFixedMeasure("m1", 1)) }
            }
        }
    }
}
