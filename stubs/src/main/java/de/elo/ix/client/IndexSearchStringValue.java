/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Text search value. */
public class IndexSearchStringValue {

    private IndexSearchOperator operator;
    private String operand;

    public void setOperator(IndexSearchOperator operator) { this.operator = operator; }
    public String getOperand() { return operand; }
    public void setOperand(String operand) { this.operand = operand; }
}
