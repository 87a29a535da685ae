/*
 * Checks how PosLogFactory picks a logger implementation. With log4j on the test class path, it
 * returns PosLog4JLogger, cached per name. A type name such as "PosJdk14Logger" asks for a
 * specific implementation. Inside a class loader limited to chosen jars, the choice falls to
 * PosJdk14Logger or PosSimpleLogger. Each test adds its own appender or handler and removes it in
 * finally, so no output target stays attached to a shared logger.
 */
package com.zentalin.glue.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalin.glue.PosException;

import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** PosLogFactory picks log4j, java.util.logging or the simple logger by what the class path holds. */
public class PosLogFactoryTest {

    @Test
    public void log4jIsChosenWhenPresentAndLoggersAreCachedByName() {
        PosLog log = PosLogFactory.getLogger(PosLogFactoryTest.class);
        assertTrue(log instanceof PosLog4JLogger);
        // Asking by class and by the class's name returns the same instance, so the cache is keyed
        // by the class name.
        assertSame(log, PosLogFactory.getLogger(PosLogFactoryTest.class.getName()));
        StringWriter out = new StringWriter();
        // The pattern prints level, caller class with method, and message. The expected text shows
        // the location recorded is this test method, not the PosLog4JLogger wrapper.
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %C.%M %m"), out);
        Logger.getLogger(PosLogFactoryTest.class).addAppender(appender);
        try {
            log.logWarn("coil 7 held");
        } finally {
            Logger.getLogger(PosLogFactoryTest.class).removeAppender(appender);
        }
        assertEquals("WARN " + PosLogFactoryTest.class.getName() + ".log4jIsChosenWhenPresentAndLoggersAreCachedByName coil 7 held",
                out.toString().trim());
    }

    @Test
    public void jdkLoggerRecordsTheCaller() {
        // The implementation is asked for by its simple type name, under the logger name
        // "glue.test.jdk".
        PosLog log = PosLogFactory.getLogger("PosJdk14Logger", "glue.test.jdk");
        final List records = new ArrayList();
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger("glue.test.jdk");
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        jul.addHandler(handler);
        try {
            log.logError("line stop");
        } finally {
            jul.removeHandler(handler);
        }
        LogRecord record = (LogRecord) records.get(0);
        assertEquals("line stop", record.getMessage());
        // Source class and method name this test, so the JDK logger records the caller rather than
        // the wrapper class.
        assertEquals(PosLogFactoryTest.class.getName(), record.getSourceClassName());
        assertEquals("jdkLoggerRecordsTheCaller", record.getSourceMethodName());
    }

    @Test
    public void withoutLog4jJdkLoggingAndWithoutCommonsLoggingTheSimpleLogger() throws Exception {
        // Locations of this project's compiled classes and of the jar that holds commons-logging.
        URL classes = PosLogFactory.class.getProtectionDomain().getCodeSource().getLocation();
        URL commonsLogging = org.apache.commons.logging.impl.Jdk14Logger.class.getProtectionDomain().getCodeSource().getLocation();
        // With commons-logging but no log4j, the choice is PosJdk14Logger. With only the project's
        // classes, it is PosSimpleLogger.
        assertEquals("PosJdk14Logger", loggerTypeWith(new URL[] {classes, commonsLogging}));
        assertEquals("PosSimpleLogger", loggerTypeWith(new URL[] {classes}));
    }

    private static String loggerTypeWith(URL[] path) throws Exception {
        // A null parent means this loader sees only the given URLs plus the bootstrap classes, so
        // the log4j on the test class path is hidden.
        ClassLoader loader = new URLClassLoader(path, null);
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The context loader is swapped too, so lookups through it see the same narrow path. It is
        // restored in finally.
        thread.setContextClassLoader(loader);
        try {
            // Reflection is needed because the isolated PosLogFactory is a different class from
            // the one this test imports.
            Object log = loader.loadClass(PosLogFactory.class.getName()).getMethod("getLogger", new Class[] {String.class})
                    .invoke(null, new Object[] {"glue.test.isolated"});
            // Only the simple name is compared, since the loaded class object differs from the
            // test's own.
            return log.getClass().getSimpleName();
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    @Test
    public void badRequestsArePosExceptions() {
        try {
            PosLogFactory.getLogger("NoSuchLogger", "glue.test.none");
            fail();
        } catch (PosException e) {
            assertEquals("Unable to load class for logger 'NoSuchLogger'", e.getMessage());
        }
        try {
            // The cast selects the String overload of getLogger.
            PosLogFactory.getLogger("PosSimpleLogger", (String) null);
            fail();
        } catch (PosException e) {
            assertEquals("Logger instance name can not be NULL", e.getMessage());
        }
    }
}
