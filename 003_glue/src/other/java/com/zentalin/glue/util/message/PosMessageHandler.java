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
 * 메시지 및 라벨 프로퍼티 파일을 로딩하고, 파일 변경 시 다시 로딩하는 핸들러.
 *  
 */
public class PosMessageHandler {

    /**
     * Keyed by language code; each value maps a message key to its text.
     */
    private static Map    messageMap    = Collections.synchronizedMap(new HashMap());
    private static Map    labelMap      = Collections.synchronizedMap(new HashMap());
    private static Object lock          = new Object();
    private static PosMessageHandler instance  = new PosMessageHandler();
    private static List   fileInfos     = Collections.synchronizedList(new ArrayList());

    private static PosLog log       = PosLogFactory.getLogger(PosMessageHandler.class);
    // 메시지 파일의 변경 시간을 체크하는 주기(단위 - milliseconds)
    private static long   checkTerm = 1000 * 60;
    
    private static final String LABEL_PREFIX   = "label_";
    private static final String MESSAGE_PREFIX = "message_"; 
    private static final String ISO_8859_1     = "8859_1";    
    /**
     * This is the config directory with a separator at the end; file names are appended to it
     * directly.
     */
    private static final String configDir      = System.getProperty("CONFIG_PATH")  + File.separator;
    private static final String UTF_8          = "UTF-8";
    private static final String PROPERTIES_EXT = ".properties";

    static {
        // The override is read from the system property in milliseconds, e.g. 30000 checks every
        // 30 seconds; the default is 60000.
        Integer tmpTerm = Integer.getInteger("glue.message.checkTerm", null);
        if (tmpTerm != null) {
            checkTerm = tmpTerm.intValue();
        }

        // A single background thread checks every loaded file once per period.
        Thread checker = new Thread( new Runnable() {

            public void run() {
                try {
                    // Any exception ends the loop; after it is logged, no further reloads happen.
                    while (true) {
                        Thread.sleep(getCheckTerm());
                        if (getFileInfos().size() <= 0) {
                            continue;
                        }
                        checkFiles();
                    }                    
                } catch (Exception e) {
                    getLog().logError("Fail to load Message or Label files - " 
                            + e.getMessage(), e);
                }
            }
            
            void checkFiles() {
                int size = getFileInfos().size();
                for (int i = 0; i < size; i++) {
                    PosPropertyFileInfo fInfo = (PosPropertyFileInfo) getFileInfos().get(i);
                    String fname = fInfo.getFileName();
                    long loadedTime = fInfo.getLoadedTime();
                    // lastModified returns 0 for a missing file, so a file that is deleted after
                    // loading counts as changed.
                    File tmpFile  = new File(fname);
                    long modifiedTime = tmpFile.lastModified();
                    // Any change to the timestamp triggers a reload, including a move to an older
                    // time.
                    if (loadedTime != modifiedTime) {
                        Map newContent = getInstance().loadFromFile(fname);
                        getLog().logInfo(fname + " file is loaded by file monitoring thread");
                        // An empty result keeps the old content and the old time, so the reload is
                        // tried again on the next pass.
                        if (newContent.size() <= 0) {
                            continue;
                        }
                        // The prefix is searched for anywhere in the full path, directory
                        // included.
                        Map mapFile = isLabelFile(fname) ? getLabelMap() : getMessageMap() ;
                        mapFile.put(fInfo.getKeyInfo(), newContent);
                        fInfo.setLoadedTime(modifiedTime);
                    }
                }
            }
            
            boolean isLabelFile(String fname) {
                // Matches anywhere in the path string, not only at the start of the file name.
                int labelIndex = fname.indexOf(LABEL_PREFIX);
                return (labelIndex != -1);
            } 
        });
        
        // As a daemon thread, the checker does not keep the JVM running.
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * Don't instantiate with new
     *  
     */
    private PosMessageHandler() {
        super();
    }

    /**
     * key에 매핑되는 message 문자열을 반환한다.<br/> Locale정보 = Default Locale정보.<br/>
     * Message 파일명 : message_XX.properties (XX = Locale정보의 언어명)<br/> Message 파일 위치 : config file 위치
     * ---- configuration 정의 참조. Length=0 Key 값이 넘어오는 경우 빈
     * 문자열을 반환한다.<br/> 매핑되는 문자열이 없는 경우 빈 문자열 반환한다.<br/>
     * 
     * @param key
     *            message(캡션이 아닌) 로케일 부분으로 사용할 문자열
     * @return message 반환할 message 문자열
     */
    public static String getMessage(String key) {
        return (instance.getContent(key, Locale.getDefault(), null, false));
    }

    /**
     * key에 매핑되는 message 문자열을 반환한다.<br/> Message 파일명 : message_XX.properties
     * (XX = Locale정보의 언어명)<br/> Message 파일 위치 : config file 위치 ---
     * configuration 정의 참조.<br/> Length=0 Key 값이 넘어오는 경우 빈 문자열을
     * 반환한다.<br/> 매핑되는 문자열이 없는 경우 빈 문자열 반환한다.<br/>
     * 
     * @param key
     *            message(캡션이 아닌) 로케일 부분으로 사용할 문자열
     * @param loc
     *            Locale Locale정보
     * @return message 반환할 message 문자열
     */
    public static String getMessage(String key, Locale loc) {
        return (instance.getContent(key, loc, null, false));
    }

    /**
     * message문의 {0}, {1}, {2}와 같은 형식을 파아미터 설정문자열로 대치하는 메소드(locale의 기본값 이용) PARAM
     * 타입은 MessageFormat에서 처리 Locale정보 = Default Locale정보 Message 파일명 :
     * message_XX.properties (XX = 기 설정된 Locale 정보중 언어명) Message 파일 위치 : config
     * file 위치 --- configuration 정의 참조
     * 
     * @param key
     *            message(캡션이 아닌) 로케일 부분으로 사용할 문자열
     * @param params
     *            message문의 {0}, {1}, {2}... 등의 부분에 대응될 문자열 배열
     * @return Message 표준 message 포맷에 의해서 값들이 대치되어 반환할 메시지
     */

    public static String getMessage(String key, String[] params) {
        return (instance.getContent(key, Locale.getDefault(), params, false));
    }

    /**
     * message문의 {0}, {1}, {2}와 같은 형식을 파아미터 설정문자열로 대치하는 메소드 PARAM 타입은
     * MessageFormat에서 처리 Message 파일명 : message_XX.properties (XX =
     * 기설정된 Locale 정보중 언어명) Message 파일 위치 : config file 위치 ---
     * configuration 정의 참조.
     * 
     * @param key
     *            message(캡션이 아닌) 로케일 부분으로 사용할 문자열
     * @param params
     *            message문의 {0}, {1}, {2}... 등의 부분에 대응될 문자열 배열
     * @param loc
     *            Locale Locale정보
     * @return Message 표준 message 포맷에 의해서 값들이 대치되어 반환할 메시지
     */

    public static String getMessage(String key, String[] params, Locale loc) {
        return (instance.getContent(key, loc, params, false));
    }

    /**
     * key에 매핑되는 label 문자열을 반환한다. Locale정보 = Default Locale정보. Label 파일명 :
     * label_XX.properties Label 파일 위치 : config file 위치 --- configuration
     * 정의 참조. Length=0 Key 값이 넘어오는 경우 빈 문자열을 반환한다. 매핑되는 문자열이
     * 없는 경우 빈 문자열 반환한다.
     * 
     * @param key
     *            message(caption) 로케일 부분으로 사용할 문자열
     * @return Caption 반환할 caption 문자열
     */
    public static String getLabel(String key) {
        return (instance.getContent(key, Locale.getDefault(), null, true));
    }

    /**
     * key에 매핑되는 label 문자열을 반환한다. Label 파일명 : label_XX.properties(XX =
     * Locale정보의 언어명) Label 파일 위치 : config file 위치 --- configuration 정의
     * 참조. Length=0 Key 값이 넘어오는 경우 빈 문자열을 반환한다. 매핑되는
     * 문자열이 없는 경우 빈 문자열 반환한다.
     * 
     * @param key
     *            message(caption) 로케일 부분으로 사용할 문자열
     * @param loc
     *            Locale Locale정보
     * @return Caption 반환할 caption 문자열
     */
    public static String getLabel(String key, Locale loc) {
        return (instance.getContent(key, loc, null, true));
    }

    /**
     * message문의 {0}, {1}, {2}와 같은 형식을 파아미터 설정문자열로 대치하는 메소드(locale의 기본값 이용) PARAM
     * 타입은 MessageFormat에서 처리 Locale정보 = Default Locale정보 Label 파일명 :
     * label_XX.properties (XX = 기 설정된 Locale 정보중 언어명) Label 파일 위치 :
     * config file 위치 --- configuration 정의 참조.
     * 
     * @param key
     *            message(Caption) 로케일 부분으로 사용할 문자열
     * @param params
     *            message문의 {0}, {1}, {2}... 등의 부분에 대응될 문자열 배열
     * @return Message 표준 message 포맷에 의해서 값들이 대치되어 반환할 메시지
     */
    public static String getLabel(String key, String[] params) {
        return (instance.getContent(key, Locale.getDefault(), params, true));
    }

    /**
     * message문의 {0}, {1}, {2}와 같은 형식을 파아미터 설정문자열로 대치하는 메소드 PARAM 타입은
     * MessageFormat에서 처리 Label 파일명 : label_XX.properties (XX = 기 설정된 Locale
     * 정보중 언어명) Label 파일 위치 : config file 위치 --- configuration 정의
     * 참조.
     * 
     * @param key
     *            message(Caption) 로케일 부분으로 사용할 문자열
     * @param params
     *            message문의 {0}, {1}, {2}... 등의 부분에 대응될 문자열 배열
     * @param loc
     *            Locale Locale정보
     * @return Message 표준 message 포맷에 의해서 값들이 대치되어 반환할 메시지
     */
    public static String getLabel(String key, String[] params, Locale loc) {
        return (instance.getContent(key, loc, params, true));
    }

    /**
     * key에 매핑되는 메시지 혹은 라벨 문자열을 반환한다. 파일이 아직 로딩되지 않은 경우 로딩한다. <br>
     * @param key 메시지 혹은 라벨의 키값
     * @param loc locale 타입 조작을 위한 locale 객체
     * @param params {0}, {1}, {2}... 등의 부분에 대응될 문자열 배열
     * @param isLabelFile 라벨 파일 혹은 메시지 파일을 구분하기 위한 플래그
     * @return 최종 메시지 문자열(없는 경우 빈 문자열)
     */
    protected String getContent(String key, Locale loc, String[] params,
            boolean isLabelFile) {
        Map fileContent = null;
        String content = null;
        String result  = null;

        // A null locale falls back to the default locale.
        if (loc == null) {
            loc = Locale.getDefault();
        }
        // Only the language is used, so ko_KR and ko share one file.
        String language = getLocaleInfo(loc);
        Map matcherMap = (isLabelFile) ? labelMap : messageMap;
        
        fileContent = (Map) matcherMap.get(language);
        // The first request for a language loads its file under the lock and registers it for
        // monitoring.
        if (fileContent == null) {
            synchronized (lock) {
                String filename = getFileName(language, isLabelFile);
                fileContent = loadFromFile(filename);
                // A file that fails to load is cached as an empty map, so every key returns ""
                // until the checker sees its timestamp change.
                matcherMap.put(language, fileContent);
                // Records the file's current timestamp, or 0 if the file is missing; the checker
                // compares against this value.
                fileInfos.add(new PosPropertyFileInfo(filename,
                        new File(filename).lastModified(), language));
            }
        }
        // 메시지 파일 내용 내에 '^' 문자가 포함되어 있는 경우는 줄바꿈으로 처리함
        content = (String) fileContent.get(key);
        if (content != null) {
            // '^' is replaced with a newline before formatting, so it never reaches MessageFormat.
            result = content.replace('^', '\n');
            if (params != null) {
                // MessageFormat runs only when params are given, e.g. "{0} items" with {"3"} gives
                // "3 items"; only then do single quotes act as escapes.
                result = MessageFormat.format(result, (Object[]) params);
            }
        } else {
            // An unknown key gives an empty string, never null.
            result = "";
        }

        return result;
    }

    /**
     * 프로퍼티 파일을 읽어 그 내용을 반환한다.
     * 
     * @param fname
     *            메시지 파일의 경로와 이름
     * @return 메시지 파일 전체 내용
     */
    protected Map loadFromFile(String fname) {
        Properties props = new Properties();
        Map retMap = null;
        InputStream ips = null;
        try {
            // A missing or unreadable file is caught below, so this method never throws and never
            // returns null.
            ips = new FileInputStream(fname);
            props.load(ips);
            retMap = convertToEncoding(props, UTF_8);
        } catch (Exception e) {
            log.logFatal("Fail to load property file " + fname, e);
            retMap = new HashMap();
        } finally {
            if (ips != null) {
                try {
                    ips.close();
                } catch (IOException ioe) {
                    log.logWarn(ioe.toString());
                }
            }
        }
        return retMap;
    }

    /**
     * Message 파일이 위치한 파일의 전체 경로명을 획득한다.
     * 
     * @param label
     *            로케일 정보
     * @param isLabelFile
     *            라벨 파일 혹은 메시지 파일을 구분하기 위한 플래그
     * @return 파일의 전체 경로명
     */
    protected static String getFileName(String label, boolean isLabelFile) {
        String prefix = (isLabelFile) ? LABEL_PREFIX : MESSAGE_PREFIX;
        StringBuffer fname = new StringBuffer(50);
        // For example, a config directory of "/conf/" with the label prefix and "ko" gives
        // "/conf/label_ko.properties".
        fname.append(configDir).append(prefix).append(
                label.toString()).append(PROPERTIES_EXT);
        return fname.toString();
    }

    /**
     * 고유한 메시지 및 라벨 파일명을 만들기 위한 언어 정보를 가져온다.
     * 
     * @param loc
     *            Locale 정보
     * @return Language 정보(ko, en 등)
     */
    protected static String getLocaleInfo(Locale loc) {
        // Lower-cased so that the cache key and the file name match.
        String language = loc.getLanguage().toLowerCase();
        return language;
    }

    /**
     * Properties.load reads bytes as ISO-8859-1; getting those bytes back and decoding them in the
     * new charset recovers text from UTF-8 files.
     */
    static Map convertToEncoding(Map mapData, String newEncoding) {
        Iterator iter = mapData.keySet().iterator();
        Hashtable newData = new Hashtable();
        while (iter.hasNext()) {
            Object key = iter.next();
            String value = (String) mapData.get(key);
            try {
                // An entry that fails to convert is logged and dropped; the other entries are
                // kept.
                newData.put(key, new String                (value
                        .getBytes(ISO_8859_1), 
                                                newEncoding));
            } catch (Exception e) {
                log.logWarn(e.toString());
            }
        }
        return newData;
    }

    /**
     * This is a read-only view, not a copy, so later loads and reloads show through it.
     */
    public static Map getAllMessages() {
        return Collections.unmodifiableMap(messageMap);
    }

    public static Map getAllLabels() {
        return Collections.unmodifiableMap(labelMap);
    }

    static long getCheckTerm() {
        return checkTerm;
    }

    /**
     * 메시지 혹은 라벨 파일들의 정보를 담고 있는 List를 반환.
     * @return 파일 정보
     */
    static List getFileInfos() {
        return fileInfos;
    }

    static PosLog getLog() {
        return log;
    }

    static PosMessageHandler getInstance() {
        return instance;
    }

    static Map getLabelMap() {
        return labelMap;
    }

    static Map getMessageMap() {
        return messageMap;
    }
}
