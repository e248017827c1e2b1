/*
 * Static file utilities for an Android app: locating storage folders, reading and writing text
 * files, copying streams and files, deleting files and folder trees, unpacking a bundled zip asset
 * and packing files into a zip. The data and temp directory helpers build on
 * getExternalStoragePath, which caches the first resolved path in a static field, so a different
 * Context passed later changes nothing. The photo and memo export methods keep diary items inside
 * a whole-day date range and pass the files that exist to zipFiles, which answers with one of the
 * ZIP_STATUS codes. Several helpers catch failures and report them as false, null or a status code
 * instead of throwing.
 */
package de.ixririo.gesundernaehrt.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.ixririo.gesundernaehrt.model.diary.PhotoItem;
import de.ixririo.gesundernaehrt.model.diary.VoiceMemoItem;
import de.ixririo.gesundernaehrt.service.DiaryItemProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileHelper {

	/**
	 * Filled by the first getExternalStoragePath call and then shared by every caller for the life
	 * of the process.
	 */
	private static String externalStoragePath = null;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Status codes of zipFiles: OK after a complete archive, EMPTY when the file list is empty and
	 * nothing is written, ERROR when any exception occurs while writing.
	 */
	public static final int ZIP_STATUS_OK = 0;
	public static final int ZIP_STATUS_EMPTY = 1;
	public static final int ZIP_STATUS_ERROR = 9;
	
	public static String getImageFolderPath()
	{
		String result = null;
        // Returns null at once when external storage is not mounted, so callers must handle null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        	return null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IConstants.IMG_FOLDER_NAME);
        String filestorage = mediaStorageDir.getAbsolutePath();
        
    	if (!mediaStorageDir.exists()){
            // When mkdirs fails, result stays null and the failure is only logged at debug level.
            if (!mediaStorageDir.mkdirs()){
                Log.d(IConstants.IMG_FOLDER_NAME, "failed to create directory");
            }
            else
            	result = filestorage;
        }
    	else
    		result = filestorage;
    	
        return result;
	}
	
	public static String getAudioFolderPath(Context context)
	{
		File audioFolder = new File(context.getFilesDir(), "audio");
		try
		{
			// The boolean from mkdirs is ignored, so the path is returned even if the folder could
			// not be created.
			audioFolder.mkdirs();
		}
		catch (Exception e)
		{
		}
		
		String filestorage = audioFolder.getAbsolutePath();
		
        return filestorage;
	}

	/** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(String imageName){
    	
    	File mediaFile = null;
    	
    	try {
    		
    		// getImageFolderPath may return null, and new File(null) throws NullPointerException;
    		// the catch below then yields a Uri for an empty path.
    		File mediaStorageDir = new File(getImageFolderPath());
    		
	        // Create a media file name
    		mediaFile = new File(mediaStorageDir + File.separator + imageName + ".jpg");
    	    	
    	} catch (NullPointerException e  ) { mediaFile = new File(""); }

        return Uri.fromFile(mediaFile);
        
    }
    

    
    /**
     * Speichert einen String in einer Datei.
     */
    public static boolean saveDataToFile(String filename, String data, Context c){
    	boolean result = false;
    	try {
			File file = getFileForFilename(filename, c);
			// The false flag truncates an existing file rather than appending; the text is written
			// in the platform default charset.
			BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
			out.write(data);
			out.close();
			// True is set only after close succeeds, so any failure on the way returns false.
			result = true;
		} catch (Exception e) { e.printStackTrace(); }
    	return result;
    }
    

	
    /**
     * Lädt die Datei, die mit <code>filename</code> angegeben wird, und gibt
     * den Inhalt als String zurück. Bei nicht vorhandener Datei oder
     * bei einem Lesefehler wird <code>null</code> zurückgegeben.
     */
    public static String readDataFromFile(String filename, Context c) {
        String ret = null;
        File file = getFileForFilename(filename, c);
        if (file.exists()) {

            StringBuilder text = new StringBuilder();
            // try-with-resources closes the reader on every path.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {

                String line;

                while ((line = br.readLine()) != null) {
                    // readLine strips line endings and each line gets a single '\n' back, so
                    // "a\r\nb" reads as "a\nb\n" and an empty file yields "" rather than null.
                    text.append(line);
                    text.append('\n');
                }
                ret = text.toString();
            } catch (IOException e) {
                // ret is assigned only after the loop completes, so a read error returns null.
                return ret;
            }
        }
        return ret;
    }
    
    public static String getFilenameFromURL(String url){
    	// String.split drops trailing empty parts, so "a/b/c.mp4" and "a/b/" give "c.mp4" and "b";
    	// an input without '/' is returned trimmed.
    	String[] urlParts = url.split("/");
    	return urlParts[urlParts.length-1].trim()+"";
    }

	public static boolean copyFilesFromAssetsToData(Context c){
		
		String[] files = FileHelper.getFilenamesFromAssets(c);
		boolean result = true;
		
		// Every listed asset is attempted; one failure sets result to false but the loop continues
		// with the remaining files.
		for (String filename : files) {
		    
		    try {
		      
		        // The names are listed from the "Files" folder of the assets, so they open there.
		        InputStream in = c.getAssets().open("Files/" + filename);    
		        // The data directory is resolved, and created if needed, once per file; an
		        // existing file of the same name is overwritten.
		        String outFilename = getDataDirectory(c);
		        File outFile = new File(outFilename, filename);
		        OutputStream out = new FileOutputStream(outFile);
		        copyFile(in, out);
		        in.close();
		        
		        out.flush();
		        out.close();
		        
		    }  catch(IOException e) {
		        Log.e("tag", "Failed to copy asset file: " + filename, e);
		        result = false;
		    }
		    	
		}
		
		return result;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		
	    // Copies in 1 KB chunks until end of stream; neither stream is flushed or closed here,
	    // which is left to the caller.
	    byte[] buffer = new byte[1024];
	    int read;
	    
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	    
	}
	
	public static File getAssetsFileForFilename(String filename, Context c){
				
		// The Context is unused and the name is wrapped as a path, like getFileForFilename.
		File file = new File(filename);
			
		return file;
		
	}
	
	public static String[] getFilenamesFromAssets(Context c){
		
		String[] filenames = null;
		try {
			// Lists only the names directly under the assets "Files" folder; on IOException the
			// method returns null.
			filenames = c.getAssets().list("Files");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return filenames;
	}
	
	/**
	 * Gibt das Verzeichnis zurück, in dem die App Daten ablegt.
	 * @return Absoluter Verzeichnispfad oder null bei einem Fehler
	 */
	public static String getDataDirectory(Context c){
		
		// With an external path "/x/files" this becomes "/x/files/SKG/data"; DATA_DIR starts with
		// '/', so no separator is added here.
		String path = getExternalStoragePath(c) + IConstants.DATA_DIR;
		if(!FileHelper.createDirIfNotExists(path)){
			path = null;
		}
		return path;
		
	}

	public static boolean getDataDirectoryExists(Context c){
		String path = getExternalStoragePath(c) + IConstants.DATA_DIR;
		// Same path as getDataDirectory, but only checked, never created.
		return new File(path).exists();
	}
	
	public static String getTempDirectory(Context c){
		
		// Nested as "temp" below the data directory and created when missing; null when creation
		// fails.
		String path = getDataDirectory(c) + "/temp";
		if(!FileHelper.createDirIfNotExists(path)){
			path = null;
		}
		return path;	
		
	}
	
	public static String[] getFilenamesFromFolder(String folderPath){
		
		File directory = new File(folderPath);
		// File.list returns null when the path is not a readable directory.
		return directory.list();
		
	}
	
	public static boolean deleteFileWithName(String filename, Context c){
		
		File file = getFileForFilename(filename, c);
		
		if(file.exists()){
			return file.delete();
		}
		
		return false;
		
	}
	
	public static void deleteFilesFromFolder(String folderPath, Context c){
		
		String[] filenames = FileHelper.getFilenamesFromFolder(folderPath);
		
		// Only direct entries are deleted and each delete result is ignored, so subfolders that
		// still hold files remain.
		for(String filename : filenames){
			File file = FileHelper.getFileForFilename(folderPath+"/"+filename, c);
			file.delete();
		}
		
	}

	public static void recursivelyRemoveFolder(String folderPath){
		File file = new File(folderPath);
	    // Depth first: files are deleted, subfolders are emptied by recursion, then the folder
	    // itself goes; a plain file path is just deleted.
	    if (file.isDirectory()) {
	        String[] children = file.list();
	        for (int i = 0; i < children.length; i++) {
	            File f = new File(file, children[i]);
	            if(f.isDirectory()) {
	            	recursivelyRemoveFolder(f.getAbsolutePath());
	            } else {
	            	f.delete();
	            }
	        }
	    }
	    file.delete();
	}
	
	public static boolean fileExists(String filename, Context c){
		
		File file = getFileForFilename(filename, c);
		return file.exists();
		
	}
	
	public static File getFileForFilename(String filename, Context c){
				
		// The Context is unused; a relative name resolves against the process working directory,
		// not an app folder.
		File file = new File(filename);
			
		return file;
		
	}
	
	public static void copy(String sourcePath, String destinationPath) {
		File srcFile = new File(sourcePath);
		File dstFile = new File(destinationPath);
		// The boolean result of the File overload is discarded.
		copy(srcFile, dstFile);
	}
	
	public static boolean copy(File src, File dst) {
	    FileInputStream fileIn = null;
	    FileOutputStream fileOut = null;
	    boolean result = true;

	    try {
	        fileIn = new FileInputStream(src);
	        // Opening the output truncates dst, so on a failed copy dst can be left partly
	        // written.
	        fileOut = new FileOutputStream(dst);

	        byte[] buf = new byte[1024];

	        int len;
	        while ((len = fileIn.read(buf)) > 0) {
	            fileOut.write(buf, 0, len);
	        }
	    } catch (Exception e) {
	        Log.e("FileHelper", e.getLocalizedMessage());
	        result = false;
	    } finally {
	        // Both streams are closed in finally whether or not the copy failed, each in its own
	        // try so one close error does not skip the other.
	        if (fileIn != null)
	            try {
	                fileIn.close();
	            } catch (Exception e) {
	                Log.e("FileHelper", e.getLocalizedMessage());
	            }
	        if (fileOut != null)
	            try {
	                fileOut.close();
	            } catch (Exception e) {
	                Log.e("FileHelper", e.getLocalizedMessage());
	            }
	    }
	    
	    return result;
	}
	
	public static String getExternalStoragePath(Context c){
		if(externalStoragePath != null) return externalStoragePath;
		// The path from the first Context passed is kept for all later calls.
		externalStoragePath = c.getExternalFilesDir(null).getAbsolutePath();
		return externalStoragePath;	
	}
	
	public static boolean createDirIfNotExists(String path) {
	    boolean ret = true;

	    File file = new File(path);
	    // Returns true both when the path already exists, even as a plain file, and when mkdirs
	    // creates it.
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            Log.e("FileHelper", "Error creating folder '" + path + "'");
	            ret = false;
	        } else {
	        	Log.d("FileHelper", "Folder '" + path + "' created.");
	        }
	    }
	    return ret;
	}
		
	/**
	 * Lädt den Inhalt eines InputStream als String
	 */
	public static String loadTextFile(InputStream is) throws IOException{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024*4];
		int dataSize;
		while ((dataSize = is.read(chunk)) > 0) {
			buffer.write(chunk, 0, dataSize);
		}
		// The bytes are gathered first and decoded as UTF-8 once, so a multi-byte character split
		// across two 4 KB reads still decodes correctly; the stream is not closed here.
		return new String(buffer.toByteArray(), "UTF8");
	}
	
	public static boolean unzip(Context c, String filename, String dstFolder){
		
		boolean result = false;
		
		int BUFFER = 4096;
		
		String[] excludeFiles = {".DS_Store","__MACOSX/", "__MACOSX/._.DS_Store"};
		List<String> excludeFilesList = new ArrayList<String>();
		
		for(String excludeFilename : excludeFiles){
			excludeFilesList.add(excludeFilename);
		}

		try{
			
			// filename is an asset path inside the app package, not a filesystem path.
			InputStream zipFile = c.getAssets().open(filename);
			BufferedInputStream bufIs = null;
			bufIs = new BufferedInputStream(zipFile);
		    ZipInputStream zis = null;
	        
	        zis = new ZipInputStream(bufIs);
	        ZipEntry ze;
	        while((ze = zis.getNextEntry()) != null) {
	            
	        	String entryName = ze.getName();
	        	
	        	// Exclusion is an exact name match, so only these three entry names are skipped.
	        	if(excludeFilesList.contains(entryName)) continue;
	        	
	        	File file = new File(dstFolder+"/" + entryName);
	        	// Existing files and folders are left untouched, so extracting again never
	        	// overwrites local changes.
	        	if(file.exists()) continue;
	        	
	            if(ze.isDirectory()) {
	                // A file entry needs its parent folder to exist already, for example from a
	                // directory entry earlier in the archive.
	                file.mkdirs();
	            } else {
	            	byte data[] = new byte[BUFFER];
	            	
	            	FileOutputStream fileOutputStream = new FileOutputStream(file);
	            	BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
	            	
	                int count;
	                // read returns -1 at the end of the current entry, not of the whole archive.
	                while ((count = zis.read(data, 0, BUFFER)) != -1) {
	                	bufferedOutputStream.write(data, 0, count);
	                }
	                bufferedOutputStream.flush();
	                bufferedOutputStream.close();
	            }
	        }
	        zis.close();
	        
	        // True only when every entry was processed without an IOException.
	        result = true;
	        
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
				
		return result;
		
	}
	
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            // Stops at the first child that cannot be deleted, leaving it and the rest of the
	            // tree in place.
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	/**
	 * Zips and exports all Photos in the given time span
	 * @param startDate Don't zip photos older than...
	 * @param endDate Don't zip photos newer than...
	 * @param intoFileName filename of the zip file
	 * @return Status
	 */
	public static int zipFotos(Date startDate, Date endDate, String intoFileName){
		List<PhotoItem> allPhotoItems = DiaryItemProvider.getAllItems(PhotoItem.class);

		// The range covers whole days; after and before are strict, so a photo dated exactly on
		// either bound is left out.
		Date d1 = CommonHelper.normalizeDate(startDate, 0, 0, 0);
		Date d2 = CommonHelper.normalizeDate(endDate, 23, 59, 59);
		List<File> toZip = new ArrayList<File>(allPhotoItems.size());
		File f;
		for(PhotoItem p : allPhotoItems){
			if(p.date.after(d1) && p.date.before(d2)){
				f = new File(p.imgPath);
				// Diary items whose image file no longer exists are skipped without notice.
				if(f.exists()){
					toZip.add(f);
				}
			}
		}
		return zipFiles(toZip, intoFileName);
	}
	/**
	 * Zips files into a file
	 * @param files The files in a list
	 * @param intoFileName the path, where the zip file will be saved
	 * @return Status. ZIP_STATUS_OK(0) == success
	 */
	public static int zipFiles(List<File> files, String intoFileName){
		int BUFFER = 4096;
		int result = ZIP_STATUS_OK;
		if(files.size() > 0){
		    try  {
		        BufferedInputStream origin = null;
		        // Created only when there is at least one file; an existing archive at this path
		        // is overwritten.
		        FileOutputStream dest = new FileOutputStream(new File(intoFileName));
		        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
		                dest));
		        byte data[] = new byte[BUFFER];
		        File file;
		        for (int i = 0; i < files.size(); i++) {
		        	file = files.get(i);
		            Log.v("zipFotos", "Adding: " + file);
		            FileInputStream fi = new FileInputStream(file);
		            origin = new BufferedInputStream(fi, BUFFER);
		            // Entries are named by the last path segment only, so two files with the same
		            // name in different folders clash, and ZipOutputStream rejects the duplicate
		            // with an exception, giving ZIP_STATUS_ERROR.
		            ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1));
		            out.putNextEntry(entry);
		            int count;
	    	        while ((count = origin.read(data, 0, BUFFER)) != -1) {
	    	            out.write(data, 0, count);
	    	        }
	    	        origin.close();
	            }
	            // Closing the stream finishes the archive structure; without it the zip is
	            // incomplete.
	            out.close();
		    } catch(Exception e) {
		    	result = ZIP_STATUS_ERROR;
		        e.printStackTrace();
		    }
		} else {
			result = ZIP_STATUS_EMPTY;
		}
		return result;
	}
	
	public static int zipMemos(Date startDate, Date endDate, String intoFileName, Context context){
		List<VoiceMemoItem> allMemoItems = DiaryItemProvider.getAllItems(VoiceMemoItem.class);

		Date d1 = CommonHelper.normalizeDate(startDate, 0, 0, 0);
		Date d2 = CommonHelper.normalizeDate(endDate, 23, 59, 59);
		List<File> toZip = new ArrayList<File>(allMemoItems.size());
		File f;
		for(VoiceMemoItem p : allMemoItems){
			if(p.date.after(d1) && p.date.before(d2)){
				// Memo items hold a name relative to the audio folder, while photo items hold a
				// full image path.
				f = new File(getAudioFolderPath(context) + "/" +p.filePath);
				if(f.exists()){
					toZip.add(f);
				}
			}
		}
		return zipFiles(toZip, intoFileName);
	}
}
