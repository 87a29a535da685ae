/*
 * Stand-in for the client configuration of Oracle's BC4J runtime, which makes and releases root
 * application modules.
 *
 * Here a module definition is a properties file on the classpath, named by the definition name:
 *   vo.<Name>.query    the SELECT of view object <Name>
 *   vo.<Name>.table    the table that createRow / setAttribute / remove write to (optional)
 *   vo.<Name>.key      its key columns, comma separated (needed for update and delete)
 *   <config>.url, <config>.user, <config>.password, <config>.driver (optional)
 *                      the JDBC connection of configuration <config>
 * ${name} in a value is taken from the system property name, else from classpath glue.properties.
 */
package oracle.jbo.client;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.server.ApplicationModuleImpl;

public class Configuration {

    public static ApplicationModule createRootApplicationModule(String definitionName, String configName) {
        Properties definition = load(definitionName);
        if (definition == null) {
            throw new JboException("Application module definition not found on the classpath: " + definitionName);
        }
        String url = resolve(definition.getProperty(configName + ".url"));
        if (url == null) {
            throw new JboException("No configuration " + configName + " in " + definitionName);
        }
        try {
            String driver = resolve(definition.getProperty(configName + ".driver"));
            if (driver != null) {
                Class.forName(driver);
            }
            Connection connection = DriverManager.getConnection(url,
                    resolve(definition.getProperty(configName + ".user")),
                    resolve(definition.getProperty(configName + ".password", "")));
            connection.setAutoCommit(false);
            return new ApplicationModuleImpl(definitionName, definition, connection);
        } catch (Exception e) {
            throw new JboException("Cannot connect configuration " + configName + ": " + e.getMessage(), e);
        }
    }

    /** Rolls back what was not committed and closes the module's connection. */
    public static void releaseRootApplicationModule(ApplicationModule module, boolean remove) {
        ((ApplicationModuleImpl) module).release();
    }

    private static Properties load(String name) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IOException e) {
            throw new JboException("Cannot read " + name + ": " + e.getMessage(), e);
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
        return properties;
    }

    private static String resolve(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int from = 0;
        int start;
        while ((start = value.indexOf("${", from)) >= 0) {
            int end = value.indexOf('}', start);
            if (end < 0) {
                break;
            }
            out.append(value.substring(from, start));
            String key = value.substring(start + 2, end);
            String replacement = System.getProperty(key);
            if (replacement == null) {
                Properties glue = load("glue.properties");
                replacement = glue == null ? null : glue.getProperty(key);
            }
            out.append(replacement == null ? "" : replacement);
            from = end + 1;
        }
        return out.append(value.substring(from)).toString();
    }
}
