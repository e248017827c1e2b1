package de.ixririo.gesundernaehrt.service;

import android.content.Context;
import android.util.Log;

import de.ixririo.gesundernaehrt.common.CommonHelper;

import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Downloads a queue of URLs one at a time into targetDirectory, retries the failed ones in further
 * passes up to maxTries, and reports through the callback when it stops.
 */
public class FileLoader implements HttpService.HttpServiceCallback {

	private ArrayList<String> urls;
	private ArrayList<String> succeededUrls;
	private ArrayList<Exception> exceptions;
    private ArrayList<String> failedUrls;
    private FileLoaderCallback callback;
    private Context context;
	
	private String targetDirectory;
	private String activeUrl;
    /**
     * Counts passes including the first; with maxTries 3 there is one initial pass and at most two
     * retry passes.
     */
    private int numberOfTries;
    private int maxTries;

    private boolean loaderIsActive, loadInProgress;
	
	public FileLoader(String pDirectory, int maxTriesToDownload, Context pContext, FileLoaderCallback pCallback) {
		callback = pCallback;
		targetDirectory = pDirectory;
		urls = new ArrayList<String>();
		loaderIsActive = false;
        context = pContext;
        numberOfTries = 0;
        maxTries = maxTriesToDownload;
	}
	
	// Start loading the files from this.urls - if loader is already active, do nothing
	public boolean start()
	{
        boolean ret = false;
		if (!loaderIsActive)
		{
            ret = true;
            loaderIsActive = true;
            // Result lists are rebuilt on every pass, retry passes included.
            succeededUrls = new ArrayList<String>();
            failedUrls = new ArrayList<String>();
			exceptions = new ArrayList<Exception>();
            numberOfTries++;

            // kick off the loader
            loadNext();
        }
        return ret;
	}
	
	// Stop loading files, if loader is active
	public boolean stop ()
    {
        return this.stop(false);
    }

    public boolean stop (boolean force)
    {
        boolean ret=false;
        if (loaderIsActive && (!loadInProgress || force))
        {
            ret=true;
            stopLoader();
        }
        return ret;
    }

    // Returns true, if the loader is currently running.
	public boolean isRunning()
	{
		return loaderIsActive;
	}
	
	// Add a url to the list of files, the loader shall load
	public void addUrl(String url)
	{
		if (urls == null)
			urls = new ArrayList<String>();
		urls.add(url);
	}
	
	// Remove a url from the list of files, the loader shall load
	public void removeUrl(String url)
	{	
		if (urls != null)
		{
			if (urls.contains(url))
			{
				urls.remove(url);
			}
		}
	}
	
	// Returns true, if the loader is set to load the specified url and has not finished yet.
	public boolean containsUrl(String url)
	{
		if (urls != null)
		{
			if (urls.contains(url))
			{
				return true;
			}
		}
		return false;
	}
	
	// Set the list of files to be loaded
	public void setUrls(ArrayList<String> newUrls)
	{
		urls = newUrls;
	}
	
	// Get list of files still waiting to be loaded
	public ArrayList<String> getUrls()
	{
		return urls;
	}
	
	// Load next file (call until all files in this.urls are loaded)
	private void loadNext()
	{
        if (!loadInProgress)
        {
            // do we have files waiting?
            if (urls.size() > 0)
            {
                // URLs are taken from the front and removed, so getUrls lists only those not yet
                // started.
                activeUrl = urls.get(0);
                urls.remove(0);
                loadInProgress = true;
                HttpService s = new HttpService();
                // The file name is the last path segment, so two URLs ending in the same name
                // write to the same file.
                s.downloadFile(activeUrl, getFilenameFromURL(activeUrl), targetDirectory, context, "file", this);
            }

            // no files waiting - stop loader and do callback
            // are there failed urls and number of tries left?
            else if (numberOfTries < maxTries && failedUrls.size() > 0) {
                // Copies the failed list because start() replaces failedUrls with a new empty
                // list. start() refuses while the loader is active, so the flag is cleared first.
                setUrls(new ArrayList<String>(failedUrls));
                loaderIsActive = false;
                this.start();
            } else {
                stopLoader();
            }
        }    


	}
	
	// Reports the results of the loader to the callback.
	private void doCallback()
	{
		callback.loadingFilesEnded(succeededUrls, failedUrls, exceptions);
	}
	
	// Stop loader and invoke callback.
	private void stopLoader() {
		if (!loadInProgress) {
			loaderIsActive = false;
			// The next run starts again with all its tries.
			numberOfTries = 0;
			doCallback();
		}
	}
	
	// Extracts the file name from the url
	private static String getFilenameFromURL (String url)
	{
		String[] urlParts = url.split("/");
		return urlParts[urlParts.length-1].trim();
	}	
	
	/**
	 * ServiceCallbacks
	 */
	
	@Override
	public void serviceFailed(String identifier, Exception exception) {

        // HttpService calls this from its background task, so the next download is started from
        // that worker thread.
        loadInProgress = false;
		// activeUrl is the URL in flight, since only one download runs at a time.
		failedUrls.add(activeUrl);
		exceptions.add(exception);
		loadNext();		
	}

	@Override
	public void serviceSucceeded(String identifier, String jsonString, String filename) {
		Log.d("FileLoader", "File " + filename + " successfully loaded!");
		loadInProgress = false;
		succeededUrls.add(activeUrl);

        // create MD5 hash and store it to file
        String md5String = CommonHelper.fileToMD5(targetDirectory + "/" + filename);
        if (md5String != null)
        {
            try {
                FileWriter fw = new FileWriter(targetDirectory + "/" + filename + ".md5");
                fw.write(md5String);
                fw.close();
                Log.d("FileLoader", "MD5 Hash for File " + filename + " successfully stored!");
            }
            catch (Exception e) {}
        }

        loadNext();	

	}	


    /**
     * Interface to report the result of a loader run
     */
    public interface FileLoaderCallback {
        void loadingFilesEnded(ArrayList<String> succeeded, ArrayList<String> failed, ArrayList<Exception> exceptions);
    }



}
