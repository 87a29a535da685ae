/*
 * Parses a multipart/form-data servlet request completely while it is being constructed, and keeps
 * form fields as string arrays and each uploaded file as a byte array in memory. The constructors
 * settle the character encoding and target folder, then call parsingRequest, which checks the
 * header and the first boundary line and calls composeParameters once per part until the stream
 * ends. composeParameters relies on tokenData, getContentType, readParameter, cacheFile and
 * readDataString. Every byte read goes through countBytes, so the running total in bytesRead
 * enforces maxSize across the whole body. Files reach disk only when getFile, saveFile or
 * saveAllFiles is called after construction.
 */
package com.zentalin.glue.web.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

public class PosMultipartRequest {


    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, used by the constructors that take no maxSize
     * argument.
     */
    private static final int DEFAULT_MAX_SIZE = 100*1024*1024;

    private ServletRequest request;

    private File targetDirectory;           

    /**
     * Names of stored uploads in arrival order; a name sent twice appears twice here, while
     * fileContents keeps only the last body for it.
     */
    private List fileNames;

    /**
     * Upload file name mapped to its bytes; only non-empty bodies are put here.
     */
    private Map fileContents;

    /**
     * Field name mapped to a String[] of its values in arrival order; for file inputs the values
     * are the uploaded file names.
     */
    private Map parameters;
    
    private int maxSize;

    /**
     * Running total of body bytes read so far, compared with maxSize on every countBytes call.
     */
    private int bytesRead = 0;

    private String characterEncoding = null;
    
    private static String defaultEncoding = "UTF-8";
    static {
	String charSet = System.getProperty("file.encoding");
	if ((charSet != null) && !("".equals(charSet.trim())) ) {
	    defaultEncoding = charSet;    
	}
    }
    
    /**
     * Names of plain (non-file) fields, each recorded once, in the order first seen.
     */
    private ArrayList inputNamesForFile = new ArrayList();
    
    

    public PosMultipartRequest(ServletRequest request)
	    throws Exception {
	this(request, DEFAULT_MAX_SIZE);
    }

    /**
     * The request must be an HttpServletRequest, and getSession creates a session if none exists
     * yet.
     */
    public PosMultipartRequest(ServletRequest request, int maxSize)
	    throws Exception {
	this.request = request;
	String charSet = request.getCharacterEncoding();
	if ((charSet != null) && !("".equals(charSet.trim())) ) {
	    this.characterEncoding = charSet;
	} else {
	    this.characterEncoding = defaultEncoding;
	}
	this.maxSize = maxSize;
	// a save before setTargetDirectory goes to the container's temporary folder
	this.targetDirectory = (File) ((HttpServletRequest) request).getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
	// Parsing happens inside the constructor, so a malformed or oversized body makes construction
	// itself throw.
	parsingRequest();
    }


    public PosMultipartRequest(ServletRequest request, String path)
	    throws Exception {
	this(request, path, DEFAULT_MAX_SIZE);
    }

    /**
     * The arguments are checked before anything is read, and setTargetDirectory runs before
     * parsingRequest, so a bad folder is rejected without consuming the body.
     */
    public PosMultipartRequest(ServletRequest request, String path, int maxSize)
	    throws Exception {

	if (request == null) {
	    throw new IllegalArgumentException("Request is null");
	}

	if (path == null) {
	    throw new IllegalArgumentException("TargetDirectory is null");
	}

	if (maxSize <= 0) {
	    throw new IllegalArgumentException("최대 전송 크기는 0보다 작을 수 없습니다.");
	}

	this.request = request;
	String charSet = request.getCharacterEncoding();
	if ((charSet != null) && !("".equals(charSet.trim())) ) {
	    this.characterEncoding = charSet;
	} else {
	    this.characterEncoding = defaultEncoding;
	}
	 	

	setTargetDirectory(path);
	this.maxSize = maxSize;

	parsingRequest();

    }

    /**
     * Replaces the folder used by saveFile(String), getFile and saveAllFiles(); the folder must
     * already exist and be writable, or IllegalArgumentException is thrown.
     */
    public void setTargetDirectory(String path) throws Exception {
	this.targetDirectory = new File(path);
	if (!this.targetDirectory.isDirectory()) {
	    throw new IllegalArgumentException(this.targetDirectory
		    .getAbsolutePath()
		    + " is not valid path!");
	}

	if (!this.targetDirectory.canWrite()) {
	    String[] arguments = { path };
	    throw new IllegalArgumentException(
		    new StringBuffer("Did not have previlege to write a file to [")
			    .append(path).append("]").toString());

	}

    }

    public File getUploadDirectory() {
	return this.targetDirectory;
    }

    public String getUploadPath() {
	return this.targetDirectory.getAbsolutePath();
    }

    public String getFileName(int idx) throws Exception {
	return (String) this.fileNames.get(idx);
    }

    public Iterator getFileNames() {
	return this.fileNames.iterator();
    }

    /**
     * Returns only the first value of a repeated field, or null when the name is absent; any
     * exception during the lookup also yields null.
     */
    public String getParameter(String name) {
	String result = null;
	try {
    	Object object = this.parameters.get(name);
    	if (object != null) {
    	    if (object instanceof java.lang.String) {
    		result = (String) object;
    	    } else if (object instanceof String[]) {
    		result = ((String[])object)[0];
    	    }
    	}
	} catch (Exception e) {
	}
	return result;
    }

    public Iterator getParameterNames() {
	Iterator names = null;
	if (parameters != null) {
	    names = parameters.keySet().iterator();
	}
	return names;
    }
    
    /**
     * Returns the stored array itself, so changes to it show up through getParameterMap.
     */
    public String[] getParameterValues(String name) {
	String[] result = (String[])null;
	try {
    	Object object = this.parameters.get(name);
    	if (object != null) {
    	   if (object instanceof java.lang.String) {
    	       result = new String[1];
    	       result[0] = (String) object;
    	   } else if (object instanceof String[]) {
    	       result = ((String[])object);
    	   }
    	}
	} catch (Exception e1) {
	}
	return result;
    }
    



    public byte[] getFileContent(String name) {
	return (byte[]) this.fileContents.get(name);
    }

    /**
     * Resolves the input's first value to a file name and then to its bytes; the result is null
     * when that upload's body was empty and so never stored.
     */
    public byte[] getFileContentByInputName(String inputName) {
	String fileName = this.getParameter(inputName);
	return (byte[]) this.fileContents.get(fileName);
    }
    
    
    /**
     * One slot per file name sent under the input, in order; a slot is null for an upload whose
     * body was empty.
     */
    public byte[][] getMultiFilesContentByInputName(String inputName) {
	
	String[] fileNames = this.getParameterValues(inputName);
	byte[][] fileContents = new byte[fileNames.length][];
	
	for(int i = 0; i < fileNames.length; i++) {
	    fileContents[i] = (byte[]) this.fileContents.get(fileNames[i]);
	}	
	return fileContents;
    }

    public InputStream getInputStream(String filename) {
	return new ByteArrayInputStream((byte[]) this.fileContents.get(filename));
    }

    public InputStream getInputStreamByInputName(String inputName) {
	return new ByteArrayInputStream(this.getFileContentByInputName(inputName));
    }
    
    
    public InputStream[] getMultiInputStreamByInputName(String inputName) {
	byte[][] bytes = this.getMultiFilesContentByInputName(inputName);
	
	InputStream[] inputStreams = new ByteArrayInputStream[bytes.length];
	
	for(int i = 0; i < bytes.length; i++) {
	    inputStreams[i] = new ByteArrayInputStream(bytes[i]);
	}
	
	return inputStreams;
    }


    /**
     * Decodes with the platform default charset, not characterEncoding.
     */
    public String toStringFileContent(String filename) {
	return new String(getFileContent(filename));
    }


    /**
     * Returns null for a name that was not stored; otherwise every call writes the file into
     * targetDirectory again.
     */
    public File getFile(String name) throws Exception {

	File result = null;
	if (this.fileNames.contains(name)) {
	    result = saveFile(name);
	}

	return result;
    }

    public int countFile() {
	return this.fileNames.size();
    }

    public boolean isExistFile() {
	int count = this.fileNames.size();
	if (count > 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Content type, declared length, boundary and first line are all checked before the
     * collections are created. getContentLength returns -1 when the length is unknown, which
     * passes this check, so countBytes is what stops such bodies.
     */
    private void parsingRequest() throws Exception {

	String contentType = this.request.getContentType();

	ServletInputStream input = this.request.getInputStream();

	try {

	    if (contentType == null
		    || !contentType.toLowerCase().startsWith(
			    "multipart/form-data")) {
		throw new Exception("The ContentType is not multipart/form-data!");
	    }

	    int totalBytes = this.request.getContentLength();
	    if (totalBytes > this.maxSize) {
		throw new Exception(new StringBuffer(
			"Exceed the Max size of file! [Max Size:").append(
			this.maxSize).append(" Real Size:").append(totalBytes)
			.append("]").toString());
	    }

	    String boundaryString = extractBoundary(contentType);
	    if (boundaryString == null) {
		throw new Exception("There is no boundary data!");
	    }

	    // The body must open with the delimiter line, for example --abc when the header says
	    // boundary=abc.
	    String line = readDataString(input);
	    if (line == null) {
		throw new Exception("There is no data to excute!");
	    } else if (!line.startsWith(boundaryString)) {
		throw new Exception(
			"There is some wrong data or the File can not parse ! ");
	    }

	    this.fileNames = new ArrayList(1);
	    this.fileContents = new HashMap(1);
	    this.parameters = new HashMap(5);


	    // Each call consumes one whole part, including the boundary line that ends it, and returns
	    // true only once readDataString reaches end of stream.
	    do {
	    } while (!composeParameters(input, boundaryString));

	} catch (Exception e) {
	    throw e;
	}

    }

    /**
     * Reads one part: the Content-Disposition line, an optional Content-Type line followed by the
     * blank separator, and then the body up to the next boundary. Returning false asks for another
     * part; true means the stream ended, which is the normal exit after the closing --abc-- line.
     */
    private boolean composeParameters(ServletInputStream input,
	    String boundaryString) throws Exception {

	String line = readDataString(input);
	if (line == null) {
	    return true;
	}

	String[] lineDatum = tokenData(line);
	String parameterName = lineDatum[1];
	String fileName = lineDatum[2];

	line = readDataString(input);
	if (line == null) {
	    return true;
	}

	// Without a Content-Type header, the line just read must already be the blank separator, and
	// getContentType throws for anything else. The parsed type only decides whether one more blank
	// line is still due.
	String contentType = getContentType(line);
	if (contentType == null) {
	    contentType = "application/octet-stream";
	} else {
	    line = readDataString(input);

	    if (line == null || line.length() > 0) {
		throw new Exception("There is some wrong data!");
	    }
	}

    	// A part without a filename attribute is a plain field; its value is appended to that
    	// name's array, so a repeated field keeps every value in order.
    	if (fileName == null) {
    			String NTParams = readParameter(input, boundaryString);
    			Object object = this.parameters.get(parameterName);
    
    			if (!this.inputNamesForFile.contains(parameterName))
    				this.inputNamesForFile.add(parameterName);
    
    			if (object == null) {
    				String[] valuse = {NTParams};
    				this.parameters.put(parameterName, valuse);
    
    			} else if (object instanceof java.lang.String) {
    				String[] values = new String[2];
    				values[0] = (String) object;
    				values[1] = NTParams;
    
    				this.parameters.put(parameterName, values);
    
    			} else if (object instanceof java.lang.String[]) {
    
    				String[] values = (String[]) object;
    				String[] tempValues = new String[values.length + 1];
    
    				System.arraycopy(values, 0, tempValues, 0, values.length);
    
    				tempValues[values.length] = NTParams;
    
    				this.parameters.put(parameterName, tempValues);
    			}
	

	} else if (!fileName.equalsIgnoreCase("UNKNOWN")) {

	    byte[] filevalue = cacheFile(input, boundaryString);
	    // An empty body is not stored, yet its file name is still added to the input's parameter
	    // values below.
	    if (filevalue != null && filevalue.length > 0) {

		this.fileNames.add(fileName);
		this.fileContents.put(fileName, filevalue);

	    }
		Object object = this.parameters.get(parameterName);
	    if (object == null) {		
		String[] values = {fileName};
		this.parameters.put(parameterName, values);
	    } else if (object instanceof String) {
		String[] values = new String[2];
		values[0] = (String)object;
		values[1] = fileName;
		
		this.parameters.put(parameterName, values);
	    }  else if (object instanceof String[]) {
		String[] values = (String[])object;
		String[] tempValues = new String[values.length +1];
		
		System.arraycopy(values, 0, tempValues, 0, values.length);
		
		tempValues[values.length] = fileName;
		
		this.parameters.put(parameterName, tempValues);
	    }


	} else {
	    // no file was chosen for this input; skip its body
	    cacheFile(input, boundaryString);
	}

	return false;

    }

    public Map getParameterMap() {

	return this.parameters;
    }

    /**
     * Overwrites any existing file of that name in targetDirectory. When FileOutputStream cannot
     * open the path it also throws FileNotFoundException, which passes through unwrapped; other
     * failures are wrapped with their message and cause.
     */
    public File saveFile(String fileName) throws Exception {

	FileOutputStream fos = null;
	File resultFile = null;
	try {

	    if (!this.fileNames.contains(fileName)) {
		throw new FileNotFoundException(new StringBuffer(
			"This File name ").append(fileName).append(
			" is wrong! ").toString());
	    }

	    resultFile = new File(new StringBuffer().append(this.targetDirectory)
		    .append(File.separator).append(fileName).toString());
	    fos = new FileOutputStream(resultFile);
	    try {
		fos.write((byte[]) this.fileContents.get(fileName));
		fos.flush();
	    } finally {
		fos.close();
	    }

	} catch (FileNotFoundException fnfe) {
	    throw fnfe;
	} catch (Exception e) {
	    throw new Exception(new StringBuffer(
		    "Can not upload file because [").append(e.getMessage())
		    .append("]").toString(), e);
	}

	return resultFile;
    }


    /**
     * Works like saveFile(String) but writes under fullPath, which is not checked for existence or
     * write access first.
     */
    public File saveFile(String fileName, String fullPath) throws Exception {

	FileOutputStream fos = null;
	File resultFile = null;
	try {

	    if (!this.fileNames.contains(fileName)) {
		throw new FileNotFoundException(new StringBuffer(
			"This File name ").append(fileName).append(
			" is wrong! ").toString());
	    }

	    File fullPathFile = new File(fullPath);

	    resultFile = new File(new StringBuffer().append(fullPathFile)
		    .append(File.separator).append(fileName).toString());
	    fos = new FileOutputStream(resultFile);
	    try {
		fos.write((byte[]) this.fileContents.get(fileName));
		fos.flush();
	    } finally {
		fos.close();
	    }

	} catch (FileNotFoundException fnfe) {
	    throw fnfe;
	} catch (Exception e) {
	    throw new Exception(new StringBuffer(
		    "Can not upload file because [").append(e.getMessage())
		    .append("]").toString(), e);
	}

	return resultFile;
    }

    /**
     * Saves in upload order and stops at the first failure, printing its stack trace and returning
     * false; files written before that failure stay on disk.
     */
    public boolean saveAllFiles() {
	boolean result = false;

	int i = 0;
	String name = null;

	try {
	    for (i = 0; i < this.fileNames.size(); i++) {
		name = (String) this.fileNames.get(i);
		saveFile(name);

	    }

	    result = true;

	} catch (Exception ex) {
	    name = (String) this.fileNames.get(i);
	    ex.printStackTrace();

	    String deleteName = null;
	    for (int j = i - 1; j >= 0; j--) {
		deleteName = (String) this.fileNames.get(j);
	    }

	}

	return result;
    }

    /**
     * Behaves like saveAllFiles(), but each file goes under fullPath.
     */
    public boolean saveAllFiles(String fullPath) {
	boolean result = false;

	int i = 0;
	String name = null;

	try {
	    for (i = 0; i < this.fileNames.size(); i++) {
		name = (String) this.fileNames.get(i);
		saveFile(name, fullPath);

	    }

	    result = true;

	} catch (Exception ex) {
	    name = (String) this.fileNames.get(i);
	    ex.printStackTrace();

	    String deleteName = null;
	    for (int j = i - 1; j >= 0; j--) {
		deleteName = (String) this.fileNames.get(j);
	    }

	}

	return result;
    }

    /**
     * Throws only once the total passes maxSize, so a body of exactly maxSize bytes is accepted.
     */
    private void countBytes(int n) throws Exception {
	this.bytesRead += n;
	if (this.bytesRead > this.maxSize) {
	    throw new Exception(new StringBuffer(
		    "Exceed the Max size of file! [Max Size:").append(
		    this.maxSize).append("]").toString());
	}
    }

    /**
     * Collects a file body line by line with readLine, which keeps line endings and splits lines
     * longer than 1024 bytes. A chunk of more than two bytes that starts with -- and, read as
     * ISO-8859-1, starts with the boundary ends the body; that line is consumed but neither
     * counted nor cached.
     */
    private byte[] cacheFile(ServletInputStream input, String boundaryString)
	    throws Exception {

	ByteArrayOutputStream cache = new ByteArrayOutputStream(4 * 1024);
	byte[] returnValue = (byte[]) null;

	int read = 0;
	byte[] readBuffer = new byte[1 * 1024];
	returnValue = null;

	while ((read = input.readLine(readBuffer, 0, readBuffer.length)) != -1) {
	    if (read > 2) {
		if (readBuffer[0] == '-' && readBuffer[1] == '-') {
		    if (new String(readBuffer, "ISO8859-1")
			    .startsWith(boundaryString)) {
			break;
		    }
		}
	    }

	    countBytes(read);
	    cache.write(readBuffer, 0, read);
	}


	// drop the CRLF that precedes the boundary line
	returnValue = new byte[cache.size() - 2];
	// Example: a body hello followed by CRLF and then the boundary caches 7 bytes, and the first 5
	// are returned.
	System.arraycopy(cache.toByteArray(), 0, returnValue, 0, cache.size() - 2);
	cache.close();

	return returnValue;
    }

    /**
     * Joins the lines before the boundary with CRLF and then strips the final CRLF, so lines a and
     * b give a, CRLF, b. An empty field, sent as one blank line, gives an empty string; null comes
     * back only when the boundary or end of stream arrives before any line.
     */
    private String readParameter(ServletInputStream input, String boundaryString)
	    throws Exception {
	StringBuffer value = new StringBuffer(120);

	String line = null;
	while ((line = readDataString(input)) != null) {
	    if (line.startsWith(boundaryString)) {
		break;
	    }

	    value.append(new StringBuffer(line).append("\r\n").toString());
	}

	if (value.length() == 0) {
	    return null;
	}

	value.setLength(value.length() - 2);

	return value.toString();
    }

    /**
     * Matches the header name case-insensitively and returns everything after the first space,
     * lowercased, so Content-Type: image/PNG gives image/png. An empty line returns null, and any
     * other line throws.
     */
    private String getContentType(String line) throws Exception {

	String contentType = null;

	String ExatractedData = line;
	line = line.toLowerCase();

	if (line.startsWith("content-type")) {
	    int pos = line.indexOf(" ");
	    if (pos == -1) {
		throw new Exception(new StringBuffer("Is not definded content-type - ").append(ExatractedData).toString());
	    }
	    
	    contentType= line.substring(pos + 1);
	    	    
	} else if (line.length() != 0) {
	    throw new Exception("The file did not have data!");
	}

	return contentType;
    }


    /**
     * Searches a lowercased copy but cuts the name and filename from the original line, so their
     * case is kept. Example: Content-Disposition: form-data; name="doc"; filename="C:\tmp\a.txt"
     * gives form-data, doc and a.txt; with no filename attribute the third slot is null.
     */
    private String[] tokenData(String line) throws Exception {

	String[] values = new String[3];
	int pos = 0;
	String ExatractedData = line;
	line = line.toLowerCase();

	pos = line.indexOf("content-disposition: ");
	int semicolon = line.indexOf(";");
	if (pos == -1 || semicolon == -1) {
	    throw new Exception(
		    new StringBuffer("\ucde8\ucd9c\ud560 \ub370\uc774\ud130\uac00 \uc5c6\uc2b5\ub2c8\ub2e4. - ")
			    .append(ExatractedData).toString());
	}

	// 21 is the length of content-disposition plus its colon and space, so the disposition runs
	// from there to the first semicolon and must be exactly form-data.
	String disposition = line.substring(pos + 21, semicolon);
	if (!disposition.equals("form-data")) {
	    throw new Exception(
		    new StringBuffer("\ub370\uc774\ud130\uc758 \uc870\uac01\uc774 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. - ")
			    .append(ExatractedData).toString());
	}

	pos = line.indexOf("name=\"", semicolon);
	int semicolon2 = line.indexOf("\"", pos + 7);
	if (pos == -1 || semicolon2 == -1) {
	    throw new Exception(
		    new StringBuffer("읽어들일 파라미터가 없습니다. - ")
			    .append(ExatractedData).toString());
	}

	String parameterName = ExatractedData.substring(pos + 6, semicolon2);
	String fileName = null;

	pos = line.indexOf("filename=\"", semicolon2 + 2);
	semicolon2 = line.indexOf("\"", pos + 10);

	if (pos != -1 && semicolon2 != -1) {

	    fileName = ExatractedData.substring(pos + 10, semicolon2);
	    // Keeps only what follows the last slash or backslash, so a client-side path reduces to
	    // the bare file name.
	    int slash = Math.max(fileName.lastIndexOf('/'), fileName
		    .lastIndexOf('\\'));

	    if (slash > -1) {
		fileName = fileName.substring(slash + 1);
	    }

	    if (fileName.equals(""))
		fileName = "unknown";

	}

	values[0] = disposition;
	values[1] = parameterName;
	values[2] = fileName;

	return values;

    }

    /**
     * Takes the rest of the header after boundary= and prefixes the two dashes used on delimiter
     * lines, so boundary=abc gives --abc.
     */
    private String extractBoundary(String contentType) {
	String boundary = null;

	int index = contentType.indexOf("boundary=");
	if (index != -1) {
	    boundary = new StringBuffer("--").append(
		    contentType.substring(index + 9)).toString();
	}
	return boundary;
    }


    /**
     * Reads bytes up to LF, counting each one, and decodes all but the final byte, taken to be CR,
     * so the bytes abc, CR, LF give abc. Returns null at end of stream, including when a last line
     * has no LF. Any failure, the size limit included, is rethrown as one generic exception
     * without the original cause.
     */
    private String readDataString(ServletInputStream input) throws Exception {

	String line = null ;
	byte[] bytes = null;
	ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
	
	try {
		
	    int c = 0;	    

	    while ((c = input.read()) != 10 && c != -1) {
		out.write(c);
		countBytes(1);
	    }

	    if (c != -1) {
		bytes = out.toByteArray();

		line = new String(bytes, 0, bytes.length - 1, this.characterEncoding);
	    }

	    out.close();

	} catch (Exception e) {
	    throw new Exception("데이터를 읽는 도중 에러가 발생하였습니다.");
	}

	return line;
    }

    /**
     * Returns the live list of plain (non-file) field names gathered during parsing.
     */
    public List getInputNameForFile() {
	return this.inputNamesForFile;
    }
}
