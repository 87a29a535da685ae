package com.zentalin.glue.util.message;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Handles two message types: logging messages and label messages. The logging
 * message is a message used for logging, and the label message is used for the
 * contents on the page. The file name for the messages consists of
 * "message_" + language + ".properties". The file for labels is composed as
 * "label_" + language + ".properties". In most situations, the method of the
 * getMessage or getLabel is used. In order to show the content that is changed
 * depending on a language,<br>
 * the Locale can be added to variable. The variable arguments that start with
 * String[] array type is the variable used to insert a dynamic value in a
 * message. If you want to assign an inserted string to the inserted location
 * of message with "insert here", call getMessage(key,
 * new String[]{"insert here"}). If a {@link PosMessageHandler} must loads a file,
 * it must read a file in the CONFIG_PATH directory. Loaded files are checked
 * periodically and reloaded when they are modified.
 */
public class PosMessageHandler {

	/** logging Message */
	private static Map messageCache = Collections.synchronizedMap(new HashMap());

	/** label Message */
	private static Map labelCache = Collections.synchronizedMap(new HashMap());

	/**
	 * Serializes the first load of a language file. Reads of the caches and the watcher's reloads
	 * do not take this lock.
	 */
	private static Object lock = new Object();

	/**
	 * Static fields initialize in text order, so this instance, the caches and fileInfos exist
	 * before the watcher block at the end starts its thread.
	 */
	private static PosMessageHandler instance = new PosMessageHandler();

	private static List fileInfos = Collections.synchronizedList(new ArrayList());

	private static PosLog logger;
	static {
		// Set before anything can call loadProperties, which logs through it.
		logger = PosLogFactory.getLogger(PosMessageHandler.class);
	}

	/**
	 * Interval in milliseconds between checks of the loaded files for
	 * modification.
	 */
	private static long checkInterval = 60000;

	private static final String LABEL_PREFIX = "label_";

	/** Prefix of the file name of a logging message file */
	private static final String MESSAGE_PREFIX = "message_";

	/**
	 * Properties.load(InputStream) reads bytes as ISO-8859-1. This is that charset's name, used to
	 * get the raw file bytes back.
	 */
	private static final String LATIN1_CHARSET = "8859_1";

	/** A message file directory. It must read message files in this directory. */
	private static final String configPath = new StringBuffer().append(
			System.getProperty("CONFIG_PATH")).append(File.separator)
			.toString();

	private static final String PROPERTIES_SUFFIX = ".properties";

	static {
		// The value is in milliseconds and is parsed with Integer.decode. When it is unset or
		// unparsable, the 60000 ms default (one minute) stays.
		Integer term = Integer.getInteger("glue.message.checkTerm", null);
		if (term != null)
			checkInterval = term.intValue();

		// The catch is outside the loop, so any exception ends the watcher for good and no further
		// reloads happen. A negative interval does this at the first sleep, because Thread.sleep
		// rejects it.
		Thread fileWatcher = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(getCheckInterval());
						// Nothing is checked until a first lookup has loaded a file.
						if (getFileInfos().size() > 0)
							checkModifiedFiles();
					}
				} catch (Exception ex) {
					getLogger().logError(
							"Fail to load Message or Label files - "
									+ ex.getMessage(), ex);
				}
			}

			/**
			 * The method is called within the run method. It compares the
			 * modification time of each loaded file and then reads the
			 * changed files again.
			 */
			void checkModifiedFiles() {
				// The size is read once per round, so entries added meanwhile are seen in the next
				// round.
				int fileInfoSize = getFileInfos().size();
				for (int i = 0; i < fileInfoSize; i++) {
					PosPropertyFileInfo fileInfo = (PosPropertyFileInfo) getFileInfos()
							.get(i);
					String fileName = fileInfo.getFileName();
					long prevModifiedStamp = fileInfo.getLoadedTime();
					// lastModified is 0 for a missing file. The test is for any difference, so an
					// older stamp from a restored file also triggers a reload.
					long curModifiedStamp = (new File(fileName))
							.lastModified();
					if (prevModifiedStamp != curModifiedStamp) {
						Map newProps = getInstance().loadProperties(fileName);
						getLogger().logInfo(
								fileName
										+ " file is loaded by file monitoring thread");
						// An empty result (missing, unreadable or empty file) keeps the old cached
						// map and leaves the stamp unchanged, so the file is tried again each
						// round.
						if (newProps.size() > 0) {
							((isLabelFile(fileName)) ? getLabelCache()
									: getMessageCache()).put(fileInfo
									.getKeyInfo(), newProps);
							fileInfo.setLoadedTime(curModifiedStamp);
						}
					}
				}
			}

			/**
			 * This method returns true if the file name refers to a Label
			 * message file.
			 */
			boolean isLabelFile(String fileName) {
				// Looks for "label_" anywhere in the full path, the directory part included.
				return (fileName.indexOf(LABEL_PREFIX) == -1) ? false : true;
			}
		});
		// A daemon thread, so the watcher never keeps the JVM alive.
		fileWatcher.setDaemon(true);
		fileWatcher.start();
	}

	/**
	 * Constructs <code> PosMessageHandler </code>.
	 */
	private PosMessageHandler() {
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads the message file that equals to the current language
	 * setting and then stores one into the cache after searching a message. <br>
	 * The method is resolved as follows.
	 * <code>getMessage("greeting");</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @return Message that is matched to namespace
	 */
	public static String getMessage(String namespace) {
		return instance.resolveText(namespace, Locale.getDefault(), null, false);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads the message file that equals to the current language
	 * setting and then stores one into the cache after searching a message. <br>
	 * The method is resolved as follows.
	 * <code>getMessage("greeting", MyLocale.KOREA);</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param locale
	 *            A current locale
	 * @return Message that is matched to namespace
	 */
	public static String getMessage(String namespace, Locale locale) {
		return instance.resolveText(namespace, locale, null, false);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads the message file that equals to the current language
	 * setting and then stores one into the cache after searching a message. <br>
	 * In case of a message with a variable such as "Monday is {0}.", the
	 * getMessage("monGreeting",new String[]{"Day of Sun"}) can be called. See
	 * also <code>PosLog</code> class. The following example shows how to
	 * replace the place holders with the variables resolved as follows. <code>
	 * getMessage("monGreeting", new String[]{"Day of monday"});</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param args
	 *            Place holders
	 * @return Message that is matched to namespace
	 */
	public static String getMessage(String namespace, String[] args) {
		return instance.resolveText(namespace, Locale.getDefault(), args, false);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads the message file that equals to the current language
	 * setting and then stores one into the cache after searching a message. <br>
	 * In case of a message with a variable such as "Monday is {0}.", the
	 * getMessage("monGreeting",new String[]{"Day of Sun"}) can be called. See
	 * also <code>PosLog</code> class. The following example shows how to
	 * replace the place holders with the variables resolved as follows. <code>
	 * getMessage("monGreeting", new String[]{"Day of monday"}, MyLocale.USA);</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param args
	 *            Place holders
	 * @param locale
	 *            A current locale
	 * @return Message that is matched to namespace
	 */
	public static String getMessage(String namespace, String[] args,
			Locale locale) {
		return instance.resolveText(namespace, locale, args, false);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads the message file that equals to the current language
	 * setting and then stores one into the cache after searching a message. <br>
	 * The method is resolved as follows. <code>getLabel("greeting");</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @return Message that is matched to namespace
	 */
	public static String getLabel(String namespace) {
		return instance.resolveText(namespace, Locale.getDefault(), null, true);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads message file that equals to the current language setting
	 * and then stores one into cache after searching a message. <br>
	 * The method is resolved as follows. <code>
	 * getLabel("greeting", MyLocale.KOREA);</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param locale
	 *            A current locale
	 * @return Message that is matched to namespace
	 */
	public static String getLabel(String namespace, Locale locale) {
		return instance.resolveText(namespace, locale, null, true);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads message file that equals to the current language setting
	 * and then stores one into cache after searching a message. <br>
	 * In case of a message with a variable such as "Monday is {0}.", the
	 * getMessage("monGreeting",new String[]{"Day of Sun"}) can be called. See
	 * also <code>PosLog</code> class. The following example shows how to
	 * replace the place holders with the variables resolved as follows. <code>
	 * getLabel("monGreeting", new String[]{"Day of monday"});</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param args
	 *            Place holders
	 * @return Message that is matched to namespace
	 */
	public static String getLabel(String namespace, String[] args) {
		return instance.resolveText(namespace, Locale.getDefault(), args, true);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads message file that equals to the current language setting
	 * and then stores one into cache after searching a message. <br>
	 * In case of a message with a variable such as "Monday is {0}.", the
	 * getMessage("monGreeting",new String[]{"Day of Sun"}) can be called. See
	 * also <code>PosLog</code> class. The following example shows how to
	 * replace the place holders with the variables resolved as follows. <code>
	 * getLabel("monGreeting", new String[]{"Day of monday"}, MyLocale.USA);</code>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param args
	 *            Place holders
	 * @param locale
	 *            A current locale
	 * @return Message that is matched to namespace
	 */
	public static String getLabel(String namespace, String[] args, Locale locale) {
		return instance.resolveText(namespace, locale, args, true);
	}

	/**
	 * If the namespace exists in propertyMap cache, this method uses it. If not,
	 * this method reads message file that equals to the current language setting
	 * and then stores one into cache after searching a message. <br>
	 * 
	 * @param namespace
	 *            A key value of message(must be identical to that of a
	 *            file content)
	 * @param locale
	 *            A current locale
	 * @param args
	 *            Place holders, or null
	 * @param isLabel
	 *            true to look up a label, false for a logging message
	 * @return Message that is matched to namespace
	 */
	protected String resolveText(String namespace, Locale locale,
			String[] args, boolean isLabel) {
		String lng, message = "";
		Map propertyMap = null;

		// A null locale falls back to the JVM default.
		if (locale == null)
			locale = Locale.getDefault();

		// Only the language counts. Locale.KOREA gives "ko" and message_ko.properties, while en_US
		// and en_GB share one file.
		lng = getLanguageCode(locale);
		Map cache = (isLabel) ? labelCache : messageCache;

		propertyMap = (Map) cache.get(lng);
		if (propertyMap == null) {
			synchronized (lock) {
				String curFile = buildFilePath(lng, isLabel);
				// A failed load gives an empty map, and that map is cached, so every key resolves
				// to "" until the watcher picks up a readable file. A missing file is recorded
				// with stamp 0, so it is loaded once it appears.
				propertyMap = loadProperties(curFile);
				cache.put(lng, propertyMap);
				fileInfos.add(new PosPropertyFileInfo(curFile, new File(curFile)
						.lastModified(), lng));
			}
		}

		// An unknown key returns "", never null.
		if ((message = (String) propertyMap.get(namespace)) != null) {
			// '^' in a file value stands for a line break, so "a^b" gives "a\nb". This runs before
			// formatting, so a '^' inside args is kept.
			message = message.replace('^', '\n');

			// MessageFormat rules apply only when args is non-null. "Monday is {0}." with
			// {"sunny"} gives "Monday is sunny.", and single quotes act as MessageFormat quoting.
			// With null args, "{0}" and quotes are returned as written.
			if (args != null)
				message = MessageFormat.format(message, args);
		} else {
			message = "";
		}

		return message;

	}

	/**
	 * Reads a message file pointed by a file name and then load it into Map
	 * object. If a problem is detected, the empty map object is returned and
	 * the problem is notified to <code>PosLog</code>.
	 * 
	 * @param fileName
	 *            The full path of a message file
	 * @return propertyMap Map that contains message or information
	 */
	protected Map loadProperties(String fileName) {
		InputStream is = null;
		Properties props = new Properties();
		Map propertyMap;

		// Never throws. Any failure is logged and yields an empty map.
		try {
			is = new FileInputStream(fileName);
			props.load(is);
			propertyMap = convertEncoding(props, "UTF-8");
		} catch (Exception ex) {
			logger.logFatal("Fail to load property file " + fileName, ex);
			propertyMap = new HashMap();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ex) {
					logger.logWarn(ex.toString());
				}
		}

		return propertyMap;
	}

	/** Builds the path of a message or label file */
	protected static String buildFilePath(String language, boolean isLabel) {
		String type = (isLabel) ? LABEL_PREFIX : MESSAGE_PREFIX;
		// configPath is CONFIG_PATH plus the separator, so a label for "ko" gives
		// CONFIG_PATH/label_ko.properties. An unset CONFIG_PATH yields the text "null" as the
		// directory.
		String fileName = new StringBuffer(50).append(configPath).append(type)
				.append(language).append(PROPERTIES_SUFFIX).toString();

		return fileName;
	}

	/** Return the language type (prefix from a file name) */
	protected static String getLanguageCode(Locale locale) {
		// The locale's language code, e.g. "en" or "ko", is the file name suffix.
		return locale.getLanguage().toLowerCase();
	}

	/** Decodes each value's ISO-8859-1 bytes again with the given charset. */
	static Map convertEncoding(Map orgMap, String charSet) {
		Iterator iter = orgMap.keySet().iterator();
		Object curKey;
		String curValue;
		Hashtable resultMap = new Hashtable();
		while (iter.hasNext()) {
			curKey = iter.next();
			curValue = (String) orgMap.get(curKey);

			try {
				resultMap.put(curKey, new String(
						curValue.getBytes(LATIN1_CHARSET), charSet));
			} catch (Exception e) {
				logger.logWarn(e.toString());
			}
		}

		return resultMap;
	}

	/**
	 * All value of Message cache searched is returned. Message must be read in
	 * advance.
	 */
	public static Map getAllMessages() {
		// A read-only view backed by the live cache. Keys are language codes and values are
		// property maps, and only languages already looked up are present.
		return Collections.unmodifiableMap(messageCache);
	}

	/**
	 * All values of Label Message cache searched is returned. Label Message must
	 * be read in advance.
	 */
	public static Map getAllLabels() {
		return Collections.unmodifiableMap(labelCache);
	}

	/** Returns the interval in milliseconds between checks of the loaded files. */
	static long getCheckInterval() {
		return checkInterval;
	}

	/**
	 * The live list, shared with the watcher thread.
	 */
	static List getFileInfos() {
		return fileInfos;
	}

	static PosLog getLogger() {
		return logger;
	}

	static PosMessageHandler getInstance() {
		return instance;
	}

	static Map getLabelCache() {
		return labelCache;
	}

	static Map getMessageCache() {
		return messageCache;
	}

}
