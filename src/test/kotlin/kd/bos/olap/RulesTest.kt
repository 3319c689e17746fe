/*
 * Checks client rules that need no server: how ArrayJsonReader reads and refuses rows, how
 * ValuePair prints numbers, how OlapServerRuntimeException is rebuilt from ExceptionInfo, how
 * Version compares, what minimum server version each command asks for, and how OneToOneQueue
 * counts. Failures are matched on exact message text, so rewording a message breaks these tests.
 */
package kd.bos.olap

import java.io.StringReader
import java.math.BigDecimal
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.dataSources.BCMChildren
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.Level
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.ValuePair
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.shrek.dataSources.ArrayJsonReader
import kd.bos.olap.shrek.dataSources.IntStringPair
import kd.bos.olap.shrek.dataSources.tcp.OneToOneQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTest {
    /**
     * The reader expects an int32 column and then a string column. Because both next() and read()
     * are asserted true, the message checks below pass only when a bad row throws, not when either
     * call returns false.
     */
    private fun readRow(json: String): Array<Any?> {
        val reader = ArrayJsonReader(arrayOf(OlapDataTypes.int32, OlapDataTypes.string), StringReader(json))
        val values = arrayOfNulls<Any>(2)
        assertTrue(reader.next())
        assertTrue(reader.read(values))
        return values
    }

    @Test
    fun arrayJsonReaderRefusesMalformedRows() {
        // The string value "0:a" comes back as IntStringPair(0, "a"). On the next line, a null in
        // the int32 column and a bare 3 in the string column come back unchanged.
        assertEquals(listOf(1, IntStringPair(0, "a")), readRow("""[1,"0:a"]""").toList())
        assertEquals(listOf(null, 3), readRow("""[null,3]""").toList())
        fun message(json: String) = assertThrows<RuntimeException> { readRow(json) }.message
        assertEquals("The row must hold 2 scalar values; index 1 does not.", message("[1]"))
        assertEquals("The row holds more than 2 values.", message("""[1,"0:a",2]"""))
        assertEquals("A row must be a JSON array of scalar values.", message("""[[1,"0:a"]]"""))
        assertEquals("The value at index 0 is not of type int32.", message("""["x","0:a"]"""))
        assertEquals("The value at index 1 cannot be read as string: The member \"12\" has no ':'.", message("""[1,"12"]"""))
        assertEquals("The value at index 1 cannot be read as string: Invalid number in member \"-1:a\".", message("""[1,"-1:a"]"""))
        assertFalse(ArrayJsonReader(arrayOf(OlapDataTypes.int32), StringReader(" ")).next())
    }

    @Test
    fun valuePairWritesPlainStrings() {
        // Numbers print without an exponent: 1E+3 gives "1000" and 1234567.0 gives "1234567" with
        // no ".0". A Long prints as is, a null gives null, and a String is refused with its class
        // named.
        assertEquals("1000", ValuePair(null, BigDecimal("1E+3")).curVToPlainString())
        assertEquals("1234567", ValuePair(1234567.0, null).initVToPlainString())
        assertEquals("0.1", ValuePair(null, 0.1).curVToPlainString())
        assertEquals("12", ValuePair(null, 12L).curVToPlainString())
        assertNull(ValuePair(null, null).curVToPlainString())
        assertEquals("Unsupported value type class java.lang.String: x.", assertThrows<RuntimeException> { ValuePair(null, "x").curVToPlainString() }.message)
    }

    @Test
    fun rebuildsServerStackFromExceptionInfo() {
        val root = IllegalStateException("root")
        // The cause rebuilt from a live exception keeps the root's message, its frame count and
        // its first frame.
        val rebuilt = OlapServerRuntimeException.create(ExceptionInfo(RuntimeException("outer", root)))
        assertEquals("outer", rebuilt.message)
        assertEquals(root.stackTrace.size, rebuilt.cause!!.stackTrace.size)
        assertEquals(root.stackTrace[0].toString(), rebuilt.cause!!.stackTrace[0].toString())
        assertEquals("root", rebuilt.cause!!.message)

        // From text lines, the first line is skipped, and "class a.B: boom" gives the message in
        // place of "outer". The rest become frames, with line numbers as StackTraceElement prints
        // them: -2 shows as Native Method and -1 shows no number.
        val frames = OlapServerRuntimeException.create(ExceptionInfo("outer", arrayListOf("ignored", "class a.B: boom", "a.B.run(B.java:12)", "a.C.go(Native Method)", "a.D.go(D.java)")))
        assertEquals("boom", frames.message)
        assertEquals(listOf("a.B.run(B.java:12)", "a.C.go(Native Method)", "a.D.go(D.java)"), frames.stackTrace.map { it.toString() })
        assertEquals(listOf(12, -2, -1), frames.stackTrace.map { it.lineNumber })
        assertEquals("outer", OlapServerRuntimeException.create(ExceptionInfo("outer", arrayListOf("x.Y.z(Y.java:1)"))).message)
    }

    @Test
    fun versionsCompareAndRaiseMinimums() {
        // Equality looks at major and minor only, yet toString keeps "9.4.12". "10.0" ranks above
        // it, so the comparison is by number, not by text.
        val v = Version.createVersion("9.4.12")
        assertEquals(Version(9, 4), v)
        assertEquals("9.4.12", v.toString())
        assertTrue(Version.createVersion("10.0") > v)
        assertTrue(Version.createVersion("").isEmpty())
        assertEquals("Invalid version: 9.x.", assertThrows<RuntimeException> { Version.createVersion("9.x") }.message)
        assertEquals(v, Version.max(null, v))
        // ifThen raises the version only when the condition holds and the argument is higher. 9.5
        // wins; 9.0 and the false case leave 9.4.
        assertEquals(Version(9, 5), v.ifThen(true, Version(9, 5)))
        assertEquals(v, v.ifThen(true, Version(9, 0)))
        assertEquals(v, v.ifThen(false, Version(9, 5)))

        // A plain select needs 5.0, and turning excludeDynamicCalcResult off keeps 5.0. Turning
        // includeDynamicMemberWhenNullFilter off raises it to 5.4, and setting extProperties
        // raises it to 6.2.
        val select = SelectCommandInfo()
        assertEquals(Version(5, 0), select.getMinServerVersion())
        select.excludeDynamicCalcResult = false
        assertEquals(Version(5, 0), select.getMinServerVersion())
        select.includeDynamicMemberWhenNullFilter = false
        assertEquals(Version(5, 4), select.getMinServerVersion())
        select.extProperties = mapOf("k" to "v")
        assertEquals(Version(6, 2), select.getMinServerVersion())
        assertEquals(Version(8, 3), DistinctSelectCommandInfo().getMinServerVersion())
        val save = SaveCommandInfo().also { it.isIncrement = true }
        assertEquals(Version(5, 2), save.getMinServerVersion())
        // A batch holding the 5.2 increment save and a save with a fixed measure needs 9.5. An
        // empty batch has no minimum at all.
        assertEquals(Version(9, 5), BatchCommandInfo().addLevel(Level("l").addCommand(save).addCommand(SaveCommandInfo().addFixedMeasure("m", 1))).getMinServerVersion())
        assertNull(BatchCommandInfo().getMinServerVersion())
        // A persistent-sandbox copy keeps the version its custom function needs.
        assertEquals(Version(9, 4), SelectCommandInfo().addCustomFunction(BCMChildren, "d1", "a").copyAndConvert("sb").getMinServerVersion())
    }

    @Test
    fun oneToOneQueueCountsWaitingItems() {
        val queue = OneToOneQueue<String>()
        queue.put("a")
        queue.put("b")
        queue.take()
        assertEquals(1, queue.getSize())
    }
}
