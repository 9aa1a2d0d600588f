package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/*
A set of content rows (rowset) loaded from the "rowsets" endpoint.
Each rowset has an id, a title and a template code that tells the app how to lay it out.
*/
public class RowSets extends DataObject {
    /**
     * Cache of the full list, search entry included. Once set, load(Loader) answers from it and
     * never calls the endpoint again.
     */
    private static RowSets[] rowsets;
    private static final HashMap<String, Integer> idMap = new HashMap<>();
    /**
     * Id of the first rowset whose template is "startpage". It is set at most once, until
     * clear().
     */
    private static String startRowSet;
    /**
     * The rowset whose detail was loaded last, the one on screen; null before any.
     */
    private static RowSets currentRowSet;

    /**
     * Turns the string id into a small number by order of first sight, shared by every RowSets
     * instance. Ids "a", "b", "a" give 0, 1, 0, and the same string keeps its number for the life
     * of the process.
     */
    @Override
    public long getId() {
        if (idMap.get(id) == null)
            idMap.put(id, idMap.size());
        return idMap.get(id);
    }

    public static class RowSetsIcon extends RowSets {
        public RowSetsIcon(String id, String title) {
            super(id, title);
        }
    }

    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("template")
    public String template;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("version")
    public String version;

    /**
     * Returns the src of the first image whose type matches, or null when none does.
     */
    public String getImage(String type) {
        if (images == null)
            return null;
        for (Image image : images) {
            if (image.type.equals(type)) {
                return image.src;
            }
        }
        return null;
    }

    public RowSets() {
    }

    public RowSets(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The icon carries only id and title; every other field stays null.
     */
    public RowSetsIcon getIcon()  {
        return new RowSetsIcon(id, title);
    }

    public static String getStartRowSet() {
        return startRowSet;
    }

    /**
     * Numeric id of the rowset on screen, 0 when there is none.
     */
    public static long getCurrentRowSetID() {
        return currentRowSet == null ? 0 : currentRowSet.getId();
    }

    /**
     * Forgets the loaded rowsets (another profile sees others), so the next load asks again.
     */
    public static void clear() {
        rowsets = null;
        startRowSet = null;
        currentRowSet = null;
    }

    /**
     * Fetches one rowset's detail by id with no caching. A response that is not valid JSON reaches
     * the loader as code -1.
     */
    public static void load(String rowsets_id, final RowSetsDetail.Loader loader) {
        DataSource.call(new String[]{"rowsets", rowsets_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail rowsetsDetail = gson.fromJson(response, RowSetsDetail.class);
                    currentRowSet = rowsetsDetail;
                    if (loader != null)
                        loader.onLoad(rowsetsDetail);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Only the first successful call reaches the network. Later calls get the cached array back
     * synchronously.
     */
    public static void load(final RowSets.Loader loaderAll) {
        if (rowsets != null) {
            loaderAll.onLoad(rowsets);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("version", WinTools.getString(R.string.data_version));
            DataSource.call(new String[]{"rowsets"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    try {
                        rowsets = gson.fromJson(response, RowSets[].class);
                        for (RowSets rowset : rowsets) {
                            // The startRowSet check makes only the first start page count. The
                            // set_start_page action fires only when the value is first assigned.
                            if (rowset.template.equals("startpage") && startRowSet == null) {
                                startRowSet = rowset.id;
                                GlobalVar.GlobalVars().action("set_start_page", 0L);
                            }
                        }

                        // Search entry always comes first
                        RowSets[] newRowsets = new RowSets[rowsets.length + 1];
                        // Shifts the server rows one slot right. Three rows from the server give
                        // an array of four, with the search entry at index 0.
                        System.arraycopy(rowsets, 0, newRowsets, 1, rowsets.length);
                        newRowsets[0] = new RowSets("search", WinTools
                                .getContext()
                                .getString(R.string.menu_search));
                        // The cache holds the array with the search entry, so cached answers never
                        // add it twice.
                        rowsets = newRowsets;

                        if (loaderAll != null)
                            loaderAll.onLoad(rowsets);
                    } catch (JsonSyntaxException e) {
                        if (loaderAll != null)
                            loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loaderAll != null)
                        loaderAll.onError(code, message);
                }
            }, params);
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSets[] rowset);
    }

    /**
     * Same as the static load, but uses this rowset's own id.
     */
    public void load(final LoaderOne loaderOne) {
        DataSource.call(new String[]{"rowsets", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                try {
                    RowSetsDetail rowsetsDetail = gson.fromJson(response, RowSetsDetail.class);
                    currentRowSet = rowsetsDetail;
                    if (loaderOne != null)
                        loaderOne.onLoad(rowsetsDetail);
                } catch (JsonSyntaxException e) {
                    if (loaderOne != null)
                        loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loaderOne != null)
                    loaderOne.onError(code, message);
            }
        }, null);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(RowSetsDetail rowsets);
    }
}
