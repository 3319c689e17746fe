// Stand-in for the OLAP cube server, which cannot be had here: not the real server. An in-memory
// catalog of cubes that does the plain work behind each request of the client library, read off
// the library's own code (see ../shared/STANDIN.md). StandInServer.kt serves it over HTTP and TCP.
package standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import net.jpountz.lz4.LZ4BlockOutputStream

val mapper = ObjectMapper()

typealias Coordinates = Map<String, String>
typealias Cells = LinkedHashMap<Coordinates, MutableMap<String, Any?>>
/** Cells written in a sandbox or a transaction, by cube; a null value clears the cell below. */
typealias Overlay = HashMap<String, Cells>

fun fail(message: String): Nothing = throw IllegalArgumentException(message)

class Measure(var dataType: String = "object", var dataFormat: String = "", var leftMeasure: String = "", var rightMeasure: String = "") {
    fun update(properties: JsonNode) {
        properties.get("dataType")?.let { dataType = it.asText() }
        properties.get("dataFormat")?.let { dataFormat = it.asText() }
        properties.get("leftMeasure")?.let { leftMeasure = it.asText() }
        properties.get("rightMeasure")?.let { rightMeasure = it.asText() }
    }
}

class Cube(val name: String) {
    val dimensions = LinkedHashMap<String, MutableList<String>>()
    val measures = LinkedHashMap<String, Measure>()
    val cells = Cells()
}

/** One client's state: the session sandbox it works in and, over TCP, its open transaction. */
class Session(var sandboxName: String? = null) {
    var transaction: Overlay? = null
}

/** What a request sees: its overlays, top first and written to, over the cubes' own cells. */
class View(val overlays: List<Overlay>)

fun value(node: JsonNode?): Any? = when {
    node == null || node.isNull || node.isMissingNode -> null
    node.isIntegralNumber -> node.longValue()
    node.isNumber -> node.decimalValue()
    node.isBoolean -> node.booleanValue()
    else -> node.asText()
}

fun add(a: Any?, b: Any?): Any? = when {
    a == null -> b
    b == null -> a
    a is Long && b is Long -> a + b
    a is Number && b is Number -> BigDecimal(a.toString()).add(BigDecimal(b.toString()))
    else -> fail("cannot add $a and $b")
}

fun negate(v: Any): Any = when (v) {
    is Long -> -v
    is BigDecimal -> v.negate()
    else -> fail("cannot subtract $v")
}

/** The encoding a reply gets for the client's Accept-Encoding: lz4, gzip, deflate, or none (""). */
fun contentEncoding(acceptEncoding: String?) = if (acceptEncoding in listOf("lz4", "gzip", "deflate")) acceptEncoding!! else ""

fun encode(body: ByteArray, encoding: String): ByteArray {
    val bytes = ByteArrayOutputStream()
    when (encoding) {
        "lz4" -> LZ4BlockOutputStream(bytes)
        "gzip" -> GZIPOutputStream(bytes)
        "deflate" -> DeflaterOutputStream(bytes)
        else -> bytes
    }.use { it.write(body) }
    return bytes.toByteArray()
}

private fun names(command: JsonNode, field: String) = command.path(field).map { it.asText() }

private fun filterOf(command: JsonNode) =
    command.path("filter").associate { it.path("name").asText() to names(it, "values").toSet() }

class Catalog(val serverVersion: String = "9.6") {
    private val cubes = LinkedHashMap<String, Cube>()
    private val sandboxes = HashMap<String, Overlay>()

    private fun cube(name: String) = cubes[name] ?: fail("cube $name does not exist")
    private fun dimension(cube: Cube, name: String) = cube.dimensions[name] ?: fail("dimension $name does not exist in cube ${cube.name}")
    private fun measure(cube: Cube, name: String) = cube.measures[name] ?: fail("measure $name does not exist in cube ${cube.name}")

    private fun view(session: Session) = View(listOfNotNull(session.transaction,
        session.sandboxName?.let { sandboxes[it] ?: fail("sandbox $it does not exist") }))

    private fun stored(cube: Cube, view: View, coordinates: Coordinates, measure: String): Any? {
        for (overlay in view.overlays) {
            val values = overlay[cube.name]?.get(coordinates)
            if (values != null && measure in values) return values[measure]
        }
        return cube.cells[coordinates]?.get(measure)
    }

    private fun store(cube: Cube, view: View, coordinates: Coordinates, measure: String, value: Any?) {
        val overlay = view.overlays.firstOrNull()
        if (overlay != null) {
            overlay.getOrPut(cube.name) { Cells() }.getOrPut(coordinates) { LinkedHashMap() }[measure] = value
        } else if (value != null) {
            cube.cells.getOrPut(coordinates) { LinkedHashMap() }[measure] = value
        } else cube.cells[coordinates]?.let { values ->
            values.remove(measure)
            if (values.isEmpty()) cube.cells.remove(coordinates)
        }
    }

    /** A dif.v1 measure reads its left measure where set, else its right one. */
    private fun read(cube: Cube, view: View, coordinates: Coordinates, measure: String): Any? {
        val m = measure(cube, measure)
        return if (m.dataFormat == "dif.v1") read(cube, view, coordinates, m.leftMeasure) ?: read(cube, view, coordinates, m.rightMeasure)
        else stored(cube, view, coordinates, measure)
    }

    /** Writing a dif.v1 measure writes its left measure. */
    private fun write(cube: Cube, view: View, coordinates: Coordinates, measure: String, value: Any?) {
        val m = measure(cube, measure)
        if (m.dataFormat == "dif.v1") write(cube, view, coordinates, m.leftMeasure, value)
        else store(cube, view, coordinates, measure, value)
    }

    private fun coordinates(cube: Cube, view: View): Set<Coordinates> =
        LinkedHashSet(cube.cells.keys).apply { view.overlays.forEach { o -> o[cube.name]?.let { addAll(it.keys) } } }

    /** The reply body of a select.v3, select.v1 or distinctSelect.v1 command. */
    @Synchronized
    fun query(session: Session, cubeName: String, command: JsonNode): ByteArray {
        val cube = cube(cubeName)
        val view = view(session)
        val type = command.path("type").asText()
        val distinct = type == "distinctSelect.v1"
        val dims = names(command, "dimensions")
        val measures = if (distinct) emptyList() else names(command, "measures")
        dims.forEach { dimension(cube, it) }
        measures.forEach { measure(cube, it) }
        if (!distinct) cube.dimensions.keys.firstOrNull { it !in dims }?.let { fail("the select does not name dimension $it of cube $cubeName") }
        val filter = filterOf(command)
        var rows = coordinates(cube, view).filter { c -> dims.all { it in c } && filter.all { (d, members) -> c[d] in members } }
            .map { c -> measures.map { read(cube, view, c, it) } to dims.map { c.getValue(it) } }
        rows = if (distinct) rows.map { emptyList<Any?>() to it.second }.distinct()
        else rows.filter { (values, _) -> values.any { it != null } }
        val top = command.path("top").asInt(0)
        if (top > 0) rows = rows.take(top)

        val out = ByteArrayOutputStream()
        val metadata = if (type == "select.v1")
            mapOf("dimensions" to dims.map { mapOf("name" to it, "members" to cube.dimensions[it]) }, "measures" to measures)
        else
            mapOf("dimensions" to dims.map { mapOf("name" to it, "dataType" to "string") },
                "measures" to measures.map { mapOf("name" to it, "dataType" to "object") })
        out.write(mapper.writeValueAsBytes(metadata))
        out.write("\ndataValues\n".toByteArray())
        val dictionaries = dims.map { HashMap<String, Int>() }
        for ((values, members) in rows) {
            val row = values.toMutableList()
            members.forEachIndexed { i, member ->
                val dictionary = dictionaries[i]
                row += when {
                    type == "select.v1" -> cube.dimensions.getValue(dims[i]).indexOf(member)
                    member in dictionary -> dictionary[member]
                    else -> "${dictionary.size}:$member".also { dictionary[member] = dictionary.size }
                }
            }
            out.write(mapper.writeValueAsBytes(row))
            out.write('\n'.code)
        }
        return out.toByteArray()
    }

    /** Saves the rows that follow a save command: save.v3 or save.v2 arrays, or save.v1 dataValues lines. */
    @Synchronized
    fun save(session: Session, cubeName: String, command: JsonNode, rows: InputStream, format: String) {
        val cube = cube(cubeName)
        val view = view(session)
        val dims = names(command, "dimensions")
        val measures = names(command, "measures")
        val fixedDimensions = command.path("fixedDimensions").associate { it.path("name").asText() to it.path("value").asText() }
        val fixedMeasures = command.path("fixedMeasures").associate { it.path("name").asText() to value(it.path("value")) }
        (measures + fixedMeasures.keys).forEach { measure(cube, it) }
        val increment = command.path("isIncrement").asBoolean(false)
        val dictionaries = dims.map { ArrayList<String>() }
        val cells = ArrayList<Pair<Coordinates, Map<String, Any?>>>()
        val parser = mapper.factory.createParser(rows)
        while (parser.nextToken() != null) {
            val node = mapper.readTree<JsonNode>(parser)
            val row = if (format == "save.v1") node.path("dataValues") else node
            val coordinates = LinkedHashMap(fixedDimensions)
            dims.forEachIndexed { i, dim ->
                val member = row.path(measures.size + i)
                coordinates[dim] = when {
                    format != "save.v3" -> member.asText()
                    member.isInt -> dictionaries[i][member.intValue()]
                    else -> member.asText().substringAfter(':').also { dictionaries[i] += it }
                }
            }
            coordinates.forEach { (dim, member) -> if (member !in dimension(cube, dim)) fail("member $member does not exist in dimension $dim") }
            cells += coordinates to measures.mapIndexed { i, m -> m to value(row.path(i)) }.toMap() + fixedMeasures
        }
        for ((coordinates, values) in cells) for ((measure, value) in values) {
            write(cube, view, coordinates, measure, if (increment && value != null) add(read(cube, view, coordinates, measure), value) else value)
        }
    }

    /** Runs a metadata, computing or batch command. */
    @Synchronized
    fun execute(session: Session, cubeName: String, command: JsonNode) {
        when (val type = command.path("type").asText()) {
            "updateMetadata.v1" -> updateMetadata(session, command)
            "computing.v1" -> compute(session, cubeName, command)
            "batch.v1" -> command.path("levels").forEach { level -> level.path("commands").forEach { execute(session, cubeName, it) } }
            else -> fail("the stand-in does not run $type commands here")
        }
    }

    private fun updateMetadata(session: Session, command: JsonNode) {
        val action = command.path("action").asText()
        val name = command.path("name").asText()
        val owner = command.path("ownerUniqueName").asText()
        when (command.path("metadataType").asText()) {
            "Cube" -> when (action) {
                "create" -> if (name in cubes) fail("cube $name already exists") else cubes[name] = Cube(name)
                "drop" -> cube(name).let { cubes.remove(name) }
            }
            "Dimension" -> {
                val cube = cube(owner)
                val members = command.path("items").filter { it.path("type").asText() == "member.v1" }.map { it.path("name").asText() }
                when (action) {
                    "create" -> if (name in cube.dimensions) fail("dimension $name already exists") else cube.dimensions[name] = members.toMutableList()
                    "alter" -> dimension(cube, name).let { list -> members.forEach { if (it !in list) list += it } }
                    "drop" -> dimension(cube, name).let { cube.dimensions.remove(name); cube.cells.keys.removeIf { name in it } }
                }
            }
            "Measure" -> {
                val cube = cube(owner)
                when (action) {
                    "create" -> if (name in cube.measures) fail("measure $name already exists") else cube.measures[name] = Measure().apply { update(command.path("properties")) }
                    "alter" -> measure(cube, name).update(command.path("properties"))
                    "drop" -> measure(cube, name).let { cube.measures.remove(name); cube.cells.values.forEach { it.remove(name) } }
                }
            }
            "Sandbox" -> when (action) {
                "create" -> { sandboxes[name] = Overlay(); session.sandboxName = name }
                "drop" -> { sandboxes.remove(name); session.sandboxName = null }
            }
        }
    }

    /**
     * aggOprt items: within the filter, the cell at member expressLeft of mainDimName gets, in mainMeaName,
     * the sum of the expressRight members' values for each combination of the other dimensions.
     */
    private fun compute(session: Session, cubeName: String, command: JsonNode) {
        val cube = cube(cubeName)
        val view = view(session)
        val mainDim = command.path("mainDimName").asText()
        val mainMeasure = command.path("mainMeaName").asText()
        dimension(cube, mainDim)
        measure(cube, mainMeasure)
        val filter = filterOf(command) - mainDim
        for (item in command.path("expressionItems")) {
            val type = item.path("type").asText()
            if (type != "aggOprt") fail("the stand-in does not evaluate $type expressions")
            val left = item.path("expressLeft").asText()
            if (left !in dimension(cube, mainDim)) fail("member $left does not exist in dimension $mainDim")
            val right = item.path("expressRight").associate { it.path("name").asText() to (it.path("aggOprt").textValue() ?: "") }
            right.values.firstOrNull { it !in listOf("", "+", "-") }?.let { fail("the stand-in does not evaluate the operator $it") }
            val sums = LinkedHashMap<Coordinates, Any?>()
            for (c in coordinates(cube, view)) {
                val operator = right[c[mainDim]] ?: continue
                if (!filter.all { (d, members) -> c[d] in members }) continue
                val value = read(cube, view, c, mainMeasure) ?: continue
                val target = c + (mainDim to left)
                sums[target] = add(sums[target], if (operator == "-") negate(value) else value)
            }
            sums.forEach { (c, sum) -> write(cube, view, c, mainMeasure, sum) }
        }
    }

    @Synchronized
    fun function(cubeName: String, command: JsonNode): Map<String, String> = when (val name = command.path("name").asText()) {
        "getCubeCount" -> mapOf("cubeCount" to cubes.size.toString())
        "getCubeMeasures" -> {
            val prefix = command.path("parameters").path("prefixName").asText()
            val measures = cube(cubeName).measures.filterKeys { it.startsWith(prefix) }
                .map { (n, m) -> mapOf("name" to n, "dataType" to m.dataType, "dataFormat" to m.dataFormat) }
            mapOf("measures" to mapper.writeValueAsString(measures))
        }
        else -> fail("unknown function $name")
    }

    /** The cube, metadata and cells, as JSON bytes. */
    @Synchronized
    fun backup(cubeName: String): ByteArray = cube(cubeName).let { cube ->
        mapper.writeValueAsBytes(mapOf("dimensions" to cube.dimensions, "measures" to cube.measures,
            "cells" to cube.cells.map { (c, values) -> mapOf("coordinates" to c, "values" to values) }))
    }

    /** Restores the cube that the recovery command names from backup bytes. */
    @Synchronized
    fun recover(command: JsonNode, bytes: ByteArray) {
        val cube = Cube(command.path("cubeName").asText())
        val node = mapper.readTree(bytes)
        node.path("dimensions").fields().forEach { (d, members) -> cube.dimensions[d] = members.map { it.asText() }.toMutableList() }
        node.path("measures").fields().forEach { (m, measure) -> cube.measures[m] = mapper.treeToValue(measure, Measure::class.java) }
        node.path("cells").forEach { cell ->
            val coordinates = cell.path("coordinates").fields().asSequence().associate { it.key to it.value.asText() }
            cube.cells[coordinates] = cell.path("values").fields().asSequence().associate { it.key to value(it.value) }.toMutableMap()
        }
        cubes[cube.name] = cube
    }

    @Synchronized
    fun autoCommit(session: Session, on: Boolean) {
        if (on) commit(session).also { session.transaction = null }
        else if (session.transaction == null) session.transaction = Overlay()
    }

    /** Applies the transaction's cells to what lies beneath it, and opens a new one. */
    @Synchronized
    fun commit(session: Session) {
        val transaction = session.transaction ?: return
        session.transaction = null
        val below = view(session)
        for ((cubeName, cells) in transaction) {
            val cube = cubes[cubeName] ?: continue
            for ((c, values) in cells) for ((measure, value) in values) store(cube, below, c, measure, value)
        }
        session.transaction = Overlay()
    }

    @Synchronized
    fun rollback(session: Session) {
        if (session.transaction != null) session.transaction = Overlay()
    }

    @Synchronized
    fun dropSandbox(session: Session) {
        session.sandboxName?.let { sandboxes.remove(it) }
    }
}
