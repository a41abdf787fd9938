/*
 * Executes a single HTTP request off the main thread with a 10 s connect and 15 s socket timeout,
 * returning the response body as a string or null on any failure. Only the first request given to
 * execute is sent. The finally block shuts the connection manager down, so the client cannot be
 * reused for another request.
 */
package com.welratro.client.util;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RestTask extends AsyncTask<HttpUriRequest, Void, String> {

    
    public static final String HTTP_RESPONSE = "httpResponse";
    private HttpClient mClient;

    public RestTask() {
         // create our http client
         HttpParams httpParameters = new BasicHttpParams();
         // Set the timeout in milliseconds until a connection is established. 
         int timeoutConnection = 10000;
         HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
         // Set the default socket timeout (SO_TIMEOUT) 
         // in milliseconds which is the timeout for waiting for data.
         int timeoutSocket = 15000;
         HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
         mClient = new DefaultHttpClient(httpParameters);

    }

    protected String doInBackground(HttpUriRequest... urls){
            try{
                    HttpUriRequest request = urls[0];
                    HttpResponse serverResponse = mClient.execute(request);
                    // instantiate our response handler
                    BasicResponseHandler handler = new BasicResponseHandler();
                    // A status of 300 or higher, such as 404, makes handleResponse throw; the
                    // catch then yields null instead of the error body.
                    return handler.handleResponse(serverResponse);
            }catch(Exception ex){
                    ex.printStackTrace();
            }finally{
                    mClient.getConnectionManager().shutdown();
            }
            return null;
    }

    /**
     * Left empty; a subclass must override it to receive the body.
     */
    protected void onPostExecute(String result){
    	    
    }
}
