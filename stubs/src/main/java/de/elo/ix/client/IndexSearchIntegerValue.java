/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Integer search value. */
public class IndexSearchIntegerValue {

    private IndexSearchOperator operator;
    private int operand;

    public void setOperator(IndexSearchOperator operator) { this.operator = operator; }
    public int getOperand() { return operand; }
    public void setOperand(int operand) { this.operand = operand; }
}
