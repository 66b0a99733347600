/*
 * Posts JSON text to a URL on a background AsyncTask thread, with a fixed number of retries. send
 * builds the body from a JsonData through createJSON, or takes a ready string, and execute passes
 * the URL and body to doInBackground as params[0] and params[1]. Each attempt goes through
 * sendData, which writes the UTF-8 bytes as a fixed-length POST and rethrows failures so the loop
 * can wait and retry. Responses and error bodies are read and logged only when Config.logging is
 * on.
 */
package com.jalderix.elion.bgservice;

import android.os.AsyncTask;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Networking extends AsyncTask<String, Void, Void>{
    static void send(String url, JsonData json) {
        String data = createJSON(json);

        if(data != null){
            send(url, data);
        }else{
            Log.e("bgservice", "Could not generate JSON");
        }
    }
	
    public static void send(final String url, final String data){
    	new Networking().execute(url, data);
    }

	@Override
	protected Void doInBackground(String... params) {
		
		String url = params[0];
		String data = params[1];
		
		// Makes up to Config.networkRetryCount attempts and stops at the first success. A failed
		// last attempt still sleeps before the loop ends, and an interrupt during any sleep
		// abandons the remaining attempts. With a count of zero, nothing is sent.
		for(int i = 0; i < Config.networkRetryCount; i++) {
			
			if(Config.logging){
				Log.d("bgservice", "Sending: " + data + "\nTo: " + url);
			}			
			
			try{
				
				byte[] byteData = data.getBytes("UTF-8");					
				sendData(byteData, url);
				break;

			}catch(Exception e) {
				if(Config.logging){
					Log.d("bgservice",
							"Post " + (i + 1) + " failed, retry after " + Config.networkRetryDelay + " milliseconds");
				}					
				try {
					Thread.sleep(Config.networkRetryDelay);
				}catch(InterruptedException interruptError) {
					break;
				}
			}

		}
		return null;

	}
    
    private void sendData(byte[] data, String urlStr) throws IOException, Exception{
    	
    	HttpURLConnection connection = null;
    	
		try {
			URL url = new URL(urlStr);
			
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestProperty("Content-Type", "application/json");
			
			if(Config.logging) {
				connection.setRequestProperty("Connection", "close");
			}
			
			//x-client-version
			connection.setRequestProperty("X-Client-Version", Config.versionDate);
			Log.d("bgservice", "BGService Connection X-Client-Version: " + Config.versionDate);

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The body length must be fixed before getOutputStream is called; it is the byte count
			// of the UTF-8 data, not the string length.
			connection.setFixedLengthStreamingMode(data.length);
			
			OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            
			// Writing the output stream has already opened the connection, so connect is ignored
			// here.
			connection.connect();
			
			if(Config.logging) {
				readResponse(connection);
			}
		
		}catch(Exception ex){
			
			Log.e("bgservice", "Error in sendData networking: " + ex.getMessage());
			
			if(Config.logging){				
				logErrorStream(connection);
			}
			
			// Rethrowing lets doInBackground count the attempt as failed and retry; the finally
			// block disconnects in either case.
			throw ex;
			
		}finally{
			
			if ( connection != null ){
				connection.disconnect();
			}
			
		}
        
    }
    
    private void logErrorStream(HttpURLConnection connection){

    	if( connection != null ){
    		try{
	    		InputStream errorStream = connection.getErrorStream();
	        	if( errorStream != null ){
	        		readStream(errorStream);
	        	}
    		}catch(Exception ex){
    			Log.e("bgservice", "Error while reading error stream: " + ex);
    		}
    	}

    }
    
    /**
     * Logs the response body line by line, and also the error body when the status is 400 or
     * above.
     */
    private void readResponse(HttpURLConnection conn) throws IOException{
    	if(Config.logging) {
			Log.d("bgservice", "Got: ");
			readStream(conn.getInputStream());
		}
		
		if(conn.getResponseCode() >= 400) {
			if(Config.logging) {
				readStream(conn.getErrorStream());
			}
		}
    }

    private static String createJSON(JsonData json_data) {
        CharArrayWriter writer = new CharArrayWriter();
        JsonWriter json = new JsonWriter(writer);

        json.setIndent("  ");
        try {
            json_data.write(json);
            json.close();
        }catch(IOException e) {
            Log.e("bgservice", "Error while generating JSON: " + e.getMessage());
        }

        // On IOException, the text written so far is returned rather than null.
        return writer.toString();
    }
    
    static void readStream(InputStream inputStream) throws UnsupportedEncodingException, IOException {
    
    	// Each line is logged separately, and closing the reader afterwards also closes the given
    	// stream.
    	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    	
    	for(String line = br.readLine(); line != null; line = br.readLine()) {
    		Log.d("bgservice", line);
    	}
    	
    	br.close();
    }
    
    /**
     * Sets the default hostname verifier and a socket factory from a TLS context initialised with
     * null key and trust managers, so the platform defaults apply. Connections that are not HTTPS
     * are left unchanged.
     */
    public static void disableSSLSecurity(HttpURLConnection conn) throws Exception {
    	
    	Log.w("bgservice", "SSL uses platform default validation.");

        if (conn instanceof HttpsURLConnection) {
         
            HttpsURLConnection c = (HttpsURLConnection) conn;     
            
            c.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            
            
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());


            c.setSSLSocketFactory(context.getSocketFactory());
            
        }
    }
}
