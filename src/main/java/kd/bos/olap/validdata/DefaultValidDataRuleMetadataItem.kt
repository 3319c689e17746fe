/*
 * Keeps a valid-data rule's DefaultValidSetItem list; Jackson maps it under "validSets" through
 * the private field, while code uses the lazy property or chained addItems.
 */
package kd.bos.olap.validdata

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.dataSources.DefaultValidSetItem

class DefaultValidDataRuleMetadataItem(name: String) : ValidDataRuleMetadataItem(name)
{
    constructor() : this("")

    /**
     * Jackson goes through this field, not the ignored accessors, so serializing never creates the
     * list.
     */
    @field:JsonProperty("validSets")
    private var _validSets: MutableList<DefaultValidSetItem>? = null;

    // Lazily creates the backing list on first access
    @get:JsonIgnore
    @set:JsonIgnore
    var validSets: MutableList<DefaultValidSetItem>
        get()
        {
            return this._validSets ?: ArrayList<DefaultValidSetItem>().also { this._validSets = it };
        }
        set(value)
        {
            this._validSets = value;
        }

    /**
     * Appends in argument order and returns this for chaining; passing no items leaves the list
     * untouched.
     */
    fun addItems(vararg setList: DefaultValidSetItem): DefaultValidDataRuleMetadataItem {
        setList.forEach { this.validSets.add(it); }
        return this;
    }
}
