package kd.bos.olap.dataSources

public enum class AggOperators(private val code:Char) {
	PLUS('+'),
	SUBTRACT('-'),
	MULTIPLY('*'),
	DIVIDE('/'),

	/// <summary>
	/// the number in current dimension should be ignored and do not add into total number
	/// </summary>
	NoConsolidationInCurrentDimension('~'),

	/// <summary>
	/// the number appearing in anywhere space should be ignored and do not add into total number
	/// </summary>
	NoConsolidationInAnyDimension('^'),

	ERROR('E');
	/**
	 * Gives the one-character code, so DIVIDE prints "/" and ERROR prints "E".
	 */
	public override fun toString():String
	{
		return code.toString();
	}
}
