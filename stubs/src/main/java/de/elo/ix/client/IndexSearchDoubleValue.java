/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Decimal search value. */
public class IndexSearchDoubleValue {

    private IndexSearchOperator operator;
    private double operand;

    public void setOperator(IndexSearchOperator operator) { this.operator = operator; }
    public double getOperand() { return operand; }
    public void setOperand(double operand) { this.operand = operand; }
}
