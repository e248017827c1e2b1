/*
 * Parsed server file list that drives which files get downloaded, kept or deleted.
 */
package de.ixririo.gesundernaehrt.service.responses;

import java.util.HashMap;
import java.util.List;

public class FileListObject {

    /**
     * Paths starting with "/data/"; each is downloaded unless its stored MD5 matches.
     */
    public List<String> changedFiles;

    /**
     * Data-folder files absent here are deleted after a successful sync.
     */
    public List<String> allFiles;

    /**
     * MD5 per path without "/data/", compared case-insensitively.
     */
    public HashMap<String,String> hashes;


}
