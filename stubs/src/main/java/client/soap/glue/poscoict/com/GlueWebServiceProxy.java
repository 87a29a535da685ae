// Stand-in for the client proxy of a remote glue web service: posts the service name, the JSON
// parameters and the method name to the endpoint URL over HTTP and returns the response body.
package client.soap.glue.poscoict.com;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class GlueWebServiceProxy {

    private final String endpoint;

    public GlueWebServiceProxy(String endpoint) {
        this.endpoint = endpoint;
    }

    /** POSTs form fields ServiceName, params (JSON) and method; a non-200 answer is a RemoteException. */
    public String callGlueService(String serviceName, String jsonParams, String method) throws RemoteException {
        PostMethod post = new PostMethod(endpoint);
        try {
            post.getParams().setContentCharset("UTF-8");
            post.setRequestBody(new NameValuePair[] {
                new NameValuePair("ServiceName", serviceName),
                new NameValuePair("params", jsonParams),
                new NameValuePair("method", method)});
            int status = new HttpClient().executeMethod(post);
            String body = post.getResponseBodyAsString();
            if (status != 200) {
                throw new RemoteException("glue web service " + endpoint + " answered " + status + ": " + body);
            }
            return body;
        } catch (IOException e) {
            throw new RemoteException("glue web service " + endpoint + " failed: " + e.getMessage(), e);
        } finally {
            post.releaseConnection();
        }
    }
}
