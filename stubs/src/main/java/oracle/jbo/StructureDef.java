/*
 * Stand-in for the structure (attribute list) of a row of Oracle's BC4J runtime.
 */
package oracle.jbo;

public interface StructureDef {

    AttributeDef[] getAttributeDefs();
}
