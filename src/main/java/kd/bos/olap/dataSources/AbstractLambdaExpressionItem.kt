/*
 * Base for expression items holding a left member, a list of right members and the expression
 * text, exchanged with JSON as leftMember, rightMembers and expression through the getter and
 * constructor while the backing fields themselves are ignored.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

abstract class AbstractLambdaExpressionItem(@field:JsonIgnore
                                            @get:JsonProperty("leftMember")
                                            @param:JsonProperty("leftMember") var expressLeft:String,
                                            @field:JsonIgnore
                                            @get:JsonProperty("rightMembers")
                                            @param:JsonProperty("rightMembers") var expressRight:MutableList<String>,
                                            @field:JsonIgnore
                                            @get:JsonProperty("expression")
                                            @param:JsonProperty("expression") var expression:String):IExpressionItem {

    /**
     * Appends to the list given at construction and returns this so calls can be chained.
     */
    fun addExpressRight(memberName:String):AbstractLambdaExpressionItem {
        expressRight.add(memberName)
        return this
    }
}
