/*
 * Stand-in for a row of Oracle's BC4J runtime; changes are written when the transaction posts.
 */
package oracle.jbo;

public interface Row {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void setAttribute(int index, Object value);

    /** Marks the row for deletion. */
    void remove();

    StructureDef getStructureDef();
}
