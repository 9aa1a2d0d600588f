/*
 * Shows a row of channel cards. The first page comes from channels already carried by the row
 * definition or from loadChannels, and more pages are added as the selection nears the end. The
 * row asks to be removed through the "remove_row" action when a load returns no channels or fails.
 * loadDate records when the row last loaded, and updateDataIfNeed compares it with
 * UsersChannel.loadTime to decide on a reload. showFirst decides whether a trailing WidthEmpty
 * spacer is added, and setRealSize receives the count of real channels without that spacer.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ChannelRow extends BaseRow {
    private static final String TAG = ChannelRow.class.getCanonicalName();
    /**
     * 0 means the row has not loaded yet, and updateDataIfNeed then never reloads it.
     */
    protected long loadDate = 0;


    public ChannelRow(
            ObjectAdapter _adapter,
            RowSetsDetail.Row row
    ) {
        super(_adapter);
        initProp();
        this.row = row;
        // This constructor adopts an adapter that may already hold items and points each DataView
        // at this row. The cast needs the adapter data to be a DataView array.
        DataObjectAdapter.DataView[] data = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) _adapter).getData();
        if (data != null) {
            for (DataObjectAdapter.DataView dv : data) {
                dv.setBaseRow(this);
            }
        }
    }

    public ChannelRow(
            HeaderItem _headerItem, ObjectAdapter _adapter,
            RowSetsDetail.Row row,
            int index
    ) {
        super(_headerItem, _adapter, row, index);
        initProp();
    }

    /**
     * Both constructors call this, so the two ways of building the row get the same card geometry.
     */
    protected void initProp() {
        top = GlobalVar.scaleVal(474);
        percent = 0;
        width = GlobalVar.scaleVal(152);
        height = GlobalVar.scaleVal(86);
    }

    @Override
    public void update(long time, int position) {
        if (row == null) return;
        if (fullLoad) return;
        if (isUpdating) return;
        if (position+10 >= getAdapter().size() ) {
            Log.i(TAG, "update: " + position + " updatedStep: " + 10);
            isUpdating = true;
            // With showFirst the spacer is the last adapter item, so it is left out of the offset.
            // For example, 20 channels plus the spacer give size 21 and offset 20, and without
            // showFirst 20 channels also give offset 20.
            dataClient = row.loadChannels(showFirst ? getAdapter().size() - 1 : getAdapter().size(), limit, new RowSetsDetail.Row.RowChannels.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                    if (rowChannels == null || rowChannels.channels == null)
                    {
                        fullLoad = true;
                        isUpdating = false;
                        // A null page while paging ends paging and removes the whole row, not just
                        // the missing page.
                        GlobalVar.GlobalVars().action("remove_row", getId());
                    } else {
                        // A page shorter than limit marks the row as fully loaded.
                        fullLoad = rowChannels.channels.length < limit;
                        Log.i(TAG, "load:" + rowChannels.channels.length + " fullLoad: " + fullLoad + " limit: " + limit);
                        ArrayList<DataObject> fullList = new ArrayList<>();
                        {
                            // keep the items already shown, without the trailing spacer
                            for (DataObject dv : ((DataObjectAdapter) getAdapter()).getData()) {
                                if (dv instanceof DataObjectAdapter.DataView && !(((DataObjectAdapter.DataView) dv).object instanceof WidthEmpty))
                                    fullList.add(((DataObjectAdapter.DataView) dv).object);
                            }
                        }
                        fullList.addAll(Arrays.asList((DataObject[]) rowChannels.channels));
                        Log.i(TAG, "total: " + fullList.size());
                        // The real size is set before the spacer is added, so it counts channels
                        // only.
                        setRealSize(fullList.size());
                        if (showFirst) fullList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                        ((DataObjectAdapter) getAdapter()).setDataIndex(fullList.toArray(new DataObject[]{}), ChannelRow.this);
                        ((DataObjectAdapter) getAdapter()).notifyChangedData();
                        isUpdating = false;
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    isUpdating = false;
                }
            });
        }
    }

    public void load(RowSetsDetail.Row.RowChannels rowChannels) {
        // A null or empty first page removes the row and sets fullLoad, so update() will not page
        // it.
        if (rowChannels==null || rowChannels.channels==null || rowChannels.channels.length==0) {
            GlobalVar.GlobalVars().action("remove_row", getId());
            Log.i(TAG, "remove_row: " + getId());
            fullLoad = true;
            GlobalVar.GlobalVars().action("remove_row", getId());
            return;
        }
        ArrayList<DataObject> fullList = new ArrayList<>(Arrays.asList(rowChannels.channels));
        Log.i(TAG, "load: " + rowChannels.channels.length);
        fullLoad = rowChannels.channels.length < limit;
        setRealSize(rowChannels.channels.length);
        if (showFirst) fullList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex(fullList.toArray(new DataObject[]{}), ChannelRow.this );
        fixPosition();
    }


    @Override
    public void load() {
        load(false);
    }

    @Override
    public void load(boolean reload) {
        if (row != null) {
            // Without reload, channels already carried by the row definition are shown directly
            // and no request is made.
            if ( (row instanceof RowSetsDetail.Row.RowChannels) && !reload) {
                RowSetsDetail.Row.RowChannels rowChannels = (RowSetsDetail.Row.RowChannels) row;
                if (rowChannels.channels!=null && rowChannels.channels.length>0 && !reload) {
                    Log.i(TAG, "skip: " + rowChannels.channels.length);
                    // loadDate is stamped here too, so updateDataIfNeed can compare rows filled
                    // from the definition.
                    loadDate = System.currentTimeMillis();
                    load(rowChannels);
                    return;
                }
            }
        }
        // A request is made only while the adapter is empty or when reload is asked for. reload
        // fetches again from offset 0.
        if (row != null && (((DataObjectAdapter) getAdapter()).getData().length == 0 || reload)) {
            GlobalVar.GlobalVars().action("show_main_loader", 0);
            dataClient = row.loadChannels(0, limit, new RowSetsDetail.Row.RowChannels.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                    loadDate = System.currentTimeMillis();
                    ChannelRow.this.load(rowChannels);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int code, Message message) {
                    // A failed first load stops paging and removes the row, in addition to
                    // reporting the error and hiding the loader.
                    fullLoad = true;
                    GlobalVar.GlobalVars().action("remove_row", getId());
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });

        }
    }

    @Override
    protected boolean autLoad() {
        return false;
    }

    @Override
    public void setData(DataObject[] data) {
        // This replaces the adapter contents with the given items, adding the spacer only when
        // showFirst is set. It changes neither fullLoad nor the real size.
        ArrayList<DataObject> fullList = new ArrayList<>(Arrays.asList(data));
        Log.i(TAG, "load: " + data.length);
        if (showFirst) fullList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        ((DataObjectAdapter) getAdapter()).setDataIndex(fullList.toArray(new DataObject[]{}), this);
    }

    @Override
    public void updateData() {
        super.updateData();
        // After the base class update, the first page is fetched again even if the row carried
        // channels.
        load(true);
    }

    @Override
    public void updateDataIfNeed() {
        // Loads again only if this row was loaded before and the user channel list changed later.
        // With loadDate 1000 and loadTime 1500, it reloads. load(true) always fetches the first
        // page again.
        if (loadDate>0 && UsersChannel.loadTime>0 && UsersChannel.loadTime>loadDate) {
            load(true);
        }
    }


}
