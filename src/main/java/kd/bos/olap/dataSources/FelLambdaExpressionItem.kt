package kd.bos.olap.dataSources

/**
 * FEL_Lambda表达式的命令项目
 */
class FelLambdaExpressionItem : AbstractLambdaExpressionItem {

    /**
     * 无参数构造函数
     */
    constructor() : this("", arrayListOf(), "")

    /**
     * 构造函数
     * @param expressLeft 维度的中文名称
     * @param expressRight 维度的F&E表达式值的列表
     * @param expression Lambda表达式
     */
    constructor(expressLeft: String, expressRight: MutableList<String>, expression: String) : super(expressLeft, expressRight, expression) {

    }
}
