/*
 * Stand-in for the application module of Oracle's BC4J (ADF Business Components) runtime, which
 * can't be had here. A module holds named view objects and one transaction over one JDBC
 * connection; see oracle.jbo.client.Configuration for how it is made.
 */
package oracle.jbo;

public interface ApplicationModule {

    /** The view object of that name (defined in the module's definition file or made at run time), or null. */
    ViewObject findViewObject(String name);

    /** A read-only view object over the given SELECT; the name must not be in use yet. */
    ViewObject createViewObjectFromQueryStmt(String name, String query);

    Transaction getTransaction();
}
