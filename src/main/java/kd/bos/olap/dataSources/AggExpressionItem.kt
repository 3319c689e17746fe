package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Pairs a left member with a list of AggPair right operands; Jackson uses the annotated
 * constructor and the secondary ones start with an empty list.
 */
public class AggExpressionItem @JsonCreator constructor(
		@param:JsonProperty("expressLeft") public var expressLeft:String,
		@param:JsonProperty("expressRight") public var expressRight:MutableList<AggPair>):IExpressionItem {
	/**
	 * Both secondary constructors give each instance its own new list.
	 */
	constructor():this("", mutableListOf()) {}
	constructor(expressLeft:String): this(expressLeft, mutableListOf()) { }

	public fun addExpressRight(member:AggPair):AggExpressionItem {
		expressRight.add(member)
		return this;
	}

}
