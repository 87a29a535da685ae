package com.zentalin.glue.util.log;

import com.zentalin.glue.PosException;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * Factory class that exposes static methods to retrieve the correct provided logger for a certain class or name.
 * <p/>
 * The initialization is done as follows: If log4j is available on the classpath, then use log4j.
 * Else if jdk1.4 is being used, then it should have support for the java.util.logging.Logger.
 * Than use PosJdk14Logger which creates a java.util.logging.Logger during initialization and then forwards
 * all log invocations.
 * In any other case, fall back on the PosSimpleLogger which just writes all logging to System.err
 */
public class PosLogFactory {

    protected static boolean isLog4JAvailable = false;
    protected static boolean isJdk14Available = false;

    /**
     * Maps each logger name to the PosLog created for it. Entries are never removed.
     */
    protected static Hashtable instances = new Hashtable();

    /**
     * Initialize the factory variables (using Commons Logging classes to determine the available logging providers)
     */
    static {
        // Runs once when the class loads, so the provider chosen by getLogger(String) is fixed
        // from then on. Log4j is chosen only when both log4j and the commons-logging Log4JLogger
        // class load.
        try {
            loadClass("org.apache.log4j.Logger");
            // log4j is available on the classpath, now check if commons logging knows how to deal with this.
            loadClass("org.apache.commons.logging.impl.Log4JLogger");
            isLog4JAvailable = true;
        } catch (Throwable t) {
            isLog4JAvailable = false;
        }

        // java.util.logging counts as available only when the commons-logging Jdk14Logger class
        // also loads. Otherwise getLogger(String) falls back to PosSimpleLogger.
        try {
            loadClass("java.util.logging.Logger");
            loadClass("org.apache.commons.logging.impl.Jdk14Logger");
            isJdk14Available = true;
        } catch (Exception e) {
            // can't find the jdk 1.4 logger on the classpath
            isJdk14Available = false;
        }
    }

    /**
     * Method that loads the Class for the specified name.
     * It first tries to use the Thread context classloader,
     * in case this doesn't succeed it will use the classloader of this factory class.
     *
     * @param name The name of the Class to retrieve.
     * @return The class with the specified name
     * @throws ClassNotFoundException in case no Class could be loaded with the given name.
     */
    private static Class loadClass(final String name) throws ClassNotFoundException {
        Class result = null;
        try {
            // The context classloader is tried first. A ClassNotFoundException there falls back to
            // the loader that loaded this factory.
            result = Thread.currentThread().getContextClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            // falling back on the factory's classloader
            result = PosLogFactory.class.getClassLoader().loadClass(name);
        }
        return result;
    }

    /**
     * Method that returns a logger instance for the given class.
     *
     * @param clazz the class whose name is used for the logger instance
     * @return The Logger
     */
    public static PosLog getLogger(Class clazz) {
        // A class's logger is named by its fully qualified class name.
        return getLogger(clazz.getName());
    }

    public static PosLog getLogger(final String name) {
        if (isLog4JAvailable) {
            // Short class names; newInstance resolves them against this package.
            return getLogger("PosLog4JLogger", name);
        } else if (isJdk14Available) {
            return getLogger("PosJdk14Logger", name);
        } else {
            return getLogger("PosSimpleLogger", name);
        }
    }

    public static PosLog getLogger(String loggerClassName, Class clazz) {
        return getLogger(loggerClassName, clazz.getName());
    }

    /**
     * Method that returns an instance of the requested PosLog type, for the specified (String) name.
     *
     * @param loggerClassName the specified PosLog implementation class should be used by the returned logger
     * @param name the name to use for the logger instance
     * @return the instance to use for logging
     */
    public static PosLog getLogger(String loggerClassName, String name) {
        // Both arguments are checked before the cache lookup, which uses name as its key.
        if (loggerClassName == null) {
            throw new PosException("Logger class can not be NULL");
        }
        if (name == null) {
            throw new PosException("Logger instance name can not be NULL");
        }

        // Cached by name only. A later request for the same name with a different loggerClassName
        // returns the first logger created for it, whatever its type.
        PosLog logger = (PosLog) instances.get(name);

        if (logger == null) {
            logger = newInstance(loggerClassName, name);
            instances.put(name, logger);
        }

        return logger;
    }

    private static PosLog newInstance(String loggerClassName, String name) {
        Class logClass = null;
        Object obj = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                // The name is tried as given first, then prefixed with this package, so
                // "PosSimpleLogger" resolves to com.zentalin.glue.util.log.PosSimpleLogger.
                logClass = loader.loadClass(loggerClassName);
            } catch (ClassNotFoundException e) {
                // no class is found with the given classname, try it within the PosLog package
                logClass = loader.loadClass(PosLog.class.getPackage().getName() + "." + loggerClassName);
            }

            // Requires a public constructor taking a single String; the logger name is passed to
            // it. Each reflective failure below is reported as a PosException.
            return (PosLog) logClass.getConstructor(new Class[]{String.class}).newInstance(new Object[]{name});
        } catch (ClassNotFoundException e) {
            throw new PosException("Unable to load class for logger '" + loggerClassName + "'");
        } catch (NoSuchMethodException e) {
            throw new PosException("Logger class does not have a single-arg constructor that takes an instance name");
        } catch (InstantiationException e) {
            throw new PosException("Unable to instantiate logger class '" + loggerClassName + "', exception in constructor?");
        } catch (InvocationTargetException e) {
            throw new PosException("Unable to instantiate logger class '" + loggerClassName + "', exception in constructor?");
        } catch (IllegalAccessException e) {
            throw new PosException("Unable to instantiate logger class '" + loggerClassName + "', constructor not public");
        } catch (ClassCastException e) {
            throw new PosException("Logger class '" + loggerClassName + "' does not implement the '" + PosLog.class.getName());
        }
    }
}
