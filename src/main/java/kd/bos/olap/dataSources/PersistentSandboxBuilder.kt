/*
 * Creates and drops a named sandbox of measures in the connection's initial catalog by sending
 * metadata commands. For each base measure, createSandboxCore alters the measure to the V3 object
 * format. It then creates a sparse measure and a dif measure that compares the sparse measure with
 * the base. getCubeMeasures asks the server for the measures under the sandbox name as prefix.
 * createSandbox uses that list to refuse a name already in use, and dropSandbox uses it to find
 * what to drop.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataFormats
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.shrek.dataSources.MeasureMetaData
import kd.bos.olap.shrek.dataSources.SandboxMeasureComparator
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class PersistentSandboxBuilder(private val sandboxName: String, private val olapConnection: OlapConnection) {

    fun createSandbox(vararg measureNames: String) {
        // If the server returns any measure for this prefix, creation stops before any command is
        // sent.
        if (this.getCubeMeasures(this.sandboxName).isNotEmpty()) {
            throw Res.getRuntimeException(Res.PSandboxNameExistsException, this.sandboxName)
        }
        for (measureName in measureNames) {
            this.createSandboxCore(this.sandboxName, measureName)
        }
    }

    private fun createSandboxCore(sandboxName: String, measureName: String) {
        // The base measure is altered first because the dif measure created below uses it as its
        // right side.
        OlapCommand(olapConnection, MetadataCommandInfo().apply {
            action = CommandTypes.alter
            metadataType = MetadataTypes.Measure
            setDataFormat(OlapDataFormats.MeasureFormat_ObjectV3)
            setDataType(OlapDataTypes.`object`)
            name = measureName
            ownerUniqueName = this@PersistentSandboxBuilder.olapConnection.initialCatalog
        }).executeNonQuery()

        // For sandbox "s1" and measure "amount", the names are "s1-amount" for the sparse measure
        // and "s1_amount" for the dif measure.
        val sandboxSparseMeasure = sandboxName + '-' + measureName
        val sandboxDifMeasure = sandboxName + '_' + measureName

        OlapCommand(olapConnection, MetadataCommandInfo().apply {
            action = CommandTypes.create
            metadataType = MetadataTypes.Measure
            setDataFormat(OlapDataFormats.MeasureFormat_SparseObject)
            setDataType(OlapDataTypes.`object`)
            name = sandboxSparseMeasure
            ownerUniqueName = this@PersistentSandboxBuilder.olapConnection.initialCatalog
        }).executeNonQuery()

        OlapCommand(this.olapConnection, MetadataCommandInfo().apply {
            action = CommandTypes.create
            metadataType = MetadataTypes.Measure
            setDataFormat(OlapDataFormats.MeasureFormat_Dif)
            setDataType(OlapDataTypes.`object`)
            name = sandboxDifMeasure
            ownerUniqueName = this@PersistentSandboxBuilder.olapConnection.initialCatalog
            // The dif measure is created last because it refers to both the sparse measure and the
            // base measure.
            setLeftMeasure(sandboxSparseMeasure)
            setRightMeasure(measureName)
        }).executeNonQuery()

    }


    /**
     * Drops every measure the server returns for the sandbox prefix, one command each. It does
     * nothing if the list is empty.
     */
    fun dropSandbox() {
        val measures = this.getCubeMeasures(this.sandboxName)
        for (measureName in measures) {
            OlapCommand(this.olapConnection, MetadataCommandInfo().apply {
                action = CommandTypes.drop
                metadataType = MetadataTypes.Measure
                name = measureName
                ownerUniqueName = olapConnection.initialCatalog
            }).executeNonQuery()
        }
    }

    private fun getCubeMeasures(sandboxName: String): Array<String> {
        val result: PropertyBag = OlapCommand(this.olapConnection, FunctionCommandInfo("getCubeMeasures").apply {
            parameters.set("prefixName", sandboxName)
        }).executeFunction()
        // "measures" holds a JSON array of MeasureMetaData, and only each name is kept.
        val json = result["measures"]
        val array =
            (JsonHelper.jsonToObject<Array<MeasureMetaData>>(json, Array<MeasureMetaData>::class.java)).map {
                it.name
            }.toTypedArray()
        if (array.isNotEmpty()) {
            array.sortWith(SandboxMeasureComparator)
        }
        return array
    }


}
