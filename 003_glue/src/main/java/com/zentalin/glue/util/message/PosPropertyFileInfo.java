package com.zentalin.glue.util.message;

/**
 * Holds one loaded property file, its cache key (the language code), and the lastModified time
 * that was seen at load.
 */
public class PosPropertyFileInfo {
    private String fileName;
    private long loadedTime;
    private Object keyInfo;

    public PosPropertyFileInfo(String fileName, long loadedTime, Object keyInfo) {
        super();
        this.fileName = fileName;
        this.loadedTime = loadedTime;
        this.keyInfo = keyInfo;
    }
    /**
     * @return Returns the fileName.
     */
    public String getFileName() {
        return fileName;
    }
    /**
     * @return Returns the loadedTime.
     */
    public long getLoadedTime() {
        return loadedTime;
    }
    /**
     * @return Returns the keyInfo.
     */
    public Object getKeyInfo() {
        return keyInfo;
    }
    /**
     * @param lastModified
     *            The loadedTime to set.
     */
    public void setLoadedTime(long lastModified) {
        this.loadedTime = lastModified;
    }


}
