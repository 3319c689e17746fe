/*
 * Tests OlapConnectionStringBuilder and PropertyBag. Parsing trims spaces around keys and values,
 * typed properties such as connectTimeout read and write their entries, and property names are
 * checked and matched ignoring case.
 */
package kd.bos.olap

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionStringTest {
    // Parse and write a connection string.
    @Test
    fun parsesAndWritesConnectionString() {
        // The key timeout maps to connectTimeout.
        val builder = OlapConnectionStringBuilder(" Provider = kingdee.olap.shrek ; DataSource=h:1;InitialCatalog=c1;timeout=30;readTimeout=7;nestedOpenClose=true;")
        assertEquals("kingdee.olap.shrek", builder.provider)
        assertEquals("h:1", builder.dataSource)
        assertEquals("c1", builder.initialCatalog)
        assertEquals(30, builder.connectTimeout)
        assertEquals(7, builder.readTimeout)
        assertTrue(builder.nestedOpenClose)
        assertEquals(setOf("Provider=kingdee.olap.shrek", "DataSource=h:1", "InitialCatalog=c1", "timeout=30", "readTimeout=7", "nestedOpenClose=true"),
            builder.toString().split(";").toSet())
        // Setting readTimeout to 0 removes its entry, as the final check shows.
        builder.readTimeout = 0
        builder.initialCatalog = "c2"
        // Assigning connectionString merges into the existing entries rather than replacing them:
        // Provider, timeout and nestedOpenClose survive. The empty segment and acceptEncoding with
        // no value leave no entry.
        builder.connectionString = "datasource=h:2;;acceptEncoding=;password=YWI="
        assertEquals(setOf("Provider=kingdee.olap.shrek", "datasource=h:2", "timeout=30", "nestedOpenClose=true", "initialcatalog=c2", "password=YWI="),
            builder.toString().split(";").toSet())
        assertFalse("readTimeout" in builder)
    }

    @Test
    fun propertyNamesAreCheckedAndMatchedIgnoringCase() {
        val bag = PropertyBag(LinkedHashMap())
        bag["Name_1"] = "a"
        bag["NAME_1"] = "b"
        // Names that differ only in case are one entry, and the entry keeps the spelling of the
        // latest write.
        assertEquals(listOf("NAME_1"), bag.keys.toList())
        assertEquals("b", bag["name_1"])
        // A missing name reads as an empty string, not null.
        assertEquals("", bag["missing"])
        // Names with a hyphen, and empty names, are refused when written.
        assertThrows<IllegalArgumentException> { bag["bad-name"] = "x" }
        assertThrows<IllegalArgumentException> { bag[""] = "x" }
        assertTrue(bag.remove("name_1"))
        assertFalse(bag.remove("name_1"))
    }
}
