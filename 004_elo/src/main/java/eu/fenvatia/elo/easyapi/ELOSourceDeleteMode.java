/*
 * Names four modes for a source object: Keep, Finally, Logically, Move.
 */
package eu.fenvatia.elo.easyapi;

public enum ELOSourceDeleteMode {    
    Keep,
    Finally,
    Logically,
    Move
}
