/*
 * Parses a multipart/form-data servlet request during construction and keeps its fields and
 * uploaded files for later lookup and saving. Each constructor sets the character encoding, size
 * limit, upload directory and context root, then calls parseRequest. parseRequest checks the
 * content type and the first boundary line, then calls parsePart once per part until the stream
 * ends. Plain fields become String[] values in parameters. File parts are read into byte arrays,
 * or into temporary files when the file.bigsize system property is true, and are keyed by their
 * base file name. Every read goes through checkReadSize, so readSize caps the whole body at
 * maxSize.
 */
package com.zentalin.glue.web.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * 이클래스는 File Upload를 위해 Multipart/form-data Request를 파싱하는 클래스
 */
public class PosMultipartRequest {

	/**
	 * Default limit of 100 * 1024 * 1024 = 104,857,600 bytes, checked against both the declared
	 * content length and the bytes actually read.
	 */
	private static final int DEFAULT_MAX_SIZE = 100 * 1024 * 1024;

	private ServletRequest request;
	private File uploadDirectory;
	private String  contextRootDirectory;
	/**
	 * Base names of stored files in arrival order; a name sent twice appears twice here, while
	 * fileContents keeps only the later content.
	 */
	private List fileNames;
    // key : File Name, value : byte[] 또는 File 형태
	private Map fileContents;
    // value 가 String[]인 결과를 리턴
	private Map parameters;
	/**
	 * Byte limit for the whole request body, including header and boundary lines, not for each
	 * file.
	 */
	private int maxSize;
	/**
	 * Running total of bytes consumed from the body; only checkReadSize adds to it.
	 */
	private long readSize = 0;
	/**
	 * Charset that readLine uses to decode header lines and field values; the constructors set it
	 * for each request.
	 */
	private String encoding = null;
	/**
	 * Fallback used when the request declares no character encoding; the static block replaces it
	 * with the file.encoding system property when that property is not blank.
	 */
	private static String defaultEncoding = "UTF-8";
    // 일반 필드(filename 이 없는 part)의 input name 목록
    private ArrayList inputNamesForFile = new ArrayList();
    // 용량이 큰 파일 처리를 위한것
    private static boolean bigSizeEnabled = false;
    /**
     * Shared by all instances and assigned once in the static block below.
     */
    public static PosLog logger = null;
    static Class logClass;
    static{
        // logClass is still null when this block first runs, so the class is looked up by name and
        // cached; a failed lookup surfaces as NoClassDefFoundError during class initialization.
        Class tmpClass = logClass;
        if(tmpClass == null){
            try{
                tmpClass = Class.forName("com.zentalin.glue.web.control.PosMultipartRequest");
            }catch(java.lang.ClassNotFoundException ex){
                throw new NoClassDefFoundError(ex.getMessage());
            }
            logClass = tmpClass;
        }
        logger = PosLogFactory.getLogger(tmpClass);

        String enc = System.getProperty("file.encoding");
        if(enc != null && ! "".equals(enc.trim())){
            defaultEncoding = enc;
        }
        logger.logInfo("file.encoding is " + defaultEncoding );

        // Static, so the choice between in-memory and temporary-file storage is made once per
        // class load and applies to every request. Boolean.valueOf gives true only for "true" in
        // any letter case.
        String bigSize = System.getProperty("file.bigsize");
        if(bigSize != null && ! "".equals(bigSize.trim())){
            try{
                bigSizeEnabled = Boolean.valueOf(bigSize.trim()).booleanValue();
                logger.logInfo("file.bigsize is " + bigSizeEnabled);
            }catch(Exception me){}
        }
    }

    /**
     * maxSize defaultValue로 호출하는 생성자
     */
	public PosMultipartRequest(ServletRequest request) throws Exception {
		this(request, DEFAULT_MAX_SIZE);

	}
    /**
     *
     * 기본 생성자
     */
	public PosMultipartRequest(ServletRequest request, int maxSize) throws Exception {
		// Unlike the three-argument constructor, this one checks neither request nor maxSize. A
		// null request fails with NullPointerException at getCharacterEncoding, and a maxSize of
		// zero rejects any non-empty body.
		this.request = request;
        String tmpEnc = request.getCharacterEncoding();

	    if(tmpEnc != null && !"".equals(tmpEnc.trim())){
		   encoding = tmpEnc;
	    } else {
		   encoding = defaultEncoding;
	    }

		// The casts below throw ClassCastException for a request that is not an
		// HttpServletRequest, and getSession creates a session if none exists.
		this.maxSize = maxSize;
        // 실제 경로를 얻을 수 없으면 glue property 의 DefaultFileDir 을 사용한다.
        String realPathRoot = ((HttpServletRequest)request).getSession().getServletContext().getRealPath("/");
        // a save before setTargetDirectory goes to the container's temporary folder
        uploadDirectory = (File) ((HttpServletRequest)request).getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");

        // getRealPath returns null when the container cannot map the path to a real directory; the
        // glue property is then used instead and may itself be null.
        if(realPathRoot == null){
            realPathRoot = PosContext.getGlueProperty("DefaultFileDir");
            if(logger.isDebugEnabled()){
                logger.logDebug("ContextRootDirectory is ["+realPathRoot+"].ContextRootDirectory is read at glueproperties File.");
            }
        }
        this.contextRootDirectory = realPathRoot;
		// Parsing runs last, after encoding and maxSize are set. Any parse failure leaves the
		// constructor with an exception, so a constructed instance always has non-null fileNames,
		// fileContents and parameters.
		parseRequest();
	}
	/**
     * 생성자
     * 업로드 디렉토리를 지정해야하는 경우.(maxSize는 기본값으로한다.)
     *
     * @param targetPath 업로드 디렉토리
     */
	public PosMultipartRequest(ServletRequest request, String targetPath)
		throws Exception {
		this(request, targetPath, DEFAULT_MAX_SIZE);
	}

	/**
     * 생성자
     * 업로드 디렉토리와 업로드할 파일의 사이즈를 지정해야하는 경우
     *
     * @param targetDirectory
     * @param maxSize 업로드할 파일의 사이즈
     */
	public PosMultipartRequest(
		ServletRequest request,
		String targetDirectory,
		int maxSize)
		throws Exception {

		// All checks run before anything is read from the request body.
		if(request == null){
			throw new IllegalArgumentException("Request is null");
		}
		if(targetDirectory == null){
			throw new IllegalArgumentException("TargetDirectory is null");
		}
		if(maxSize <= 0){
			throw new IllegalArgumentException("File MaxLength is less than zero(0) or zero(0)");
		}

		this.request = request;
        String tmpEnc = request.getCharacterEncoding();

	    if(tmpEnc != null && !"".equals(tmpEnc.trim())){
		   encoding = tmpEnc;
	    } else {
		   encoding = defaultEncoding;
	    }
		// Throws IllegalArgumentException here when the path is not a writable directory, before
		// the body is parsed.
		setTargetDirectory(targetDirectory);
		this.maxSize = maxSize;

        String realPathRoot = ((HttpServletRequest)request).getSession().getServletContext().getRealPath("/");
        // Without a real path, the target directory doubles as the context root, instead of the
        // DefaultFileDir property used by the other constructors.
        if(realPathRoot == null){
           this.contextRootDirectory = targetDirectory;
           if(logger.isDebugEnabled()){
              logger.logDebug("contextRootDirectory is set to ." + contextRootDirectory);
           }

        } else {
           this.contextRootDirectory = realPathRoot;
        }
		parseRequest();
	}

	/**
     * 업로드디렉토리를 지정하기 위한 method
     */
	public void setTargetDirectory(String targetDirectory) throws Exception	{
		// Public and callable after parsing, so it redirects later saveFile(String) and
		// saveAllFiles() calls. A missing path fails isDirectory just as a regular file does.
		uploadDirectory = new File(targetDirectory);
		if (!uploadDirectory.isDirectory()) {
			throw new IllegalArgumentException(
				uploadDirectory.getAbsolutePath()
					+ " is not valid path!");
		}
		if (!uploadDirectory.canWrite()) {
			throw new IllegalArgumentException(
				"Did not have previlege to write a file to ["
					+ targetDirectory
					+ "]");
		}
	}

	public File getUploadDirectory()	{
		return uploadDirectory;
	}

	public String getUploadPath()	{
		// Throws NullPointerException when uploadDirectory is null, which happens when a
		// constructor without targetDirectory found no javax.servlet.context.tempdir attribute.
		return uploadDirectory.getAbsolutePath();
	}

	/**
	 * The index follows arrival order; an out-of-range index throws IndexOutOfBoundsException from
	 * the list.
	 */
	public String getFileName(int i) throws Exception	{
		return (String) fileNames.get(i);
	}

	/**
	 * Iterates the live list; names sent twice appear twice.
	 */
	public Iterator getFileNames()	{
		return fileNames.iterator();
	}

    /**
     * 파라미터가 String[] 이면 첫번째 값을 String 으로 리턴
     */
	public String getParameter(String name) {
		// parsePart stores every value as String[], so the array branch is the normal path. An
		// empty field is stored as a null element: input "a" sent as "x" and then empty is stored
		// as ["x", null], and this returns "x". An unknown name returns null.
		String value = null;
		try{
		   Object obj = parameters.get(name);
		   if (obj != null) {
			   if(obj instanceof String)	{
					value = (String) obj;
			   } else if(obj instanceof String[])	{
					//String[]형태의 값들중에 첫번째값을 리턴한다.
					value =	((String[]) obj)[0];
			   }
		   }
		} catch (Exception e){
		    // never happen
		}
		return value;
	}

	public Iterator getParameterNames()	{
		Iterator it = null;
		if(parameters != null){
			it =  parameters.keySet().iterator();
		}
		return it;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes what later calls
	 * see.
	 */
	public String[] getParameterValues(String name)	{
		String[] values = (String[])null;
        try{
		   Object obj = parameters.get(name);
		   if (obj != null) {
			   if (obj instanceof String)	{
					values = new String[1];
					values[0] = (String) obj;
			   }	else if(obj instanceof String[])	{
					values = ((String[]) obj);
			   }
		   }
        } catch (Exception e){
           // never happen
        }
		return values;
	}
	/**
	 * byte[] 형태고정되어 있는 용량작은파일의 byte[] 갖고 오기
	 */
	public byte[] getFileContent(String fileName)	{
		// Keys are base file names as parsed from filename, such as "Test.java"; an unknown name
		// returns null. A File value, which occurs only in bigsize mode, is refused with
		// PosException.
		byte[] result = null;
		if(fileContents.get(fileName) instanceof File){
			throw new PosException("file.bigsize Option Can not support this method!(byte[] getFileContent())");
		} else {
			result = (byte[])fileContents.get(fileName);
		}
		return result;
	}
	/**
	 * Resolves the input name to its first parameter value, which for a file input is the file
	 * name, and then looks that name up. Input "doc" with file "a.txt" gives parameters
	 * doc=["a.txt"] and then fileContents "a.txt". An unknown input name yields a null key and a
	 * null result.
	 */
	public byte[] getFileContentByInputName(String inputname)	{
		byte[] result = null;
		String tmpResult = getParameter(inputname);
		if(fileContents.get(tmpResult) instanceof File){
			throw new PosException("file.bigsize Option Can not support this method!(byte[] getFileContentByInputName(String inputName))");
		} else {
			result = (byte[])fileContents.get(tmpResult);
		}
		return result;
	}
    /**
     * One slot per file name sent under the input, in order. A name with no stored content leaves
     * a null slot, and an unknown input gives an empty array, not null.
     */
    public byte[][] getMultiFilesContentByInputName(String inputname)	{
        String[] tmpResult = getParameterValues(inputname);
        if (tmpResult == null) {
            return new byte[0][];
        }
        byte[][] result = new byte[tmpResult.length][];
        for(int i=0; i < tmpResult.length; i++){
            if(fileContents.get(tmpResult[i]) instanceof File){
                throw new PosException("file.bigsize Option Can not support this method!(getMultiFilesContentByInputName(String inputName))");
            } else {
                result[i] = (byte[])fileContents.get(tmpResult[i]);
            }
        }
        return result;
    }
	/**
	 * A File value opens a new FileInputStream that the caller must close; otherwise the stored
	 * bytes are wrapped. In bigsize mode this is the way to read content, since the byte getters
	 * throw.
	 */
	public InputStream getInputStream(String fileName)	{
	    InputStream resultInputStream = null;
	    Object obj = fileContents.get(fileName);
	    if(obj instanceof File){
	      try{
	          resultInputStream = new FileInputStream((File)obj);
	      } catch (Exception e){
	          throw new PosException(e.getMessage(), e);
	      }
	        
	    } else {
	        resultInputStream = new ByteArrayInputStream((byte[])fileContents.get(fileName));
	    }
		return resultInputStream;
	}
	/**
	 * Goes through getFileContentByInputName, so it throws PosException in bigsize mode.
	 */
	public InputStream getInputStreamByInputName(String inputName){
	    return new ByteArrayInputStream(getFileContentByInputName(inputName));
	}
	/**
	 * Uses the same lookup as getMultiFilesContentByInputName, with the same bigsize restriction.
	 */
	public InputStream[] getMultiInputStreamByInputName(String inputName){
        byte[][] inputs = getMultiFilesContentByInputName(inputName);
        ByteArrayInputStream[] bais = new ByteArrayInputStream[inputs.length];
        for(int i=0; i < inputs.length; i++){
            bais[i] = new ByteArrayInputStream(inputs[i]);
        }        
	    return bais;
	}

	/**
	 * Decodes with the platform default charset, not with the request encoding.
	 */
	public String toStringFileContent(String fileName)	{
		return new String(getFileContent(fileName));
	}

	/**
	 * Writes the file into uploadDirectory as a side effect; returns null instead of throwing for
	 * an unknown name.
	 */
	public File getFile(String fileName) throws Exception {
		File result = null;
		if (fileNames.contains(fileName)) {
			result = saveFile(fileName);
		}
		return result;
	}

	/**
	 * 용량이 큰파일인 경우 File 형태로, 아니면 byte[] 형태로 컨텐츠데이터 받아오기
	 */
	public Object getFileContentsForHuge(String fileName) throws Exception	{
		// Returns a byte[] or a File depending on the bigsize mode; unlike the byte getters, it
		// never throws for File values.
		return fileContents.get(fileName);
	}

	/**
	 * Counts recorded files only, so a file part whose content was not stored is not counted.
	 */
	public int countFile()	{
		return fileNames.size();
	}

	public boolean isExistFile()	{
		if(fileNames.size() > 0){
		    return true;
		} else {
		    return false;
		}
	}

    /**
     * multipart 요청 전체를 파싱한다.
     */
	private void parseRequest() throws Exception {

		String contentType = request.getContentType();
		ServletInputStream in = request.getInputStream();

		try {
			// Only the prefix is compared, ignoring case, so parameters such as the boundary may
			// follow it.
			if (contentType == null
				|| !contentType.toLowerCase().startsWith("multipart/form-data")) {
				throw new Exception("The ContentType is not multipart/form-data!");
			}

			// getContentLength returns -1 when the length is unknown, which passes this check;
			// checkReadSize still caps the bytes actually read.
			int len = request.getContentLength();
			if (len > maxSize) {
				throw new Exception("Exceed the Max size of file! " +
					"[Max Size:"+maxSize+" Real Size:"+len+"]");
			}
			//content-type:----------------------------22826133504143
			String boundary = extractBoundary(contentType);
			if (boundary == null) {
				throw new Exception("There is no boundary data!");
			}

			//최초의 데이터인 boundary가 들어있다.
			String line = readLine(in);

			// An empty body ends here, before any collection is created.
			if (line == null) {
				throw new Exception("There is no data to excute!");
			}
			//최초의 데이터는 반드시 boundary 가 포함되어져 있어야한다.
			if (!line.startsWith(boundary)) {
				// The first line must carry the boundary, so any preamble text before it is
				// rejected.
				throw new Exception("There is some wrong data or the File can not parse ! ");
			}

			fileNames = new ArrayList(1);
			fileContents = new HashMap(1);
			parameters = new HashMap(5);
			// 데이터가 끝날 때까지 part 를 하나씩 처리한다.
			while (true) {
				// Each parsePart call consumes one part, including the boundary line after it. It
				// returns true only when readLine reaches end of stream, normally right after the
				// final "--boundary--" line.
				if (parsePart(in, boundary))
					break;
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

    /**
     * 하나의 data section을 전체적으로 처리한다.
     * 더 읽을 데이터가 없으면 true 를 리턴한다.
     */
	private boolean parsePart(    ServletInputStream in,
	                                      String boundary) throws Exception {
		String line = readLine(in);

		if (line == null) {
			return true;
		}

		//content-disposition: form-data; name=\"FILE1\";
		//filename=\"UploadTest.java\"
		String disposition[] = parseContentDisposition(line);
		// disposition[1] is the input name; disposition[2] is the base file name, or null for a
		// plain field.
		String name = disposition[1];
		String filename = disposition[2];

		//filename 이면 file data 이다.
		String _contentType;
		// The second header line is either Content-Type, for file parts, or the blank line that
		// ends the headers.
		line = readLine(in);

		if (line == null) {
			return true;
		}
		//content-type: text/plain
		//file 일경우 content-disposition:... 밑에 한줄 더 온다.
		String _type = extractContentType(line);
		// After a Content-Type line, the next line must be blank; any other header line in either
		// position makes extractContentType or this check throw.
		if(_type != null) {
			_contentType = _type;
			line = readLine(in);

			if (line == null	|| line.length() > 0) {
				throw new Exception("There is some wrong data!");
			}
		} else {
			_contentType = "application/octet-stream";
		}

		// For a plain field, the lines up to the boundary form the value, which is null when the
		// field is empty.
		if (filename == null) {
			String value = readHeaders(in, boundary);
			Object oldValue = parameters.get(name);
            // Each plain field name is recorded once, in first-seen order.
            if(!inputNamesForFile.contains(name)){
                inputNamesForFile.add(name);
            }
			// A repeated name grows the array by one copy: "c" sent as "1" and then "2" gives
			// ["1"] and then ["1","2"].
			if (oldValue == null) {	
				String[] valueArray = {value};
				parameters.put(name, valueArray);
			} else if (oldValue instanceof String) {
				String[] valueArray = new String[2];
	    		valueArray[0] = (String) oldValue;
				valueArray[1] = value;
			    parameters.put(name, valueArray);
			} else if (oldValue instanceof String[]) {
				String[] oldArray = (String[]) oldValue;
				String[] valueArray =
					new String[oldArray.length + 1];
				System.arraycopy(oldArray, 0, valueArray, 0, oldArray.length);
				valueArray[oldArray.length] = value;
			    parameters.put(name, valueArray);
			}
		} else if(!filename.equalsIgnoreCase("UNKNOWN")) {
			//파일을 뽑아내는 구간이다.
			byte[] aByte = null;
			// Reached only when filename is not "unknown" in any letter case.
			// parseContentDisposition turns an empty filename into "unknown", so an empty file
			// input goes to skipPart and its input name gets no parameter entry.
			File aFile = null;
            // The flag is read for each part. Either way, only a non-empty byte array or an
            // existing temporary file is recorded below, while the parameter entry after that is
            // added regardless.
            if(bigSizeEnabled){
                aFile = saveStreamToFile(in, boundary, filename);
                
            } else {
                aByte = readPartBytes(in, boundary);
            }

			
			//값을 집어넣는다.
			if(aByte != null && aByte.length > 0){
				fileNames.add(filename);
				fileContents.put(filename, aByte);
			} else {
				if(aFile != null && aFile.exists()){
					fileNames.add(filename);					
					fileContents.put(filename, aFile);
				}				
			}

			Object oldValue = parameters.get(name);
			if (oldValue == null) {
				String[] valueArray = {filename};
				parameters.put(name, valueArray);
			} else if (oldValue instanceof String) {
				String[] valueArray = new String[2];
	    			valueArray[0] = (String) oldValue;
				valueArray[1] = filename;
			    parameters.put(name, valueArray);
			} else if (oldValue instanceof String[]) {
				String[] oldArray = (String[]) oldValue;
				String[] valueArray =
					new String[oldArray.length + 1];
				System.arraycopy(oldArray, 0, valueArray, 0, oldArray.length);
				valueArray[oldArray.length] = filename;
			    parameters.put(name, valueArray);
			}

		} else {
			//file 명이 UNKNOWN 이면 지금 line의 data를 무시하고 다음 필드로 이동한다.
			skipPart(in, boundary);
		}
		return false;
	}

	/**
	 * Example: with maxSize 100 and readSize 95, a 10-byte read brings the total to 105 and
	 * throws, even though those bytes were already consumed.
	 */
	private void checkReadSize(int n) throws Exception {
		readSize += n;
		if (readSize > maxSize) {
			throw new Exception("Exceed the Max size of file! " +
				"[Max Size:"+maxSize+" Real Size:"+readSize+"]");
		}
	}

	/**
	 * Returns the live map; every value in it is a String[].
	 */
	public Map getParameterMap() {
		return parameters;

	}

	/**
	 * java file transfer
	 */
	public static void copyFile(File fromFile, File toFile)	{

		// Copies one byte at a time through buffered streams and overwrites toFile. Any failure is
		// rethrown as PosException after the finally block closes both streams.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in =
				new BufferedInputStream(new FileInputStream(fromFile));
			out =
				new BufferedOutputStream(new FileOutputStream(toFile));
			int read;
			while ((read = in.read()) != -1) {
				out.write(read);
			}
			in.close();
			out.flush();
			out.close();

		} catch (Exception e) {
			throw new PosException(e.getMessage(), e);
		} finally {
			PosGlueUtil.closeInputStream(in);
			PosGlueUtil.closeOutputStream(out);
		}

	}

	/**
	 * 업로드된 파일(byte[] 또는 임시 File)을 업로드 디렉토리에 저장시킨다.
	 */
	public File saveFile(String fileName) throws Exception {
		File saveFile = null;
		FileOutputStream out = null;
		try {
			if (fileNames.contains(fileName)) {
				// The target is uploadDirectory joined with the stored base name.
				saveFile = new File(uploadDirectory + File.separator + fileName);
				Object obj = fileContents.get(fileName);
				// A temporary file is moved with renameTo; when that fails, it is copied and then
				// deleted. The map entry then points to the saved file, so later reads and saves
				// use the new location.
				if(obj instanceof File){
					File toFile = (File)obj;
					if (!toFile.renameTo(saveFile)) {
						copyFile(toFile, saveFile);
						toFile.delete();
					}
					if(logger.isDebugEnabled()){
						logger.logDebug("Save File Type file : [" + saveFile + "]");
					}
					fileContents.put(fileName, saveFile);
				} else if(obj instanceof byte[]){
					out = new FileOutputStream(saveFile);
					out.write((byte[])fileContents.get(fileName));
					out.flush();
					out.close();
					if(logger.isDebugEnabled()){
						logger.logDebug("Save File Type byte[] : [" + saveFile + "]");
					}
				} else if(obj == null){
					// The general catch below rewraps this PosException.
					throw new PosException("The file["+fileName+"] is null ");
				}
				
			} else {
				// Unknown names raise FileNotFoundException, which passes through unwrapped, as
				// does one from FileOutputStream when the target cannot be opened.
				throw new FileNotFoundException("This File name "+fileName+" is wrong! ");
			}
		} catch (FileNotFoundException fe) {
			throw fe;
		} catch (Exception ex) {
			// Other failures become a plain Exception that carries the cause.
			throw new Exception(
				"Can not upload file because ["
					+ ex.getMessage()
					+ "]",
				ex);
		} finally {
			PosGlueUtil.closeOutputStream(out);
		}

		return saveFile;
	}

    /**
     * Same steps as saveFile(String), but into directoryName, whose existence is not checked;
     * uploadDirectory is not changed.
     */
    public File saveFile(String fileName, String directoryName) throws Exception {
        File saveFile = null;
        FileOutputStream out = null;
        try {
            if (fileNames.contains(fileName)) {
                File directory = new File(directoryName);
                saveFile = new File(directory+File.separator+fileName);
                Object obj = fileContents.get(fileName);
				if(obj instanceof File){
					File tmpFile = (File)obj;
					if (!tmpFile.renameTo(saveFile)) {
						copyFile(tmpFile, saveFile);
						tmpFile.delete();
					}
					if(logger.isDebugEnabled()){
						logger.logDebug("Save File Type file : [" + saveFile + "]");
					}
					fileContents.put(fileName, saveFile);
				} else if(obj instanceof byte[]){
					out = new FileOutputStream(saveFile);
					out.write((byte[])fileContents.get(fileName));
					out.flush();
					out.close();
					if(logger.isDebugEnabled()){
						logger.logDebug("Save File Type byte[] : [" + saveFile + "]");
					}
				} else if(obj == null){
					throw new PosException("The file["+fileName+"] is null ");
				}
            } else {
                throw new FileNotFoundException("This File name "+fileName+" is wrong! ");
            }
        } catch (FileNotFoundException fe) {
            throw fe;
        } catch (Exception ex) {
            throw new Exception(
                "Can not upload file because ["
                    + ex.getMessage()
                    + "]",
                ex);
        } finally {
            PosGlueUtil.closeOutputStream(out);
        }
        return saveFile;
    }

	/**
	 * 업로드된 모든파일을 업로드 디렉토리에 모두 저장시킨다.
	 */
	public boolean saveAllFiles() {
		// Saves in list order and stops at the first failure, leaving earlier saves in place. With
		// three files where the second fails, pos is 1, so fileNames[1] is logged as fatal,
		// fileNames[0] is logged as already saved, and false is returned.
		boolean startSaveFlag = false;
		int pos = 0;
		try {
			startSaveFlag = true;
			for (pos = 0; pos < fileNames.size(); pos++) {
				saveFile((String) fileNames.get(pos));
			}
			return true;
		} catch (Exception ex) {
			startSaveFlag = false;
			File file = null;
			String errorFileName = (String) fileNames.get(pos);
			logger.logFatal("Can not save file ["+errorFileName+"]!!", ex);
			for (int i = pos - 1; i >= 0; i--) {
				String fileName = (String) fileNames.get(i);
				logger.logInfo("Already Saved File : "+fileName);
			}
			return startSaveFlag;
		}
	}
    /**
     *  디렉토리명을 지정해 주고 여기에 모든파일을 다 저장해야하는 경우
     */
    public boolean saveAllFiles(String directoryName) {
        boolean startSaveFlag = false;
        int pos = 0;
        try {
            startSaveFlag = true;
            for (pos = 0; pos < fileNames.size(); pos++) {
				saveFile((String) fileNames.get(pos), directoryName);
            }
            return true;
        } catch (Exception ex) {
            startSaveFlag = false;
            File file = null;
            String errorFileName = (String) fileNames.get(pos);
            logger.logFatal("Can not save file ["+errorFileName+"]!!", ex);
            for (int i = pos - 1; i >= 0; i--) {
                String fileName = (String) fileNames.get(i);
                logger.logInfo("Already Saved File : "+fileName);
            }
            return startSaveFlag;
        }
    }

    /**
     * 다음 boundary 까지의 데이터를 읽어서 버린다.
     */
	private void skipPart(
		ServletInputStream in,
		String boundary) throws Exception {

		// ServletInputStream.readLine fills buf up to a newline or 1024 bytes and returns the
		// count, or -1 at end of stream, so long lines arrive in chunks.
		byte[] buf = new byte[1024];
		StringBuffer sb = null;

		int min;
		while ((min = in.readLine(buf, 0, buf.length)) != -1) {
		    // Skipped bytes still count toward the size limit.
		    checkReadSize(min);
		    if(min > 2 && buf[0] == '-' && buf[1] == '-'){
 				// ISO-8859-1 maps each byte to one character, so the boundary is compared byte for
 				// byte whatever the request encoding.
 				if(new String(buf, "ISO8859-1").startsWith(boundary)){
				   break;
				}
		    }
		}
	}

	/**
	 * 다음 boundary 까지의 데이터를 임시 파일에 쓴다.
	 */
	private File saveStreamToFile(
		ServletInputStream in,
		String boundary,
		String name) throws Exception {

		// createTempFile puts the file in the system temporary directory with a ".tmp" suffix; it
		// is not deleted here, and saveFile later moves it.
		File fFile = File.createTempFile("upload", null);
		FileOutputStream fos = new FileOutputStream(fFile, false);
		byte[] buf = new byte[1024];
		StringBuffer sb = null;
		int min;
		// The CRLF that ends a line is held back and written only if another data line follows, so
		// the CRLF before the boundary is dropped: "ab\r\n", "cd\r\n" and then the boundary write
		// "ab\r\ncd".
		boolean pendingCrlf = false;
		try {
			while ((min = in.readLine(buf, 0, buf.length)) != -1) {
			    checkReadSize(min);
			    if(min > 2 && buf[0] == '-' && buf[1] == '-'){
	 				if(new String(buf, "ISO8859-1").startsWith(boundary)){
					   break;
					}
			    }
			    if (pendingCrlf) {
			        fos.write('\r');
			        fos.write('\n');
			    }
			    // A chunk cut at 1024 bytes without a CRLF is written whole and sets no pending
			    // break.
			    pendingCrlf = min >= 2 && buf[min - 2] == '\r' && buf[min - 1] == '\n';
				fos.write(buf, 0, pendingCrlf ? min - 2 : min);
		    }
		} finally {
		    // Closed on both paths; on failure, the partly written temporary file stays on disk.
		    fos.close();
		}
	    return fFile;
	}

	/**
	 * 데이터를 읽어낸다. 마지막 "\r\n"(2 bytes) 은 제외한다.
	 */
	private byte[] readPartBytes(
		ServletInputStream in,
		String boundary) throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		byte[] resultByts = null;
		byte[] buf = new byte[1024];
		StringBuffer sb = null;

		int min;
		while ((min = in.readLine(buf, 0, buf.length)) != -1) {
		    checkReadSize(min);

		    if(min > 2 && buf[0] == '-' && buf[1] == '-'){
 				if(new String(buf, "ISO8859-1").startsWith(boundary)){
				   break;
				}
		    }
			// Every line is kept with its ending, including the CRLF that comes before the
			// boundary.
			bout.write(buf,0,min);
		}

		// Drops those last two bytes: "ab\r\n" followed by the boundary fills a 4-byte buffer and
		// returns "ab".
		byte[] tmpByte = new byte[bout.size()-2];
		System.arraycopy(bout.toByteArray(), 0, tmpByte, 0, bout.size()-2);
		bout.close();
		return tmpByte;
	}

	/**
	 * 일반 필드의 값을 boundary 전까지 읽는다. 값이 없으면 null 을 리턴한다.
	 */
	private String readHeaders(ServletInputStream in, String boundary)
		throws Exception {

		String line = readLine(in);

		StringBuffer content = new StringBuffer(120);
		// Reads a plain field's value: lines decoded with the request encoding are rejoined with
		// CRLF. Reading stops at a boundary line, which is consumed, or at end of stream.
		while (line != null && !line.startsWith(boundary)) {
			content.append(line).append("\r\n");
		    line = readLine(in);
		}

		// An empty value returns null. Lines "x" and "y" give "x\r\ny\r\n", which is trimmed to
		// "x\r\ny".
		if (content.length() == 0) {
			return null;
		}

		// remove last "\r\n"(2 bytes)
		content.setLength(content.length() - 2);
		return content.toString();
	}

	//content-type: text/plain
	//존재하지 않을수도 있다.
	private String extractContentType(String data) throws Exception {
		String contentType = null;
		String tmpStr = data;
		// The line is lowercased, so the returned type is lowercase too. The value is everything
		// after the first space: "Content-Type: text/plain" gives "text/plain", and a Content-Type
		// line without a space throws.
		data = data.toLowerCase();
		// A blank line, the header separator, returns null; any other line that is not
		// Content-Type throws.
		if(data.startsWith("content-type")){
			int index = data.indexOf(" ");
			if(index == -1){
				throw new Exception("Is not definded content-type - "+tmpStr);
			} else {
				contentType = data.substring(index + 1);
			}
		} else if (data.length() != 0) {
			throw new Exception("The file did not have data!");
		}

		return contentType;
	}

	//content-disposition: form-data; name=\"FILE1\";
	//filename=\"UploadTest.java\"
    /**
     * [form-data, name, filename] 배열을 리턴한다. filename 이 없으면 세번째 값은 null 이다.
     */
	private String[] parseContentDisposition(String data)
		throws Exception {
			String[] parts = new String[3];
			String tmpStr = data;
			data = data.toLowerCase();
			int startIndex = data.indexOf("content-disposition: ");
			int endIndex = data.indexOf(";");
			if (startIndex != -1 && endIndex != -1) {
				// 21 is the length of "content-disposition: ", so this takes the text up to the
				// first semicolon, which must be exactly form-data.
				String part1 = data.substring(startIndex + 21, endIndex);
				if (!part1.equals("form-data")) {
					throw new Exception("INVALID DATA Fragment[form-data] - "+tmpStr);
				}
	
				// "name=\"" is 6 characters, hence the +6 to reach the value; the search starts at
				// the first semicolon.
				startIndex = data.indexOf("name=\"", endIndex);
				endIndex = data.indexOf("\"", startIndex + 7);
				if (startIndex != -1 && endIndex != -1) {
					String part2 = tmpStr.substring(startIndex + 6, endIndex);
					String part3 = null;
	
					// "filename=\"" is 10 characters, and the search starts just past the closing
					// quote of name. Without a filename, part3 stays null and the part is treated
					// as a plain field.
					startIndex = data.indexOf("filename=\"", endIndex + 2);
					endIndex = data.indexOf("\"", startIndex + 10);
					if (startIndex != -1 && endIndex != -1) {
						part3 = tmpStr.substring(startIndex + 10, endIndex);
						// Keeps only the text after the last slash or backslash, so a path sent by
						// the client is reduced to its base name.
						int slash =
							Math.max(
								part3.lastIndexOf('/'),
								part3.lastIndexOf('\\'));
						if (slash > -1)
							part3 = part3.substring(slash + 1);
						// An empty filename becomes "unknown", which parsePart skips.
						if (part3.equals(""))
							part3 = "unknown";
					}
	
					parts[0] = part1;
					parts[1] = part2;
					parts[2] = part3;
					return parts;
				} else {
					throw new Exception("NO PARAMETER to read[name] - "+tmpStr);
				}
			} else {
				throw new Exception("NO DATA [content-disposition] - "+tmpStr);
			}
	
		}

	//content-type:-----------------------------155257422335298337533095515
	private String extractBoundary(String str) {
		// Takes everything after "boundary=" and adds "--" in front, as body lines carry it:
		// "multipart/form-data; boundary=XYZ" gives "--XYZ". Lines are matched with startsWith, so
		// the closing "--XYZ--" matches too.
		String boundary = null;
		int index = str.indexOf("boundary=");
		if (index != -1) {
			boundary = "--" + str.substring(index + 9);
		}
		return boundary;
	}
    /**
     * '\n' 까지 한 줄을 읽어 마지막 '\r' 을 제외한 문자열로 리턴한다.
     * 스트림이 끝나면 null 을 리턴한다.
     */
	private String readLine(ServletInputStream in) throws Exception {
		// Reads byte by byte up to '\n', counting each stored byte toward the limit. It then drops
		// the last stored byte, the '\r' of a CRLF ending, and decodes the rest with the request
		// encoding. If the stream ends before a '\n', the partial bytes are discarded and null is
		// returned. Any failure, including the size limit, is rewrapped with a read-error message.
		String line = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		int i;
		try {
			i = in.read();
			while ((i != '\n') && (i != -1)) {
			   out.write(i);
			   checkReadSize(1);
			   i = in.read();
			}
			if (i != -1) {
			    byte[] bs = out.toByteArray();
			    line = new String(bs, 0, bs.length - 1, encoding);
			}
			out.close();
			return line;
		} catch (Exception e) {
			throw new Exception(
				"Can not read multipart data from request because ["
					+ e.getMessage()
					+ "]",
				e);
		}
	}

    /**
     * Returns the live list of plain field names; file inputs are not in it.
     */
    public List getInputNameForFile(){
        return inputNamesForFile;
    }

    /**
     * Either the servlet context's real root path or the fallback the constructor chose, which may
     * be null.
     */
    public String getContextRootDirectory() {
        return contextRootDirectory;
    }
}
