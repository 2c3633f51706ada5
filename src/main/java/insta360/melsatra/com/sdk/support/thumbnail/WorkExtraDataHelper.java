/*
 * Wraps a OneWork's extra-data load and hands the result to a listener together with that work, so
 * one listener can serve many works.
 */
package insta360.melsatra.com.sdk.support.thumbnail;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.work.OneWork;

public class WorkExtraDataHelper {

    public static void loadExtraData(final OneWork work, final ILoadExtraDataListener loadExtraDataListener) {
        work.loadExtraData(new IWork.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(int errorCode, byte[] extraData) {
                // A null listener is allowed; the load still runs and its result is dropped.
                if (loadExtraDataListener != null) {
                    loadExtraDataListener.onExtraDataLoadFinish(work, errorCode, extraData);
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // interface
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public interface ILoadExtraDataListener {
        void onExtraDataLoadFinish(OneWork work, int errorCode, byte[] extraData);
    }
}
