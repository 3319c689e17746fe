/*
 * Checks the argument rules a caller meets before any request is sent: name validation, path
 * segments, select filters and fixed-dimension pairs. Most assertions compare exact message texts,
 * so these tests break if the wording of a message changes.
 */
package kd.bos.olap

import kd.bos.olap.common.Paths
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.util.StringValidator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ChecksTest {
    // The checks a caller relies on, with messages from the clientException bundle.
    @Test
    fun stringValidatorRefusesBadNames() {
        assertTrue(StringValidator.validate("a-1_B"))
        // Upper-case NULL passes while lower-case "null" below is reserved, so the reserved-name
        // check is case-sensitive.
        assertTrue(StringValidator.validate("NULL"))
        assertEquals("The name \" \" must not be blank.", assertThrows<RuntimeException> { StringValidator.validate(" ") }.message)
        // 51 characters fails, so 50 is the longest name accepted.
        assertEquals("The name \"${"a".repeat(51)}\" is longer than 50 characters.", assertThrows<RuntimeException> { StringValidator.validate("a".repeat(51)) }.message)
        assertEquals("The name \"a b\" must not contain white space.", assertThrows<RuntimeException> { StringValidator.validate("a b") }.message)
        // A leading underscore is refused, although an inner one, as in a-1_B, passes.
        assertThrows<RuntimeException> { StringValidator.validate("_a") }
        assertEquals("The name \"null\" is reserved.", assertThrows<RuntimeException> { StringValidator.validate("null") }.message)
    }

    @Test
    fun pathsRefuseParentSegments() {
        // For clean segments, the result equals what java.nio.file.Paths.get builds.
        assertEquals(java.nio.file.Paths.get("dir", "f.bak"), Paths.get("dir", "f.bak"))
        assertEquals("The path ../x must not contain \"..\".", assertThrows<RuntimeException> { Paths.get("../x") }.message)
        // Any segment that contains "..", even inside a name such as a..b, is refused, not only a
        // whole parent segment.
        assertThrows<RuntimeException> { Paths.get("dir", "a..b") }
    }

    @Test
    fun filtersRefuseEmptyNamesValuesAndDuplicates() {
        val select = SelectCommandInfo().addFilter("d1", "a")
        assertEquals("The filter name must not be empty.", assertThrows<RuntimeException> { select.addFilter("", "a") }.message)
        assertEquals("The filter values must not be empty.", assertThrows<RuntimeException> { select.addFilter("d2") }.message)
        // The message lists the offending values as a JSON array.
        assertEquals("A filter value must not be empty: [\"b\",\"\"].", assertThrows<RuntimeException> { select.addFilter("d2", "b", "") }.message)
        // A filter name already added is refused even when the values differ.
        assertEquals("The filter d1 has already been added.", assertThrows<RuntimeException> { select.addFilter("d1", "b") }.message)
    }

    @Test
    fun fixedDimensionsComeInPairs() {
        // Arguments come as flat name, value pairs, and an empty call adds nothing. An odd count,
        // with one or three arguments, is refused.
        val save = SaveCommandInfo().addfixedDimension("d1", "a", "d2", "b").addfixedDimension()
        assertEquals(listOf("d1=a", "d2=b"), save.fixedDimensions.map { "${it.name}=${it.value}" })
        assertThrows<RuntimeException> { save.addfixedDimension("d3") }
        assertThrows<RuntimeException> { save.addfixedDimension("d3", "c", "d4") }
    }
}
