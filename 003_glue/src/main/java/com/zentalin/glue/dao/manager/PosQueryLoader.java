/*
 * Builds the map of query id to PosQueryDefinition from query XML files found on the class path,
 * acting as the cache loader for the query manager. loadCacheObject asks
 * getQueryFilesFromSubDirectory for file names. That method scans each class path root holding
 * rootPath, either as a directory tree or, when the root is not a readable directory, as a jar.
 * Each file is parsed and turned into definitions by createQueryMap and fillQueryDefinition. When
 * a root holds both "-query.glue_sql" and "-query.xml" files, only the former are used. rootPath
 * defaults to "query" and must be set before loading to change where files are sought.
 */
package com.zentalin.glue.dao.manager;

import com.zentalin.glue.PosException;
import com.zentalin.glue.cache.PosCacheLoader;
import com.zentalin.glue.dao.PosQueryStringHelper;
import com.zentalin.glue.util.PosFileResourceUtil;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.util.xml.PosDOMParser;
import com.zentalin.glue.util.xml.PosXMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.springframework.jdbc.support.JdbcUtils;

public class PosQueryLoader implements PosCacheLoader {

	/**
	 * Directory named by the CONFIG_PATH system property plus a trailing separator; read only by
	 * getQueryFiles.
	 */
	protected static final String CONFIG_PATH = new StringBuffer(String.valueOf(System.getProperty("CONFIG_PATH"))).append(File.separator)
			.toString();

	protected PosLog logger;

	/** Query 파일 접미사 */
	public static final String QUERY_POSTPIX = "-query.xml";

	/** Query 파일 접미사 (새 형식) */
	public static final String QUERY_POSTPIX_NEW = "-query.glue_sql";

	private String rootPath;

	private boolean scanSubDir;

	public PosQueryLoader() {
		super();
		logger = PosLogFactory.getLogger(PosQueryLoader.class);
		this.rootPath = "query";
		this.scanSubDir = false;
	}

	/**
	 * xml로부터 QueryMap을 읽고, 각각의 QueryDefinition을 생성하여 Map으로 리턴한다.
	 */
	@SuppressWarnings("unchecked")
	public Object loadCacheObject(Object key, String region) throws PosException {
		// Definitions from all files go into one map whatever key and region are; a later file's
		// id replaces an earlier one with the same id.
		Map hashMap = new HashMap();

		String[] files = null;
		files = this.getQueryFilesFromSubDirectory();

		for (int i = 0; i < files.length; i++) {
			// A fresh parser is used for each file, and a file that fails to parse or convert is
			// logged and skipped so the remaining files still load.
			PosXMLUtil loader = new PosXMLUtil(new PosDOMParser());
			Map queryMap = null;

			try {
				// File names are class path relative, such as "query/sub/a-query.xml", so they are
				// read through the class path and not the file system.
				Map fileMap = loader.loadXMLFromClasspath(files[i]);
				queryMap = createQueryMap((Map) fileMap.get("queryMap"));
			} catch (Exception e) {
				logger.logError(new StringBuffer("Fail to load query file: ").append(files[i]).toString(), e);
			}
			if (queryMap != null) {
				hashMap.putAll(queryMap);
			}
		}

		return hashMap;
	}

	/**
	 * @param map Query 정보들을 갖고 있는 Map
	 * @return Map HashMap 반환
	 */
	@SuppressWarnings("unchecked")
	protected Map createQueryMap(Map map) {
		Object obj = map.get("query");
		PosQueryDefinition query = null;
		List list = null;
		Map hashMap = new HashMap();
		String id = null;
		String queryString = null;

		// The XML parser gives one query element as a Map and several as a List, so the
		// single-element case is handled on its own and returns at once.
		if ((obj == null) || (!(obj instanceof List))) {
			Map m = (Map) obj;
			id = (String) m.get("id");
			queryString = (String) m.get("#text");
			String maxRows = (String) m.get("fetchSize");
			query = new PosQueryDefinition(id, queryString, maxRows);
			fillQueryDefinition(query, m);
			hashMap.put(id, query);
			return hashMap;
		}
		list = (List) obj;
		int queryLength = list.size();
		for (int i = 0; i < queryLength; i++) {
			Map m = (Map) list.get(i);
			id = (String) m.get("id");
			queryString = (String) m.get("#text");
			String maxRows = (String) m.get("fetchSize");
			query = new PosQueryDefinition(id, queryString, maxRows);
			fillQueryDefinition(query, m);

			// Within a file, a repeated id keeps the last definition.
			hashMap.put(id, query);
		}

		return hashMap;
	}

	/**
	 * Fills what the DAO reads besides the text: for isNamed="true" the :name list (the statement
	 * run gets '?'), the dynamic where groups
	 * (&lt;set conjunction=".."&gt;&lt;attribute conjunction=".."&gt;A = ?&lt;/attribute&gt;&lt;/set&gt;),
	 * the &lt;orderby&gt; text and the binding counts (placeholders of the statement, then one slot
	 * per dynamic clause).
	 */
	protected void fillQueryDefinition(PosQueryDefinition query, Map m) {
		// Works from the raw text, so the named-parameter conversion below always starts from the
		// :name form.
		String queryString = query.getQueryStatement(true);
		if (queryString == null) {
			return;
		}
		if ("true".equalsIgnoreCase((String) m.get("isNamed"))) {
			query.setIncludedNamedParameter(true);
			PosQueryStringHelper.createQueryDefinition(query, queryString);
			// After the helper has rewritten the statement, the converted text is read back so the
			// placeholder count sees '?' markers instead of :name.
			queryString = query.getQueryStatement();
		}
		// Counts '?' outside single- or double-quoted literals; for "select * from T where a = ?
		// and b = '?'" the count is 1.
		query.setFixedBindingCnt(JdbcUtils.countParameterPlaceholders(queryString, '?', "'\""));

		List sets = asList(m.get("set"));
		if (sets != null) {
			List whereClause = new ArrayList();
			int bindingCnt = 0;
			for (int i = 0; i < sets.size(); i++) {
				Map set = (Map) sets.get(i);
				ArrayList attributes = new ArrayList();
				List parts = asList(set.get("attribute"));
				for (int j = 0; parts != null && j < parts.size(); j++) {
					// Each attribute map is copied into a new HashMap, so PosWhereDefinition holds
					// its own maps rather than the parser's.
					attributes.add(new HashMap((Map) parts.get(j)));
				}
				// Each attribute is one parameter slot; two sets with 2 and 1 attributes give a
				// bindingCnt of 3, bound after the fixedBindingCnt placeholders of the statement.
				bindingCnt += attributes.size();
				HashMap wholeSet = new HashMap();
				wholeSet.put("set", new PosWhereDefinition(attributes));
				wholeSet.put("conjunction", set.get("conjunction"));
				whereClause.add(wholeSet);
			}
			query.setWhereClause(whereClause);
			query.setBindingCnt(bindingCnt);
		}
		List orderby = asList(m.get("orderby"));
		if (orderby != null) {
			// Only the text of the first orderby element is kept.
			query.setOrderby((String) ((Map) orderby.get(0)).get("#text"));
		}
	}

	/** The parsed XML gives a single element as a Map and several as a List. */
	@SuppressWarnings("unchecked")
	private List asList(Object obj) {
		// null passes through unchanged so callers can test for an absent element.
		if (obj == null || obj instanceof List) {
			return (List) obj;
		}
		List list = new ArrayList();
		list.add(obj);
		return list;
	}

	/**
	 * CONFIG_PATH에 있는 파일 중 "-query.xml" 또는 "-query.glue_sql"으로 끝나는 파일을 알아내고, 이들의 full-path를 리턴한다. 
	 * @return Query File Name
	 */
	protected String[] getQueryFiles() {
		// Lists only the top level of CONFIG_PATH, filtered by query suffix, and returns absolute
		// paths.
		File[] files = new File(CONFIG_PATH).listFiles(new PosQueryFileNameFilter(this));

		if (files == null) {
			logger.logError("Fail to load query files: file is null");
			return new String[1];
		}
		String[] fileName = new String[files.length];

		for (int i = 0; i < files.length; i++) {
			fileName[i] = files[i].getAbsolutePath();
		}

		return fileName;
	}

	protected String[] getQueryFilesFromClasspath() {
		URL url = PosFileResourceUtil.getResource(this.rootPath);
		BufferedReader reader = null;
		List arrayList = new ArrayList();
		try {
			// Reads the rootPath resource line by line and treats each line ending in a query
			// suffix as a file name, returned under "query/" whatever rootPath is.
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				if (temp.endsWith(PosQueryLoader. QUERY_POSTPIX_NEW) ||
					temp.endsWith(PosQueryLoader. QUERY_POSTPIX)) {
					arrayList.add(new StringBuffer("query/").append(temp).toString());
				}
			}

		} catch (Exception e) {
			// Errors are logged, and whatever names were read before the failure are still
			// returned.
			logger.logError(new StringBuffer("Fail to load query files: ").append(e.getMessage()).toString(), e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ignore) {
			}
		}
		logger.logInfo(new StringBuffer("Loading query file(s) from class path ").append(arrayList.toString()).toString());

		String[] fileName = new String[arrayList.size()];

		return (String[]) arrayList.toArray(fileName);
	}

	/**
	 * Query files of every class path root holding the folder rootPath (classes and test-classes,
	 * WEB-INF/classes, jars); a root without query files is skipped.
	 */
	protected String[] getQueryFilesFromSubDirectory() {
		// LinkedHashSet drops a name seen under several roots, such as classes and test-classes,
		// and keeps first-seen order.
		Set names = new LinkedHashSet();
		PosException lastError = null;
		try {
			Enumeration roots = Thread.currentThread().getContextClassLoader().getResources(this.rootPath);
			while (roots.hasMoreElements()) {
				try {
					String[] files = getQueryFilesFromSubDirectory((URL) roots.nextElement());
					for (int i = 0; i < files.length; i++) {
						names.add(files[i]);
					}
				} catch (PosException e) {
					// A root that fails, for instance because it holds no query files, is skipped;
					// its error is rethrown only if no root yields any file.
					lastError = e;
				}
			}
		} catch (java.io.IOException e) {
			throw new PosException(new StringBuffer("Unable to load query files: ").append(e.getMessage()).toString(), e);
		}
		if (names.isEmpty()) {
			if (lastError != null) {
				throw lastError;
			}
			// With no roots found and no error recorded, falls back to the single resource
			// PosFileResourceUtil resolves for rootPath.
			return getQueryFilesFromSubDirectory(PosFileResourceUtil.getResource(this.rootPath));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	protected String[] getQueryFilesFromSubDirectory(URL rootURL) {
		List listOfFiles_Old = new ArrayList();
		List listOfFiles_New = new ArrayList();		

		File rootdir = null;

		String errMsg = null;
        String pathFromURL = rootURL.getPath();
        String WINDOW = "window";
                
        String osName = System.getProperty("os.name").toLowerCase();
        
		if (pathFromURL != null && pathFromURL.startsWith("file:/")) {
			// For a jar URL, getPath gives "file:/.../x.jar!/query"; stripping "file:/" leaves a
			// path with no leading slash, which the jar branch restores on non-Windows systems.
			pathFromURL = pathFromURL.substring("file:/".length());
		}
			
		String catalinaBase = null;
        
		try {
            // Decoding turns escapes such as %20 back into spaces so File can find the path.
            catalinaBase = URLDecoder.decode(pathFromURL, "UTF-8"); 
            logger.logInfo(new StringBuffer("Query Files Root Path: ").append(catalinaBase).toString());
			
			rootdir = new File(catalinaBase);

			// 읽을 수 있는 디렉토리이면 하위 디렉토리에서, 그렇지 않으면 Jar 파일에서 Query 파일을 찾는다.
			if (rootdir == null || (rootdir.canRead() && rootdir.isDirectory())) {
				List listOfDirectory = PosGlueUtil.getListOfFiles(new File(catalinaBase));

				for (int i = 0; i < listOfDirectory.size(); i++) {
					String path = ((File) listOfDirectory.get(i)).getPath();
					int startPos = -1;
					
	                if (path.endsWith(PosQueryLoader. QUERY_POSTPIX_NEW)) {				
						// "classes" plus the separator is 8 characters, so
						// ".../classes/query/sub/a-query.xml" becomes "query/sub/a-query.xml", the
						// class path name loadXMLFromClasspath is given later.
						startPos = path.indexOf(new StringBuffer("classes").append(File.separator).append(rootPath).toString()) + 8;
						listOfFiles_New.add(path.substring(startPos));
					}
					else if (path.endsWith(PosQueryLoader.QUERY_POSTPIX)) {
						startPos = path.indexOf(new StringBuffer("classes").append(File.separator).append(rootPath).toString()) + 8;
						listOfFiles_Old.add(path.substring(startPos));
					}
				}
			}
			else { 
				errMsg = new StringBuffer("Can not load Query Files from [").append(catalinaBase).append("]! CanRead [").append(rootdir.canRead()).append("] IsDir [").append(rootdir.isDirectory()).append("]").toString();
				logger.logFatal(errMsg);
				logger.logWarn("Try loading Query Files from Jar!");

				// Windows 가 아니면 절대 경로가 되도록 '/' 를 붙인다.
				if (!osName.startsWith(WINDOW) && !catalinaBase.startsWith("/")) {
					catalinaBase = new StringBuffer("/").append(catalinaBase).toString();
				}

				// Example: "/opt/app/lib/q.jar!/query" is cut after ".jar" to
				// "/opt/app/lib/q.jar"; a path without ".jar" fails here.
				int lastIdx = catalinaBase.indexOf(".jar");
				if (lastIdx == -1) {
					errMsg = new StringBuffer("Query File is not exist! [").append(catalinaBase).append("]").toString();
					throw new PosException(errMsg);
				}
				String jarPath = catalinaBase.substring(0, lastIdx + 4);

				JarFile jarFile = new JarFile(new File(jarPath));
				try {
				Enumeration gwJarEntryList = jarFile.entries();
				
				// Every entry of the jar is checked, not only those under rootPath; entry names
				// are already class path relative.
				while (gwJarEntryList.hasMoreElements()) {
					String jarFilename = ((ZipEntry) gwJarEntryList.nextElement()).getName();
					
					if (jarFilename.endsWith(PosQueryLoader. QUERY_POSTPIX_NEW)) {
						listOfFiles_New.add(jarFilename);
					}
					else if (jarFilename.endsWith(PosQueryLoader.QUERY_POSTPIX)) {
						listOfFiles_Old.add(jarFilename);
					}
				}
				} finally {
					// Closed in finally so the jar handle is released even if reading its entries
					// fails.
					jarFile.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
			// Any failure, including the PosException thrown above, reaches the caller wrapped in
			// a new PosException.
			throw new PosException(new StringBuffer("Unable to load query files: ").append(e.getMessage()).toString(), e);
		}

		// A root with no query file of either kind is an error, which the no-argument overload
		// tolerates as long as another root has files.
		if ((listOfFiles_New.size() < 1) && (listOfFiles_Old .size() < 1)) {
			errMsg = new StringBuffer("Query File is not exist! [").append(catalinaBase).append("]").toString();
			throw new PosException(errMsg);
		}
		
		// When both kinds are present, only the "-query.glue_sql" list is returned and the
		// "-query.xml" files are ignored.
		if ((listOfFiles_New.size() > 0) && (listOfFiles_Old.size() > 0)) {
			logger.logFatal("Both of the query file types [-query.xml, -query.glue_sql] is exist!");
			logger.logFatal("This WAS will accept only \"-query.glue_sql\" file type !");
		}

		if (listOfFiles_New.size() > 0) {
			logger.logInfo(new StringBuffer("Loading query file(s) from class path ").append(listOfFiles_New.toString()).toString());
			
			String[] fileName = new String[listOfFiles_New.size()];			
			return (String[]) listOfFiles_New.toArray(fileName);
		} 
		else {
			logger.logInfo(new StringBuffer("Loading query file(s) from class path ").append(listOfFiles_Old.toString()).toString());		
			String[] fileName = new String[listOfFiles_Old.size()];			
			return (String[]) listOfFiles_Old.toArray(fileName);
		}
	}

	private boolean isItIncludedWhereClause(String query) {

		int where = query.indexOf("where ");
		int where2 = query.indexOf("WHERE ");

		if (where != -1 && where2 != -1) {
			return true;
		}
		return false;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setScanSubDir(boolean scanSubDir) {
		this.scanSubDir = scanSubDir;
	}

	public String getRootPath() {
		return rootPath;
	}

	public boolean isScanSubDir() {
		return scanSubDir;
	}

}
