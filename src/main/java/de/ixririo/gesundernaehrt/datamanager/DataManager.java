/*
 * Keeps the app's content index and page files on local storage in step with a remote sync, and
 * answers lookups and searches over them. A single lazily created instance caches the parsed index
 * in mainIndex. readIndex parses index.json from the data directory on first use or when forced,
 * and the search and find methods walk that tree recursively through group items. synchronize
 * first unpacks the bundled content.zip when no data directory exists, then starts a
 * SynchronisationManager. Its success or failure callback refreshes the index, broadcasts
 * "syncEnded", clears running and notifies the stored DataManagerCallback.
 */
package de.ixririo.gesundernaehrt.datamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.common.Base64Helper;
import de.ixririo.gesundernaehrt.common.CommonHelper;
import de.ixririo.gesundernaehrt.common.FileHelper;
import de.ixririo.gesundernaehrt.model.AccordionObject;
import de.ixririo.gesundernaehrt.model.IndexObject;
import de.ixririo.gesundernaehrt.model.SearchResult;
import de.ixririo.gesundernaehrt.model.SubpageObject;
import de.ixririo.gesundernaehrt.service.SynchronisationManager;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager implements SynchronisationManager.SynchronisationManagerCallback {

    private ArrayList<IndexObject> indexObjects;

    /**
     * Cached result of the last read of index.json; null until a read has parsed the file, and set
     * again on each later successful read.
     */
    private List<IndexObject> mainIndex;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DataManager instance;

    /**
     * Static flag polled by searchItemsByQuery before it starts and after each item; performSearch
     * resets it to false, so setting it to true from elsewhere stops a running search at its next
     * check.
     */
    public static boolean cancelSearch = false;

    private DataManagerCallback callback;

    /**
     * Wall-clock milliseconds of the last time index.json was read and parsed; stays 0 until that
     * happens.
     */
    public long timeOfLastIndexRefresh = 0;

    /**
     * True only while the bundled archive is being unpacked inside synchronize.
     */
    public boolean unzippingIsRunning = false;

    /**
     * Set at the start of synchronize and cleared again by either synchronisation callback.
     */
    public boolean running;

    public interface DataManagerCallback {

        public void synchronizationDone(boolean result);
    }

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    /**
     * The callback is stored so the later success or failure handler can report to it. Both
     * branches end by starting the remote synchronisation; only a first start without a data
     * directory unpacks bundled content before that.
     */
    public void synchronize(DataManagerCallback dataCallback) {
        this.callback = dataCallback;

        running = true;

        if (!FileHelper.getDataDirectoryExists(MainApplication.getAppContext())) {
            // Enquete Dialog immer anzeigen
            SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before the unzip begins.
            prefs.edit().putBoolean("show_survey_dialog", true).commit();


            // Wenn es beim ersten Start der App kein Datenverzeichnis gibt, so
            // muessen die Daten aus dem Resource Verzeichnis hineinkopiert werden


            String destPath = FileHelper.getDataDirectory(MainApplication.getAppContext());
            // The flag brackets only the unzip call, so other code can tell that the bundled
            // content is still being written.
            unzippingIsRunning = true;
            boolean success = FileHelper.unzip(MainApplication.getAppContext(), "content.zip", destPath);
            unzippingIsRunning = false;

            if (success) {
                // Speichern des lastSync-Datums wenn content von Grund installiert wurde
                try {
                    SharedPreferences sp = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // A fixed timestamp, parsed with the app's formatter, is stored as lastSync so
                    // getLastSyncTimestamp reports the age of the bundled content. A parse or
                    // write failure is swallowed and leaves lastSync unset.
                    editor.putLong("lastSync", CommonHelper.getDateTimeFormatter().parse("23.10.2015 13:45:00").getTime());
                    editor.commit();
                } catch (Exception ex) {
                }
            } else {
                // Es ist ein Fehler aufgetreten, daher soll das Datenverzeichnis wieder geloescht werden
                // um zu erreichen, dass die Daten erneut beim Start der App aus der Zip-Datei entzippt werden
                FileHelper.deleteDir(new File(destPath));
            }

            // The index is reloaded and the end of the sync is broadcast before the remote sync
            // starts, so the UI can show the bundled content right away; a failed unzip is
            // broadcast as an error.
            readIndex(true);

            CommonHelper.sendBroadcast(MainApplication.getAppContext(), "syncEnded", success ? "ok" : "error");

            startSynchronisation();
        } else {
            startSynchronisation();
        }
    }

    /**
     * Reads through the cached index, so this does not touch the file after the first successful
     * load. It returns an empty list when no index could be read.
     */
    public ArrayList<IndexObject> getIndexObjectsForTime(int time) {
        ArrayList<IndexObject> result = new ArrayList<IndexObject>();
        List<IndexObject> index = readIndex();
        if (index == null) {
            return result;
        }

        for (IndexObject obj : index) {
            // This is a substring test on the zeitraum text, not an exact comparison. Items
            // without a zeitraum are left out.
            if (obj.zeitraum != null && obj.zeitraum.contains(String.valueOf(time))) {
                result.add(obj);
            }
        }

        return result;
    }

    @Override
    public void synchronisationSucceeded() {
        saveLastSyncTimestamp();
        readIndex(true);

        CommonHelper.sendBroadcast(MainApplication.getAppContext(), "syncEnded", "ok");

        running = false;

        if (callback != null) {
            callback.synchronizationDone(true);
        }
    }

    @Override
    public void synchronisationFailed() {
        CommonHelper.sendBroadcast(MainApplication.getAppContext(), "syncEnded", "error");

        if (indexObjects == null) {
            readIndex();
        }

        running = false;

        if (callback != null) {
            callback.synchronizationDone(false);
        }
    }

    public List<IndexObject> readIndex() {
        return readIndex(false);
    }

    /**
     * Without forceReload, any cached index is returned as is. Otherwise, and on first use,
     * index.json is parsed again. When the directory is null, the file is unreadable or parsing
     * throws, the result is null but mainIndex keeps its previous value. For example, a forced
     * reload that fails returns null, while a later readIndex() still returns the old cached list.
     */
    public List<IndexObject> readIndex(boolean forceReload) {
        List<IndexObject> index = null;

        if (forceReload || mainIndex == null) {
            index = null;

            String indexFilename = "index.json";

            Context context = MainApplication.getAppContext();

            String dataDirectory = FileHelper.getDataDirectory(context);

            if (dataDirectory != null) {
                try {
                    String indexData = FileHelper.readDataFromFile(dataDirectory + "/" + indexFilename, context);
                    if (indexData != null) {
                        // The TypeToken subclass keeps the generic List<IndexObject> type that
                        // erasure would otherwise lose, so Gson builds IndexObject elements rather
                        // than maps.
                        Type collectionType = new TypeToken<List<IndexObject>>() {
                        }.getType();
                        index = new Gson().fromJson(indexData, collectionType);

                        timeOfLastIndexRefresh = System.currentTimeMillis();

                        mainIndex = index;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            index = mainIndex;
        }

        return index;
    }

    /**
     * Builds the path as data directory + "/" + pageId + ".json". For example, pageId "faqs" reads
     * faqs.json. It returns whatever readDataFromFile yields, including null.
     */
    public static String loadCompleteContent(Context c, String pageId) {
        String path = FileHelper.getDataDirectory(c) + "/" + pageId + ".json";
        String completeContent = FileHelper.readDataFromFile(path, c);
        return completeContent;
    }

    /**
     * Parses the page JSON as a generic map. A value under keyInMap may be a plain string or a map
     * of language codes, and in that case the "de" entry is taken. For example,
     * {"rawcontents":{"de":"Text"}} with key "rawcontents" gives "Text". A missing file, a missing
     * key or another value type gives null.
     */
    public static String loadCompleteContentString(Context c, String pageId, String keyInMap) {
        String contentString = null;
        String completeContent = loadCompleteContent(c, pageId);

        if (completeContent != null) {
            Type collectionType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> completeMap = new Gson().fromJson(completeContent, collectionType);

            if (completeMap != null && completeMap.get(keyInMap) instanceof String) {
                contentString = (String) completeMap.get(keyInMap);
            } else if (completeMap != null && completeMap.get(keyInMap) instanceof Map) {
                contentString = (String) ((Map) completeMap.get(keyInMap)).get("de");
            }
        }

        return contentString;
    }

    private void startSynchronisation() {
        // Each call creates a new manager with this instance as its callback, which is how
        // synchronisationSucceeded or synchronisationFailed gets invoked.
        SynchronisationManager manager = new SynchronisationManager(this);
        manager.start();
    }

    /**
     * Resets the cancel flag and searches from the root of the index; matches are appended to the
     * caller's list rather than returned.
     */
    public static void performSearch(final Context c, final String query, List<SearchResult> resultlist, boolean inTitleOnly) {
        cancelSearch = false;
        searchItemsByQuery(c, query, resultlist, null, inTitleOnly);
    }

    private static void addIndexObjectToResultList(IndexObject indexObject, List<SearchResult> list)
    {
        SearchResult result = new SearchResult();
        result.title = indexObject.getName();
        result.indexObject = indexObject;
        list.add(result);
    }

    /**
     * Recursive search over the index tree, comparing case-insensitively with toLowerCase and
     * indexOf. A detail item matches first by its own name, then by the names of its published
     * subpages. Unless inTitleOnly is set, it then matches by the raw content of published html or
     * accordion pages, read from disk per page. Each detail item is added at most once. Groups are
     * added on a published name match and are always descended into.
     */
    public static void searchItemsByQuery(Context c, final String query, List<SearchResult> resultlist, IndexObject currentGroup, boolean inTitleOnly) {
        if (cancelSearch) {
            Log.i("DataManager", "cancel search for " + query);
            return;
        }

        List<IndexObject> itemList;

        if (currentGroup != null) {
            itemList = currentGroup.items;
        } else {
            itemList = getInstance().readIndex();
            // A missing or unparseable index gives no results.
            if (itemList == null) {
                return;
            }
        }

        for (IndexObject item : itemList) {
            if (item.isDetail()) {

                // Detail items without a German name are skipped entirely, subpages included.
                if (item.names.de == null) {
                    continue;
                }

                // Pruefen, ob der Suchbegriff im Indexeintrag vorkommt und der Eintrag veroeffentlicht wurde
                String itemName = item.getName();
                if (itemName.toLowerCase().indexOf(query.toLowerCase()) != -1) {
                    if (item.isPublished()) {
                        addIndexObjectToResultList(item, resultlist);
                    }

                    // Continuing even when the item is unpublished means a name match on an
                    // unpublished item never falls through to its subpage checks.
                    continue;
                }

                // Pruefen, ob in einem Seiteneintrag dieses Detaileintrags der Suchbegriff vorkommt und die Seite veroeffentlicht wurde
                if (item.subpages != null && item.subpages.size() > 0) {
                    for (SubpageObject page : item.subpages) {
                        String pageName = page.getName();
                        if (page.isPublished() && pageName.toLowerCase().indexOf(query.toLowerCase()) > -1) {
                            addIndexObjectToResultList(item, resultlist);
                            // Each break stops at the first matching subpage, which keeps a detail
                            // item from being added once per matching page.
                            break;
                        }

                        // TODO: Eventuelle Accordions in Tabs werden (noch) nicht durchsucht
                        if (page.isPublished() && !inTitleOnly && ("html".equals(page.type) || "accordion".equals(page.type))) {
                            // This reads and parses one page file per published html or accordion
                            // subpage, which is the costly part of a full-text search.
                            String rawContentString = loadCompleteContentString(c, page.subpageId, "rawcontents");
                            if (rawContentString != null && rawContentString.toLowerCase().indexOf(query.toLowerCase()) > -1) {
                                addIndexObjectToResultList(item, resultlist);
                                break;
                            }
                            // Wenn es ein Akkordeon ist, auch dort nachschauen
                            if ("accordion".equals(page.type)) {
                                rawContentString = loadCompleteContentString(c, page.subpageId, "rawAccordionContents");
                                if (rawContentString != null && rawContentString.toLowerCase().indexOf(query.toLowerCase()) > -1) {
                                    addIndexObjectToResultList(item, resultlist);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (item.isGroup()) {
                if (item.names.de != null) {
                    String itemName = item.getName();

                    if (itemName.toLowerCase().indexOf(query.toLowerCase()) != -1) {
                        if (item.isPublished()) {
                            addIndexObjectToResultList(item, resultlist);
                        }
                    }
                }

                // Descent happens whether or not the group matched or is published, so published
                // details inside an unpublished group can still be found.
                searchItemsByQuery(c, query, resultlist, item, inTitleOnly);
            }

            // Checked after each item, including after returning from a nested group, so a cancel
            // unwinds every recursion level at its next item.
            if (cancelSearch) {
                Log.i("DataManager", "cancel search for " + query);
                break;
            }
        }
    }

    public List<SearchResult> searchInGlossary(String queryStr) {
        // Glossary results come from the "glossar" page file and are marked as not FAQ.
        return searchInAccordionObjects(queryStr, "glossar", false);
    }

    public List<SearchResult> searchInFAQs(String queryStr) {
        // FAQ results come from the "faqs" page file.
        return searchInAccordionObjects(queryStr, "faqs", true);
    }

    private void addAccordionObjectToSearchResult(AccordionObject ao, List<SearchResult> list, boolean isFAQ) {
        SearchResult r = new SearchResult();
        // The prefix in the title tells FAQ and glossary hits apart in a mixed result list.
        r.title = (isFAQ ? "FAQ: " : "Glossar: ") + ao.titel;
        r.isFAQ = isFAQ;
        r.isGlossar = !isFAQ;
        r.accordionObject = ao;
        list.add(r);
    }

    /**
     * The query is lower-cased once. Each object is matched on its title first and, failing that,
     * on its Base64-decoded content; the continue statements add each object at most once. When
     * the file cannot be read, the result is an empty list.
     */
    public List<SearchResult> searchInAccordionObjects(String queryStr, String file, boolean isFAQ) {
        final String query = queryStr.toLowerCase();
        List<SearchResult> resultlist = new ArrayList<SearchResult>();

        String accordionContentStr = DataManager.loadCompleteContent(MainApplication.getAppContext(), file);
        if (accordionContentStr != null) {
            Type collectionType = new TypeToken<List<AccordionObject>>() {
            }.getType();
            List<AccordionObject> accordionList = new Gson().fromJson(accordionContentStr, collectionType);

            for (AccordionObject accObj : accordionList) {
                if (accObj.titel != null && accObj.titel.toLowerCase().indexOf(query) > -1) {
                    addAccordionObjectToSearchResult(accObj, resultlist, isFAQ);
                    continue;
                }

                if (accObj.inhalt != null) {
                    String tmpStr = Base64Helper.decodeBase64(accObj.inhalt);

                    if (tmpStr != null && tmpStr.toLowerCase().indexOf(query) > -1) {
                        addAccordionObjectToSearchResult(accObj, resultlist, isFAQ);
                        continue;
                    }
                }
            }
        }

        return resultlist;
    }

    /**
     * Depth-first search that returns the first group whose groupId equals itemId. A group is
     * compared when it becomes currentGroup, before its children are searched. At the root, items
     * are compared only through the recursion, and detail items are never matched. It returns null
     * when nothing matches or the index is unavailable.
     */
    public IndexObject findGroupById(String itemId, IndexObject currentGroup) {
        List<IndexObject> itemList;

        if (currentGroup != null) {
            if (currentGroup.groupId != null && currentGroup.groupId.equals(itemId)) {
                return currentGroup;
            }
            itemList = currentGroup.items;
        } else {
            itemList = getInstance().readIndex();
            if (itemList == null) {
                return null;
            }
        }

        IndexObject res = null;
        for (IndexObject item : itemList) {
            if (item.isGroup()) {
                IndexObject tmpRes = findGroupById(itemId, item);
                if (tmpRes != null) {
                    res = tmpRes;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Depth-first search in list order. A matching detail in the current list is returned at once;
     * otherwise each group's subtree is searched and the first hit wins. It returns null when
     * nothing matches or the index is unavailable.
     */
    public IndexObject findDetailById(String itemId, IndexObject currentGroup) {
        List<IndexObject> itemList;

        if (currentGroup != null) {
            itemList = currentGroup.items;
        } else {
            itemList = getInstance().readIndex();
            if (itemList == null) {
                return null;
            }
        }

        IndexObject res = null;
        for (IndexObject item : itemList) {
            if (item.isDetail() && item.detailId != null) {
                if (item.detailId.equals(itemId))
                    return item;
            }

            if (item.isGroup()) {
                IndexObject tmpRes = findDetailById(itemId, item);
                if (tmpRes != null) {
                    res = tmpRes;
                    break;
                }
            }
        }

        return res;
    }

    public void saveLastSyncTimestamp() {
        SharedPreferences sp = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the current wall-clock time in milliseconds, replacing the fixed value set after
        // unpacking the bundled content.
        editor.putLong("lastSync", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Formats the stored milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone. A stored
     * value of 0, or none at all, gives null.
     */
    public String getLastSyncTimestamp() {
        SharedPreferences sp = MainApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        long time = sp.getLong("lastSync", 0);

        if (time > 0) {
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
            return timeStr;
        } else {
            return null;
        }
    }
}
