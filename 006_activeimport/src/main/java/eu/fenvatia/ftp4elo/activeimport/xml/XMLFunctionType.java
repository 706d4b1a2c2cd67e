/*
 * Two kinds of evaluation: an expression parser or JavaScript.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public enum XMLFunctionType {
    ExpressionParser,
    JavaScript    
}
