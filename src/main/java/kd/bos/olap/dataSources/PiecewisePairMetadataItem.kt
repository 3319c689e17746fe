/*
 * Builds a piecewise pair of metadata: a named item with a priority, an optional scope or
 * reference scope name, and a calculation expression made of aggregate factors. The create
 * factories set the priority and at most one of the two scope forms. The addFactor overloads go
 * through getAggExpression, which creates the aggregate expression on first use and returns this
 * so calls can be chained.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class PiecewisePairMetadataItem @JsonCreator constructor(
    @JsonProperty("name") @Required name: String
) : MetadataItem(name) {

    @JsonProperty
    var calcExpression: ExpressionMetadataItem? = null

    @JsonProperty
    var scope: CubeDataScopeItem? = null

    @JsonProperty
    var referenceScopeName: String? = null

    /**
     * Stays -1 unless set directly or through a create factory.
     */
    @JsonProperty
    var priority = -1

    /**
     * Creates and stores an AggExpressionMetadataItem when calcExpression is null, so the first
     * addFactor works on a new item. If calcExpression already holds any other expression type, it
     * throws UnsupportedOperationException instead of replacing it.
     */
    private fun getAggExpression(): AggExpressionMetadataItem {
        return this.calcExpression.let {
            var e = it
            if (e == null) {
                e = AggExpressionMetadataItem()
                calcExpression = e
            }

            return@let when (e) {
                is AggExpressionMetadataItem -> {
                    e
                }
                else -> {
                    throw UnsupportedOperationException("仅支持 expression 为 Agg类型的表达式。")
                }
            }
        }
    }

    /**
     * Each overload appends one AggFactorMetadataItem to the shared aggregate expression's
     * factors, so repeated calls build up the list in call order.
     */
    fun addFactor(@Required id: String, @Required name: String, aggOperator: AggOperators): PiecewisePairMetadataItem {
        getAggExpression().factors.add(AggFactorMetadataItem(id, name, aggOperator))
        return this
    }

    fun addFactor(@Required id: String?, @Required name: String): PiecewisePairMetadataItem {
        getAggExpression().factors.add(AggFactorMetadataItem(id, name))
        return this
    }

    fun addFactor(@Required name: String, aggOperator: AggOperators): PiecewisePairMetadataItem {
        getAggExpression().factors.add(AggFactorMetadataItem(name, aggOperator))
        return this
    }

    companion object {
        @JvmStatic
        fun create(@Required name: String, priority: Int): PiecewisePairMetadataItem {
            val ret = PiecewisePairMetadataItem(name)
            ret.priority = priority
            return ret
        }

        @JvmStatic
        fun create(@Required name: String, priority: Int, referenceScopeName: String): PiecewisePairMetadataItem {
            val ret = PiecewisePairMetadataItem(name)
            ret.priority = priority
            ret.referenceScopeName = referenceScopeName
            return ret
        }

        /**
         * Sets the scope object directly and leaves referenceScopeName null.
         */
        @JvmStatic
        fun create(@Required name: String, priority: Int, scope: CubeDataScopeItem): PiecewisePairMetadataItem {
            val ret = PiecewisePairMetadataItem(name)
            ret.priority = priority
            ret.scope = scope
            return ret
        }
    }
}
