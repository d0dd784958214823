/*
 * Implements every IReaderListener callback by writing one info log line under the MLCode tag,
 * naming the event and its argument. No callback changes any state.
 */
package com.evdarix.old.reader;

import com.evdarix.api.util.log.MLLog;

public class BaseReaderListener implements IReaderListener
{


    private static final String TAG = "MLCode";

    public void onChangePage(int page)
    {

        MLLog.i(TAG, "onChangePage(" + page + ")");

    }


    public void onChangeFontSize(float fontSize)
    {

        MLLog.i(TAG, "onChangeFontSize(" + fontSize + ")");

    }


    public void onChangeParagraph(int paragraphId)
    {

        MLLog.i(TAG, "onChangeParagraph(" + paragraphId + ")");

    }


    public void onFinish()
    {

        MLLog.i(TAG, "onFinish()");

    }


}
