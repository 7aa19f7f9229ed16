/*
 * Runs one blocking HTTP request per call and wraps the outcome in a ChttpResource. Each method
 * builds a fresh client with 10-second connect and socket timeouts, copies the container's headers
 * onto the request, executes it, and shuts down the client's connection manager before returning.
 * DELETE, GET and PUT use a plain DefaultHttpClient with the container's user and password set for
 * any host, port and realm; POST uses ChttpsClient and sets no credentials. Exceptions caught
 * inside the try blocks are logged and returned as text inside the ChttpResource instead of being
 * thrown.
 */
package com.ixsarix.uniphone.jni;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.wizard.provisioning.ChttpsClient;
import com.ixsarix.uniphone.wrappers.ChttpRequestContainer;
import com.ixsarix.uniphone.wrappers.ChttpResource;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ChttpRequest {
	
	private static final String LOG_TAG = "ChttpRequest";
	
	/**
	 * Values are in milliseconds. The connect timeout bounds establishing the connection, and the
	 * socket timeout bounds each wait for data.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 10000;
	
	static public ChttpResource httpDelete(ChttpRequestContainer aHttpRequestContainer) {

    HttpResponse httpResponse = null;
    ChttpResource httpResource = null;
    // The flag, not a null check on httpResource, decides which ChttpResource constructor runs.
    boolean exception = false;

    /* Setup the connection parameters */

    DefaultHttpClient httpClient = new DefaultHttpClient();
    Credentials cred = new UsernamePasswordCredentials(
      aHttpRequestContainer.getUser(),
      aHttpRequestContainer.getPassword()
    );
    // With every AuthScope field set to ANY, these credentials answer an authentication challenge
    // from whatever host, port or realm sends it.
    httpClient.getCredentialsProvider().setCredentials(
      new AuthScope(
        AuthScope.ANY_HOST,
        AuthScope.ANY_PORT,
        AuthScope.ANY_REALM
      ),
      cred
    );
    // The params object is changed in place, and setParams then stores that same object back.
    HttpParams httpParameters = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);
    httpClient.setParams(httpParameters);

    HttpDelete httpDelete = new HttpDelete(aHttpRequestContainer.getUri());
    
    // The array is sized to the header list, so toArray fills it directly. Because it is typed
    // BasicHeader[], every header in the list must be a BasicHeader. This step is outside the try,
    // so an exception here reaches the caller.
    Header[] headers = new BasicHeader[aHttpRequestContainer.getHeaders().size()];
    httpDelete.setHeaders(aHttpRequestContainer.getHeaders().toArray(headers));
    
    try {
        httpResponse = httpClient.execute(httpDelete);
    } catch (Exception e) {
    	// Any exception during execute, including timeouts and I/O errors, yields a ChttpResource
    	// built only from the exception text.
    	exception = true;
    	httpResource = new ChttpResource(e.toString());
        UniPhoneLog.e(LOG_TAG, e.toString());
    }
    
    if (!exception) {
    	httpResource = new ChttpResource(httpResponse);
    }
    // Runs on both paths and releases the connections this client opened. The response is wrapped
    // before this point because its content stream comes from those connections.
    httpClient.getConnectionManager().shutdown();
    
    return httpResource;
  }
	
	/**
	 * Same flow as httpDelete but with a GET request; header copying is likewise outside the try.
	 */
	static public ChttpResource httpGet(ChttpRequestContainer aHttpRequestContainer) {

    HttpResponse httpResponse = null;
    ChttpResource httpResource = null;
    boolean exception = false;

    /* Setup the connection parameters */

    DefaultHttpClient httpClient = new DefaultHttpClient();
    Credentials cred = new UsernamePasswordCredentials(
      aHttpRequestContainer.getUser(),
      aHttpRequestContainer.getPassword()
    );
    httpClient.getCredentialsProvider().setCredentials(
      new AuthScope(
        AuthScope.ANY_HOST,
        AuthScope.ANY_PORT,
        AuthScope.ANY_REALM
      ),
      cred
    );
    HttpParams httpParameters = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);
    httpClient.setParams(httpParameters);

    HttpGet httpGet = new HttpGet(aHttpRequestContainer.getUri());
    
    Header[] headers = new BasicHeader[aHttpRequestContainer.getHeaders().size()];
    httpGet.setHeaders(aHttpRequestContainer.getHeaders().toArray(headers));
    
    try {
        httpResponse = httpClient.execute(httpGet);
    } catch (Exception e) {
    	exception = true;
    	httpResource = new ChttpResource(e.toString());
        UniPhoneLog.e(LOG_TAG, e.toString());
    }
    
    if (!exception) {
    	httpResource = new ChttpResource(httpResponse);
    }
    httpClient.getConnectionManager().shutdown();
    
    return httpResource;
  }
	
	/**
	 * Unlike httpDelete and httpGet, building the body and copying the headers sit inside the try,
	 * so a failure there also comes back as a ChttpResource.
	 */
	static public ChttpResource httpPut(ChttpRequestContainer aHttpRequestContainer) {

    HttpResponse httpResponse = null;
    ChttpResource httpResource = null;
    boolean exception = false;

    /* Setup the connection parameters */

    DefaultHttpClient httpClient = new DefaultHttpClient();
    Credentials cred = new UsernamePasswordCredentials(
      aHttpRequestContainer.getUser(),
      aHttpRequestContainer.getPassword()
    );
    httpClient.getCredentialsProvider().setCredentials(
      new AuthScope(
        AuthScope.ANY_HOST,
        AuthScope.ANY_PORT,
        AuthScope.ANY_REALM
      ),
      cred
    );
    HttpParams httpParameters = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);
    httpClient.setParams(httpParameters);

    try {
    	
    	// The container's data string becomes the request body.
    	StringEntity httpEntity = new StringEntity(aHttpRequestContainer.getData());

    	HttpPut httpPut = new HttpPut(aHttpRequestContainer.getUri());
        
        Header[] headers = new BasicHeader[aHttpRequestContainer.getHeaders().size()];
        httpPut.setHeaders(aHttpRequestContainer.getHeaders().toArray(headers));
        
        httpPut.setEntity(httpEntity);
        
        httpResponse = httpClient.execute(httpPut);
    } catch (Exception e) {
    	exception = true;
    	httpResource = new ChttpResource(e.toString());
        UniPhoneLog.e(LOG_TAG, e.toString());
    }
    
    if (!exception) {
    	httpResource = new ChttpResource(httpResponse);
    }
    httpClient.getConnectionManager().shutdown();
    
    return httpResource;
  }

  static public ChttpResource httpPost(ChttpRequestContainer aHttpRequestContainer) {

    HttpResponse httpResponse = null;
    ChttpResource httpResource = null;
    boolean exception = false;
    UniPhoneLog.d(LOG_TAG, "Operator:AndroidHttpRequestPost");
    /* Setup the connection parameters */

    DefaultHttpClient httpClient = new ChttpsClient();

    try {

        StringEntity httpEntity = new StringEntity(aHttpRequestContainer.getData());
        HttpPost httpPost = new HttpPost(aHttpRequestContainer.getUri());

        Header[] headers = new BasicHeader[aHttpRequestContainer.getHeaders().size()];
        httpPost.setHeaders(aHttpRequestContainer.getHeaders().toArray(headers));
        httpPost.setEntity(httpEntity);
        // The timeouts are set only after the body and headers are built; if building the body
        // throws, the request never runs and the client is shut down unused.
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);
        httpClient.setParams(httpParameters);

        httpResponse = httpClient.execute(httpPost);
    } catch (Exception e) {
        exception = true;
        httpResource = new ChttpResource(e.toString());
        UniPhoneLog.e(LOG_TAG, e.toString());
    }

    if (!exception) {
        httpResource = new ChttpResource(httpResponse);
    }
    httpClient.getConnectionManager().shutdown();

    return httpResource;
  }
}
