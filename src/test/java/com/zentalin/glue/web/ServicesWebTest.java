/*
 * Sends HTTP requests to the server that GlueWebServer starts, then checks the pages, files,
 * headers and table rows the configured services leave behind. GET goes through GlueWebServer.get
 * and POST through post. Both answer with the status code, a line break and the body, so tests
 * check the status with startsWith and the page with contains. Multipart uploads are built by
 * hand, and the database test recreates its table first through GlueTestDatabase.
 */
package com.zentalin.glue.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentalin.glue.test.GlueTestDatabase;
import com.zentalin.glue.test.GlueWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;

/** The web entries of web.xml and struts-config.xml: Struts actions, multipart upload, ADF, edge server. */
public class ServicesWebTest {

    /**
     * Posts body to the base address from GlueWebServer.start plus path, with the given content
     * type. Statuses from 400 up are read from the error stream, which can be null and then gives
     * an empty body. The answer is decoded as UTF-8 after being read one byte at a time.
     */
    static String post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(GlueWebServer.start() + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        OutputStream out = con.getOutputStream();
        out.write(body);
        out.close();
        int status = con.getResponseCode();
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int n; in != null && (n = in.read()) >= 0; ) answer.write(n);
        return status + "\n" + answer.toString("UTF-8");
    }

    @Test
    public void forwardNameMissingFromTheActionGoesToFailureWithTheContextInTheRequest() throws Exception {
        // The action of this service names a forward that is not configured, and the failure page
        // shows the resulting error text.
        String answer = GlueWebServer.get("/service.do?ServiceName=sw-badforward-service");
        assertTrue(answer, answer.contains("Service failed"));
        assertTrue(answer, answer.contains("Forward Name : [nowhere] is not exist"));
    }

    @Test
    public void dollarForwardTakesItsPathFromTheRequest() throws Exception {
        // serviceToPage takes its target view from the nextPage parameter, here the failure view
        // itself.
        String answer = GlueWebServer.get("/serviceToPage.do?ServiceName=forward-service&nextPage="
                + URLEncoder.encode("/WEB-INF/jsp/failure.jsp", "UTF-8"));
        assertTrue(answer, answer.contains("Service failed"));
        assertTrue(answer, answer.contains("Error: </p>"));
        // a file of WEB-INF that is not a view is not forwarded to
        answer = GlueWebServer.get("/serviceToPage.do?ServiceName=forward-service&nextPage=/WEB-INF/jsp/../web.xml");
        assertTrue(answer, answer.contains("Service failed"));
    }

    @Test
    public void multipartUploadIsSavedAndSavedAgainUnderANewName() throws Exception {
        // Both expected files are deleted first, so the first save must create note.txt and the
        // second note1.txt.
        File dir = new File("target/sw-upload");
        new File(dir, "note.txt").delete();
        new File(dir, "note1.txt").delete();
        String b = "----swBoundary42";
        // The filename carries a Windows path; only its last part, note.txt, names the saved file.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"ServiceName\"\r\n\r\nsw-upload-service\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"C:\\docs\\note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline one\r\nline two\r\n--" + b + "--\r\n";
        String answer = post("/service.do", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
        assertTrue(answer, answer.contains("Service succeeded"));
        // The same part is saved twice. The second save finds note.txt taken and puts 1 before the
        // extension. The CRLF before the closing boundary is not part of the content.
        assertEquals("line one\r\nline two", new String(Files.readAllBytes(new File(dir, "note.txt").toPath()), "UTF-8"));
        assertEquals("line one\r\nline two", new String(Files.readAllBytes(new File(dir, "note1.txt").toPath()), "UTF-8"));

        // a name without extension whose first numbered variant exists gets the next number
        new File(dir, "notes2").delete();
        // With notes1 present, the second save must skip past it to notes2.
        Files.write(new File(dir, "notes1").toPath(), new byte[0]);
        // Only the filename changes; the rest of the body and the boundary are reused.
        answer = post("/service.do", "multipart/form-data; boundary=" + b, body.replace("note.txt", "notes").getBytes("UTF-8"));
        assertTrue(answer, answer.contains("Service succeeded"));
        assertEquals("line one\r\nline two", new String(Files.readAllBytes(new File(dir, "notes2").toPath()), "UTF-8"));
    }

    @Test
    public void uploadedFileIsDownloadedByTheDownloadService() throws Exception {
        byte[] data = new byte[300];
        // The byte cast wraps i * 7, so the data spans the whole byte range, including CR and LF.
        // For example, i = 38 gives 266, which is stored as 10.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // Deleting the target first means the download can only succeed with this upload's file.
        new File("target/files/blob.bin").delete();
        String b = "----swBoundary43";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"ServiceName\"\r\n\r\nsw-filesave-service\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"blob.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        // The CRLF before the closing boundary belongs to the multipart framing, not to the file.
        body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        String answer = post("/service.do", "multipart/form-data; boundary=" + b, body.toByteArray());
        assertTrue(answer, answer.contains("Service succeeded"));
        HttpURLConnection con = (HttpURLConnection) new URL(GlueWebServer.start()
                + "/service.do?ServiceName=file-download-service&fileName=blob.bin").openConnection();
        assertEquals(200, con.getResponseCode());
        // The file is sent as an attachment named in quotes, and its bytes must match the upload
        // exactly.
        assertEquals("attachment; filename=\"blob.bin\"", con.getHeaderField("Content-Disposition"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = con.getInputStream();
        for (int n; (n = in.read()) >= 0; ) got.write(n);
        assertArrayEquals(data, got.toByteArray());
        // A file that does not exist gives status 404.
        assertTrue(GlueWebServer.get("/service.do?ServiceName=file-download-service&fileName=none.bin").startsWith("404\n"));
    }

    @Test
    public void requestTextFillsIntegerColumnsAndAFailedInsertGoesOnToItsFailureStep() throws Exception {
        // The table is dropped and recreated so the two expected rows are the only ones.
        GlueTestDatabase.execute("DROP TABLE IF EXISTS SW_T_NUM; CREATE TABLE SW_T_NUM (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), QTY INTEGER)");
        String answer = GlueWebServer.get("/service.do?ServiceName=sw-num-service&ID=21&NAME=first&QTY=7&LOGID=22");
        assertTrue(answer, answer.contains("Service succeeded"));
        // ID, NAME and QTY arrive as request text and are stored in integer columns. The row with
        // ID 22, failed and 0 is written by the failure step the service runs after an insert
        // fails.
        assertEquals("21,first,7;22,failed,0", GlueTestDatabase.rows("SELECT ID, NAME, QTY FROM SW_T_NUM ORDER BY ID"));
    }

    @Test
    public void encodingFilterDecodesPostedParameters() throws Exception {
        String name = "\uC11C\uBE44\uC2A4";
        // The name is percent-encoded UTF-8 inside an ASCII body with no charset declared, so it
        // only comes out right if the encoding filter set the request encoding before the
        // parameters were read.
        String answer = post("/service.do", "application/x-www-form-urlencoded",
                ("ServiceName=" + URLEncoder.encode(name, "UTF-8")).getBytes("US-ASCII"));
        assertTrue(answer, answer.contains("Service: &#49436;&#48708;&#49828;</p>"));
    }

    @Test
    public void adfDataActionRunsTheService() throws Exception {
        // adf.do runs the same services as service.do, and a bad forward gives the same error.
        assertTrue(GlueWebServer.get("/adf.do?ServiceName=forward-service").contains("Service succeeded"));
        String answer = GlueWebServer.get("/adf.do?ServiceName=sw-badforward-service");
        assertTrue(answer, answer.contains("Forward Name : [nowhere] is not exist"));
    }

    @Test
    public void edgeServerAdapterRunsTheTransactionCodeService() throws Exception {
        // ITRS carries name=value lines, and TRANSACTION_CODE selects the service to run.
        String ok = GlueWebServer.get("/edge?ITRS=" + URLEncoder.encode("TRANSACTION_CODE=EDGE0001\nA=1", "UTF-8"));
        assertEquals("200\nGlue framework service succeeded.", ok.trim());
        // A stopped run and an unknown transaction code both answer with status 406.
        String stopped = GlueWebServer.get("/edge?ITRS=" + URLEncoder.encode("TRANSACTION_CODE=EDGE0001\nSTOP=1", "UTF-8"));
        assertTrue(stopped, stopped.startsWith("406\n") && stopped.contains("[stopped]"));
        assertTrue(GlueWebServer.get("/edge?ITRS=TRANSACTION_CODE%3DNONE0001").startsWith("406\n"));
    }
}
