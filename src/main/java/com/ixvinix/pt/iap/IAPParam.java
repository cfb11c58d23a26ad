/*
 * Helpers for the purchase flow, each returning an array that lines up with the names the caller
 * asked for. getAndroidPara reads named values from a URL query string. connectAA makes an HTTP
 * GET request and pulls the named fields out of a JSON reply wrapped inside objects.
 */
package com.ixvinix.pt.iap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPParam {
	/**
	 * Replaced on every call, so each returned array belongs to that call alone.
	 */
	private String[] saveData;
	
	/**
	 * Example: "x?a=1&b=2" with ap {"b","c"} gives {"2", null}, and names that are not found stay
	 * null. Without a "?", the whole string is parsed. A repeated key keeps its last value, and
	 * values are not URL-decoded.
	 */
	public String[] getAndroidPara(String source, String[] ap) {
		
		Hashtable<String,String> hash=new Hashtable<String,String>();
		
		saveData = new String[ap.length];

		String temp = source.substring(source.indexOf("?") + 1,source.length());

		String tmp = "";
		String tmp2 = "";

		// Each pass cuts one name=value pair off the front. A last pair with no "&" leaves its
		// value in temp, which ends the loop unless that value itself holds "=".
		while (temp.indexOf("=") != -1) {
			tmp = temp.substring(0, temp.indexOf("="));
			temp = temp.substring(temp.indexOf("=") + 1, temp.length());

			if (temp.indexOf("&") != -1) {
				tmp2 = temp.substring(0, temp.indexOf("&"));
				temp = temp.substring(temp.indexOf("&") + 1, temp.length());
			} else {

				tmp2 = temp;
			}
			hash.put(tmp,tmp2);			
		}
		for(int i=0;i<saveData.length;i++){
			if(hash.containsKey(ap[i])){
				saveData[i]=""+(hash.get(ap[i]));			
			}
		}

		return saveData;
	}
	

	
	/**
	 * Returns the values named in jasonArray from the response. A failure instead puts a local
	 * code in array[0], and "-1" in the rest: "22" for client HTTP errors, "9" for server errors,
	 * "1" for other statuses, and "2" to "5" for thrown exceptions.
	 */
	public String[] connectAA(String[] jasonArray,String url){
		
		String [] array=new String[jasonArray.length];
		// Pre-filled so that any field that cannot be read, and any failure, reads as "-1".
		java.util.Arrays.fill(array, "-1");
		try { 
		    
			HttpParams httpparams = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(httpparams, 10000);  
			HttpConnectionParams.setSoTimeout(httpparams, 10000);  
			HttpClient httpclient = new DefaultHttpClient(httpparams);  
			HttpGet httpget = new HttpGet(url);
		
			HttpResponse response = httpclient.execute(httpget);

			String returnHTTP= response.getStatusLine().toString();
			// The whole status line, such as "HTTP/1.1 200 OK", is searched for the code as a
			// substring.
			if(returnHTTP.indexOf("200")!=-1){
				// 獲取Server所返回的HTTP Entity（資料內容） 
				HttpEntity entity = response.getEntity();
				if (entity!= null) {
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					// Unwraps two levels: each pass parses an object and keeps the value of its
					// first listed name. For example, {"r":{"d":"[...]"}} leaves the array text
					// "[...]".
					for(int i=0;i<2;i++){
						JSONObject json;
						json = new JSONObject(result);
						JSONArray nameArray = json.names();
						JSONArray valArray = json.toJSONArray(nameArray);
						result= valArray.getString(0);
					}
				
					JSONArray ja = new JSONArray(result);
					
						// Each element overwrites the same slots, so the last object in the array
						// decides the values, and a missing field sets "-1".
						for (int i=0;i<ja.length();i++){

						JSONObject obj = ja.getJSONObject(i);
						for(int j=0;j<jasonArray.length;j++){
							try{
								array[j] = obj.getString(jasonArray[j]);
							}catch(Exception e){
								array[j] = "-1";
							}
						}
					}
					instream.close();
				
					
				}
			}else if((returnHTTP.indexOf("400")!=-1)||
						(returnHTTP.indexOf("403")!=-1)||
						(returnHTTP.indexOf("404")!=-1)||
						(returnHTTP.indexOf("405")!=-1)||
						(returnHTTP.indexOf("406")!=-1)||
						(returnHTTP.indexOf("408")!=-1)||
						(returnHTTP.indexOf("409")!=-1)||
						(returnHTTP.indexOf("410")!=-1)
					){
				   array[0]="22";
				   
			}else if((returnHTTP.indexOf("500")!=-1)||
						(returnHTTP.indexOf("501")!=-1)||
						(returnHTTP.indexOf("505")!=-1)
					){
				array[0] = "9";
			}else{
				array[0] = "1";
				   
			}
		 }catch(ClientProtocolException e){
			array[0] = "2";
		}catch(IOException e){
			array[0] = "3";
		}catch(JSONException e){
			array[0] = "4";
		}catch(Exception e){
			array[0] = "5";
		}
		
		return array;
	}
	/**
	 * Adds a "\n" after every line and closes the stream in finally, even on success.
	 */
	private String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
		try{
	    String line = null;
	    while((line = reader.readLine())!= null){
	    	sb.append(line + "\n");
	    }
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
		  try{
		    is.close();
		  }catch(IOException e){
			  e.printStackTrace();
		  }
		}
		// on a read error, whatever was read so far is returned
		return sb.toString();
	}
	

}
