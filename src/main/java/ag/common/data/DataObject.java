/*
 * Base data item whose own getId returns 0, with a loader interface that receives an array of
 * results.
 */
package ag.common.data;

public class DataObject  extends ResponseObject {
    public DataObject() {
    }


    @Override
    public long getId() {
        return 0;
    }

    public interface  Loader extends ResponseObject.LoaderResult {
        void onLoad(DataObject[] result);
    }
}
