/*
 * Concrete lambda expression item whose constructors hand their parts to
 * AbstractLambdaExpressionItem; the no-argument form uses empty values.
 */
package kd.bos.olap.dataSources

/**
 * Lambda表达式
 */
class LambdaExpressionItem : AbstractLambdaExpressionItem {
	constructor() : this("", ArrayList(), "")

	constructor(expressLeft: String, expressRight: MutableList<String>, expression: String) : super(
		expressLeft,
		expressRight,
		expression
	)
}
