package de.ixririo.gesundernaehrt.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.common.IConstants;
import de.ixririo.gesundernaehrt.datamanager.DataManager;
import de.ixririo.gesundernaehrt.service.responses.FileListObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * This class orchestrates the whole synchronisation process:
 * <p/>
 * 1. get new data from the central web service
 * 2. Read the data, check which files have to be updated
 * 3. Update all files
 * 4. Delete undesired files
 * */
public class SynchronisationManager implements HttpService.HttpServiceCallback, FileLoader.FileLoaderCallback {

    /**
     * Loosely coupled callback used by this class to communicate back events to the calling class.
     */
    public interface SynchronisationManagerCallback {
        /**
         * Called as soon as the synchronisation succeeded, i.e. all updated or new files successfully have been
         * downloaded.
         */
        void synchronisationSucceeded();

        /**
         * Called if and as soon as some of the needed files failed to download.
         */
        void synchronisationFailed();
    }

    SynchronisationManagerCallback callback;


    /**
     * The downloaded file list (i.e. a list of all files that are available on the server's data folder, together with
     * a list of all files that have changed).
     */
    FileListObject filelist;

    /**
     * Constructor.
     *
     * @param callback a callback object that gets informed about the service's success/failure state
     */
    public SynchronisationManager(SynchronisationManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Kick off the synchronisation process.
     */
    public void start() {
        // The md5 check in serviceSucceeded reads filelist.hashes from the answer to this request.
        String url = "https://content.example/json.php?client=android&apikey=YOUR_API_KEY&sendHash=true";
        if(MainApplication.SHOW_UNPUBLISHED) {
            url += "&overridePublishState=true";
        }
        // If possible, use the "last_sync" parameter to get just updated diffs.
        String lastTime = DataManager.getInstance().getLastSyncTimestamp();
        if(lastTime!=null) {
            // Spaces become "+", which a query string decodes back to spaces; other characters are
            // sent as they are.
            url+= "&last_sync="+lastTime.replaceAll(" ","+");
        }
        // "fileList" comes back as the identifier in the callbacks, where it is not checked.
        new HttpService().getJsonFromUrl(url, MainApplication.getAppContext(), "fileList", this);
    }

    /**
     * Callback for HttpService.HttpServiceCallback; called if an error occured during the first step (download of
     * the index file).
     *
     * @param identifier the provided identifier
     * @param exception the exception that happened
     */
    @Override
    public void serviceFailed(String identifier, java.lang.Exception exception) {
        // Write the exception message to LogCat
        if (exception != null) {
            // String.valueOf turns a null message into "null", so the log call never gets a null
            // message.
            Log.e("SKG_Kind_Essen", String.valueOf(exception.getLocalizedMessage()));
        }
        // Also reached from serviceSucceeded, with a null identifier, when the file list cannot be
        // parsed.
        callback.synchronisationFailed();
    }

    /**
     * Callback for HttpService.
     * <p/>
     * Called when the file list has been downloaded from the server.
     *
     * @param identifier the provided identifier
     * @param response   the text that has been downloaded
     */
    @Override
    public void serviceSucceeded(String identifier, String response, String downloadedFilename) {
        // The fileList has been loaded. Analyze it.
        try {
            // A null result or a missing changedFiles list throws inside this try and ends in
            // serviceFailed.
            filelist = (FileListObject) JsonWrapper.objectFromJSON(new TypeToken<FileListObject>() {
            }.getType(), response);
            String tempFolder = FileHelper.getTempDirectory(MainApplication.getAppContext());
            // Init FileLoader
            Context context = MainApplication.getAppContext();
            FileLoader fileLoader = new FileLoader(FileHelper.getTempDirectory(context), IConstants.MAX_TRIES_TO_DOWNLOAD, context, this );
            for (String filename : filelist.changedFiles) {
                boolean noNeedToSync = false; // Assume that we might have to sync.
                try {
                    // Check if there's an old file
                    String tmpFilename = filename.replaceAll("/data/", "");
                    // After a successful run the temp folder is emptied, so a match here can only
                    // come from files left behind by an earlier failed run.
                    if (new File(tempFolder + "/" + tmpFilename).exists()) {
                        // Read md5 hash, if possible.
                        String md5Path = tempFolder + "/" + tmpFilename + ".md5";
                        if (new File(md5Path).exists()) {
                            BufferedReader fr = new BufferedReader(new FileReader(md5Path));
                            String md5HashFromFile = fr.readLine();
                            fr.close();
                            String md5HashFromServer = filelist.hashes.get(tmpFilename);
                            // Hashes compare case-insensitively; if either one is missing, the
                            // file is downloaded again.
                            if (md5HashFromFile != null && md5HashFromServer != null && md5HashFromFile.toLowerCase().equals(md5HashFromServer.toLowerCase())) {
                                noNeedToSync = true;
                            }
                        }
                    }

                } catch (Exception ignored) {
                }
                // Any error while checking leaves noNeedToSync false, so the file is fetched
                // rather than skipped.
                if (!noNeedToSync) {
                    // filename still starts with "/", so it appends directly to the host.
                    String url = "https://content.example" + filename;
                    fileLoader.addUrl(url);
                } else {
                    Log.d("SynchronisationManager", "Skipping file " + filename + " as the MD5 hash is right.");
                }
            }
            fileLoader.start();

        } catch (Exception e) {
            // Logs the whole server response.
            Log.e("SynchronisationManage", "Error parsing server response " + response+ "!", e);
            serviceFailed(null, e);
        }
    }

    /**
     * Callback, implemented by FileLoaderCallback.
     * <p/>
     * Called by FileLoader when all files have been loaded. If loading files was successful, replace the "old" files
     * with the downloaded files.
     *
     * @param succeeded the list of URLs for all files that have been loaded successfully
     * @param failed    the list of URLs for all files that haven't been loaded
     * @param exceptions the exceptions that occurred while loading
     */
    @Override
    public void loadingFilesEnded(ArrayList<String> succeeded, ArrayList<String> failed, ArrayList<Exception> exceptions) {
        String dataFolder = FileHelper.getDataDirectory(MainApplication.getAppContext());
        String tempFolder = FileHelper.getTempDirectory(MainApplication.getAppContext());
        // A single failure moves nothing. Downloads stay in the temp folder, and the next run can
        // skip those whose .md5 still matches.
        if (failed.size() > 0) {
            callback.synchronisationFailed();
        } else {
            // Delete files from the data folder that aren't in the filelist
            for (String filename : FileHelper.getFilenamesFromFolder(dataFolder)) {
                // The temp folder is an entry of the data folder; deleting it would lose the
                // downloads before they are copied.
                if ("temp".equals(filename)) {
                    continue; // That's the temp folder. Don't delete that!
                }
                // allFiles lists server paths, hence the "/data/" prefix on the local names.
                if (!filelist.allFiles.contains("/data/" + filename)) {
                    FileHelper.deleteFileWithName(dataFolder + "/" + filename, MainApplication.getAppContext());
                }
            }
            // Now copy files from temp folder to main folder and then delete these from the temp folder.
            // Exception: For files ending on MD5, just delete them from the temp folder.
            for (String filename : FileHelper.getFilenamesFromFolder(tempFolder)) {
                // .md5 sidecars are only consulted in the temp folder and are never copied. Every
                // entry is deleted, which leaves temp empty.
                if (!(filename.endsWith(".md5"))) {
                    FileHelper.copy(tempFolder + "/" + filename, dataFolder + "/" + filename);
                }
                FileHelper.deleteFileWithName(tempFolder + "/" + filename, MainApplication.getAppContext());
            }
            callback.synchronisationSucceeded();
        }

    }

}
