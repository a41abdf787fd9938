/*
 * Runs one HTTP request on a background thread and returns the response body as a string. The
 * constructor builds a client with a 10 s connect and 15 s read timeout. doInBackground executes
 * the first request passed to execute and then shuts the client's connection manager down, so each
 * instance serves a single request.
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

public class RestPostTask extends AsyncTask<HttpUriRequest, Void, String> {

    public static final String HTTP_RESPONSE = "httpResponse";
    private String json;
    private HttpClient mClient;

    public RestPostTask(String j) {
    	 json = j;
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

    protected String doInBackground(HttpUriRequest... params){
            try{
                    HttpUriRequest request = params[0];
                    HttpResponse serverResponse = mClient.execute(request);
                    // instantiate our response handler
                    BasicResponseHandler handler = new BasicResponseHandler();
                    // BasicResponseHandler returns the body as text and throws for status codes of
                    // 300 and above, which lands in the catch and gives a null result.
                    return handler.handleResponse(serverResponse);
            }catch(Exception ex){
                    ex.printStackTrace();
            }finally{
                    mClient.getConnectionManager().shutdown();
            }
            return null;
    }

    /**
     * Empty, so the result reaches no one unless a subclass overrides this.
     */
    protected void onPostExecute(String result){
    }
}
