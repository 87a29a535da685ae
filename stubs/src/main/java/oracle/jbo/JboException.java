/*
 * Stand-in for the unchecked exception of Oracle's BC4J runtime.
 */
package oracle.jbo;

public class JboException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JboException(String message) {
        super(message);
    }

    public JboException(String message, Throwable cause) {
        super(message, cause);
    }
}
