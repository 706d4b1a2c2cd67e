package eu.fenvatia.parsers;

/**
 * A table expression split by ExpressionParser.splitExpression: InnerExpression is evaluated once
 * per table row, OuterExpression (null when no array function encloses the inner part) once over
 * all row results, which it reads through the placeholder variable.
 */
public class ExpressionSplitResult
{
	/**
	 * Plain fields with no checks, so a reader must test OuterExpression for null before using it.
	 */
	public String InnerExpression;
	public String OuterExpression;
}
