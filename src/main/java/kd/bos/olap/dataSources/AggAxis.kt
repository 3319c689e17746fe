/*
 * Describes an aggregation axis: a main dimension name plus lazily created lists of expression
 * items and fixed members, built up through chainable add methods. The private nullable lists
 * carry the JSON properties and the ignored public getters hide them.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

public class AggAxis {
	@JsonProperty("mainDimName")
	var mainDimensionName:String? = null

	@JsonProperty("expressionItems")
	private var _expressionItems:MutableList<AggExpressionItem>? = null
	@get:JsonIgnore
	val expressionItems:MutableList<AggExpressionItem>
		get() {
			// A list missing from JSON stays null until first read, when an empty list is created
			// and stored so later adds persist.
			return _expressionItems ?: {
				val it = ArrayList<AggExpressionItem>()
				_expressionItems = it
				it
			}()
		}

	fun addExpressionItem(expressionItem:AggExpressionItem):AggAxis {
		expressionItems.add(expressionItem)
		return this;
	}

	@JsonProperty("fixedMembers")
	private var _fixedMembers:MutableList<String>? = null
	@get:JsonIgnore
	val fixedMembers:MutableList<String>
		get() {
			return _fixedMembers ?: {
				val it = ArrayList<String>()
				_fixedMembers = it
				it
			}()
		}
	fun addFixedMember(member:String):AggAxis {
		fixedMembers.add(member)
		return this;
	}
}
