package de.ixririo.gesundernaehrt.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpService {

	private String urlPath = "";
	private String identifier = "";
	private String directory = "";
	private String result = null;
	private String filename = "";
	private Context context;
	private Exception lastException;

	private HttpServiceCallback serviceCallback;
	
	public HttpService(Context c) {
		context = c;
	}
	
	/**
	 * Leaves context null; getFile and getJson set it before their task calls isOnline.
	 */
	public HttpService ()
	{
		
	}
	
	
	/**
	 * Get the specified File from the url
	 */
	private void getFile(String url, String name, String dir, Context c, String id, HttpServiceCallback callback) {

		urlPath = url;
		identifier = id;
		serviceCallback = callback;
		filename = name;
		directory = dir;
		context = c;

		// The inner AsyncTask of this class, not the queueing FileLoader of this package.
		FileLoader l = new FileLoader();
		l.execute();
	}
	
	/**
	 * Get the specified JSON-Object from the url
	 */
	private void getJson(String url, Context c, String identifier,
			HttpServiceCallback callback)
	{
		urlPath = url;
		this.identifier = identifier;
		serviceCallback = callback;
		context = c;

		JsonLoader l = new JsonLoader();
		l.execute();		
	}
	
	/**
	 * Get Json-Object
	 */
	public void getJsonFromUrl(String url, Context c, String id, HttpServiceCallback callback) {		
		getJson(url, c, id, callback);
	}

	/**
	 * Download specified file from URL
	 */
	public void downloadFile(String url, String name, String dir, Context c, String identifier, HttpServiceCallback callback)
	{
		getFile(url, name, dir, c, identifier, callback);
	}

	/**
	 * Interface to report the result of a getJson- or getFile-method call
	 */
	public interface HttpServiceCallback {
		public void serviceSucceeded(String identifier, String result, String filename);

		public void serviceFailed(String identifier, Exception exception);
	}

	/**
	 * Async-Task class for getJson
	 */
	public class JsonLoader extends AsyncTask<String, Integer, String>
	{
		public JsonLoader() {
			super();
		};

		@Override
		protected String doInBackground(String... params)
		{
			
			if (isOnline())
			{
				lastException = null;
				String jsonString = null;

				try {

					// Validate prefix of urlPath parameter
					if (!(urlPath.contains("http://") || urlPath.contains("https://")))
						urlPath = "http://" + urlPath;

					// get URL content
					URL url = new URL(urlPath);
					HttpURLConnection connection;
					if (urlPath.contains("https://"))
						connection = (HttpsURLConnection) url.openConnection();
					else
						connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// read returns -1 at end of stream; the loop copies chunks of up to 1024 bytes
					// until then.
					while ((bufferLength = input.read(buffer)) > 0) {
						out.write(buffer, 0, bufferLength);
					}
					jsonString = out.toString("UTF-8");

				} catch (Exception e) {
					e.printStackTrace();
					lastException = e;
				}

				// Check for success or failure
				if (lastException == null) {
					// On success the result is the body text and the file name is null.
					serviceCallback.serviceSucceeded(identifier, jsonString, null);
				} else {
					serviceCallback.serviceFailed(identifier, lastException);
				}
			}	
			else
			{
				// Offline, lastException is whatever an earlier request on this instance left,
				// null on a fresh one, so callbacks must accept a null exception.
				serviceCallback.serviceFailed(identifier, lastException);
			}	

			return null;
		};
	}
	
	/**
	 * Async-Task class for loadFile
	 */
	public class FileLoader extends AsyncTask<String, Integer, String>
	{
		
		public FileLoader() {
			super();
		};

		@Override
		protected String doInBackground(String... arg)
		{
			if (isOnline())
			{
				lastException = null;

				try {
					
					// Validate prefix of urlPath parameter
					if (!(urlPath.contains("http://") || urlPath.contains("https://")))
						urlPath = "http://" + urlPath;
					
					URL url = new URL(urlPath);
					HttpURLConnection connection;					
					if (urlPath.contains("https://"))
						connection = (HttpsURLConnection) url.openConnection();
					else
						connection = (HttpURLConnection) url.openConnection();				
					connection.setDoInput(true);
					connection.connect();	
					InputStream input = connection.getInputStream();

					File file = new File (directory + "/" + filename);
					// Any existing file at directory/filename is deleted and written anew.
					if (file.exists())
						file.delete();
					
					FileOutputStream fileOutput = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
			 
				    while( ( bufferLength = input.read( buffer ) ) > 0 ) {
				        fileOutput.write( buffer, 0, bufferLength);
				    }
				    fileOutput.close();

				} catch (Exception e) {
					e.printStackTrace();
					lastException = e;

				}

				// Check for success or failure
				if (lastException == null) {
					// Success passes the file name and no body text.
					serviceCallback.serviceSucceeded(identifier, null, filename);
				} else {
					serviceCallback.serviceFailed(identifier, lastException);
				}
			}
			else
			{
				serviceCallback.serviceFailed(identifier, lastException);
			}
			
			return null;
		}
	}
	
	/**
	 * Only Wi-Fi and mobile networks are checked; any other network type counts as offline.
	 */
	public boolean isOnline()
	{
		boolean wifiConn = false;
		boolean mobileConn = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null)
		{
			wifiConn = networkInfo.isConnected();
		}
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null)
		{
			mobileConn = networkInfo.isConnected();
		}
		if (wifiConn || mobileConn)			
			return true;	
		
		return false;		
	}	
}
