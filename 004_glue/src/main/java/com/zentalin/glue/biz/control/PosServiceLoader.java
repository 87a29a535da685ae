package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.PosFileResourceUtil;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.util.xml.PosXMLUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>PosServiceLoader</code> 는 Service XML 파일을 읽어들여 <code>PosService</code>를 생성하는 역할을 수행.<br>
 */
public class PosServiceLoader {
    public static final String SERVICE_DIR = "service";

    private String rootPath;

    private boolean scanSubDir;

    private Map serviceFiles;

    /** logger */
    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /** constructor */
    public PosServiceLoader() {
        rootPath = SERVICE_DIR;
        scanSubDir = false;
    }

    /**
     * 지정된 Root Path 를 기준으로 하위 디렉토리에 있는 Service Xml 파일 목록을 Map 에 담는다.
     * 
     * @return Map
     */
    private Map collectServiceFiles() {
        Map serviceFiles = new HashMap();

        try {
            String path = URLDecoder.decode(
                    PosFileResourceUtil.getResource(rootPath).getPath(), "UTF-8");

            logger.logInfo("Service file root path: " + path);

            List fileList = PosGlueUtil.getListOfFiles(new File(path));

            int size = fileList.size();
            File file = null;

            for (int i = 0; i < size; i++) {
                file = (File) fileList.get(i);
                serviceFiles.put(file.getName(), file);
            }

            logger.logInfo("Service files path: " + serviceFiles.toString());

        } catch (Exception e) {
            logger.logWarn("Fail to collect service file path: " + e.getMessage());
            throw new PosException("Fail to collect service file path: " + e.getMessage(), e);
        }

        return serviceFiles;
    }

    /**
     * 서비스 이름으로 캐시에서 <code>PosService</code>를 조회하고,
     * 없으면 XML 파일로부터 로드하여 캐시에 등록한다.
     */
    public PosService findService(String serviceName) {

        PosService service = null;

        PosCacheManager cacheManager = (PosCacheManager) PosContext.getBeanFactory().getBeanObject(
                "cacheManager");

        service = (PosService) cacheManager.getCacheObject(serviceName);

        if (service == null) {
            service = this.loadService(serviceName);
            cacheManager.putCacheObject(service.getServicName(), service);
        }

        return service;
    }

    protected synchronized PosService loadService(String serviceName) {
        PosService service = null;

        try {
            PosXMLUtil xmlUtil = new PosXMLUtil();

            Map serviceDef = null;

            if (scanSubDir) {
                serviceDef = xmlUtil.loadXMLFile((File) serviceFiles.get(serviceName + ".xml"));
            } else {
                serviceDef = xmlUtil.loadXMLFromClasspath(rootPath + "/" + serviceName
                        + ".xml");
            }

            service = new PosService(serviceDef);

            String serviceNameInXML = service.getServicName();

            if (!serviceNameInXML.equals(serviceName)) {
                throw new PosException("ServiceName in XML File [" + serviceNameInXML
                        + "] and Service Name[" + serviceName + "] is different ");
            }

        } catch (Exception e) {
            throw new PosException(e.getMessage(), e);
        }

        return service;
    }

    /** 하위 폴더에 있는 서비스 XML 파일을 자동으로 로드할지의 여부 */
    public boolean isScanSubDir() {
        return scanSubDir;
    }

    /** 하위 폴더에 있는 서비스 XML 파일을 자동으로 로드할지의 여부 설정 */
    public void setScanSubDir(boolean scanSubDir) {
        if (scanSubDir) {
            this.serviceFiles = this.collectServiceFiles();
        }

        this.scanSubDir = scanSubDir;
    }

    /** 서비스 XML 파일이 위치한 폴더 */
    public String getRootPath() {
        return this.rootPath;
    }

    /** 서비스 XML 파일이 위치한 폴더 설정 */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Loads and checks the service XML files named by the arguments (service names), or every
     * file found below the service folder; joined here from the 003_glue copy.
     */
    public static void main(String[] args) {
        PosServiceLoader loader = new PosServiceLoader();
        loader.setRootPath(SERVICE_DIR);
        loader.setScanSubDir(true);
        String[] serviceNames = args;
        if (serviceNames.length == 0) {
            List names = new java.util.ArrayList(loader.serviceFiles.keySet());
            java.util.Collections.sort(names);
            serviceNames = new String[names.size()];
            for (int i = 0; i < serviceNames.length; i++) {
                serviceNames[i] = ((String) names.get(i)).replaceFirst("\\.xml$", "");
            }
        }
        PosService ps;
        for (int i = 0; i < serviceNames.length; i++) {
            ps = loader.loadService(serviceNames[i]);
            loader.logger.logInfo("Service loaded: " + ps.getServicName());
        }
    }
}
