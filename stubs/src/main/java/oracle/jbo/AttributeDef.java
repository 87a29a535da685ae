/*
 * Stand-in for an attribute (column) definition of Oracle's BC4J runtime.
 */
package oracle.jbo;

public interface AttributeDef {

    String getName();
}
