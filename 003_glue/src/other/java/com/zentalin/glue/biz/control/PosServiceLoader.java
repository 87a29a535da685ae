/*
 * Loads service definitions from XML files and keeps them in the application's cache manager.
 * findService looks a name up in the default cache region and, on a miss, calls loadService.
 * loadService parses either the file found by an earlier directory scan or the classpath resource
 * rootPath/name.xml, then checks that the built PosService declares the requested name. The scan
 * runs only inside setScanSubDir(true), so rootPath has to be set before that call.
 */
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

public class PosServiceLoader {
	private String rootPath;
	private boolean scanSubDir;
	private Map servicePaths;

	protected PosLog log = PosLogFactory.getLogger(this.getClass());

	public PosServiceLoader() {
		rootPath = "service";
		scanSubDir = false;
	}

	/**
	 * Maps each file's simple name, such as EmpService.xml, to its File, and if two files share a
	 * name the later one in the list wins. The resource path is URL-decoded so escapes such as %20
	 * become the characters a File needs.
	 */
	private Map loadServiceFilePaths() {
		Map servicePath = new HashMap();

		try {
			String rootDir = URLDecoder.decode(
					PosFileResourceUtil.getResource(rootPath).getPath(),
					"UTF-8");
			log.logInfo("Service file root path: " + rootDir);
			List files = PosGlueUtil.getListOfFiles(new File(rootDir));

			File serviceFile;
			for (int i = 0, size = files.size(); i < size; i++) {
				serviceFile = (File) files.get(i);
				servicePath.put(serviceFile.getName(), serviceFile);
			}

			log.logInfo("Service files path: " + servicePath.toString());
		} catch (Exception ex) {
			log.logWarn("Fail to collect service file path: " + ex.getMessage());
			throw new PosException("Fail to collect service file path: " + ex.getMessage(), ex);
		}

		return servicePath;
	}

	/**
	 * The cache key is the service name, which loadService has already verified against the XML,
	 * so the put and a later get use the same key.
	 */
	public PosService findService(String serviceName) {
		PosCacheManager cacheMgr = (PosCacheManager) PosContext.getBeanFactory()
				.getBeanObject(PosCacheManager.CACHE_MGR_BEAN_ID);
		PosService service = (PosService) cacheMgr.getCacheObject(serviceName);
		if (service == null) {
			service = loadService(serviceName);
			cacheMgr.putCacheObject(service.getServicName(), service);
		}
		return service;
	}

	/**
	 * Synchronized per loader instance; every exception, including the name mismatch below, is
	 * rethrown as PosException with the same message.
	 */
	protected synchronized PosService loadService(String serviceName) {
		PosService posService = null;
		try {
			PosXMLUtil util = new PosXMLUtil();

			Map childTagMap = null;
			if (this.scanSubDir) {
				File file = (File) this.servicePaths.get(serviceName + ".xml");
				childTagMap = util.loadXMLFile(file);
			} else {
				childTagMap = util.loadXMLFromClasspath(rootPath + "/" + serviceName + ".xml");
			}

			posService = new PosService(childTagMap);

			String svcName = posService.getServicName();
			if (!svcName.equals(serviceName)) {
				throw new PosException("ServiceName in XML File [" + svcName
						+ "] and Service Name[" + serviceName
						+ "] is different ");
			}
		} catch (Exception e) {
			throw new PosException(e.getMessage(), e);
		}
		return posService;
	}

	public boolean isScanSubDir() {
		return scanSubDir;
	}

	/**
	 * Scanning happens here, once, with the rootPath current at this moment. Switching back to
	 * false keeps the old map, but loadService no longer reads it.
	 */
	public void setScanSubDir(boolean scanSubDir) {
		if (scanSubDir) {
			servicePaths = loadServiceFilePaths();
		}
		this.scanSubDir = scanSubDir;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public static void main(String[] args) {
		String[] serviceNames0 = new String[] { "nonuitest-service",
				"ZDJ007R1-service" };

		String[] serviceNames = new String[] { "2EmpService",
				"11EmpService", "3EmpService" };

		PosServiceLoader loader = new PosServiceLoader();
		loader.setRootPath("service");
		loader.setScanSubDir(true);
		PosService ps;
		for (int i = 0; i < serviceNames.length; i++) {
			ps = loader.loadService(serviceNames[i]);
			loader.log.logDebug(ps.getServicName());
		}
	}
}
