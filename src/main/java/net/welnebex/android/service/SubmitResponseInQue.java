/*
 * Replays the request files queued in SUBMIT_JSON_DIR. After a two-second pause, and only with a
 * network, it posts each file's content to the endpoint taken from the file name. Each file whose
 * result passes checkNoErrors is deleted. A static flag is set when a task is constructed and
 * cleared when doInBackground finishes, and isStarted reads it.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;

public class SubmitResponseInQue extends
        WelneBexAsyncTask<Void, Integer, Void> {
    private Context context;

    /**
     * Shared by all instances. It is true from construction of any instance until some run
     * finishes, and is not reset if a constructed task is never executed.
     */
    private static boolean started = false;

    public SubmitResponseInQue(final Context context) {
        super(context, null);
        this.context = context;
        started = true;
    }

    @Override
    protected Void doInBackground(Void... arg) {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // An interrupted pause is only logged, and the replay still goes on.
            e.printStackTrace();
        }
        if (Utils.isNetworkAvailable()) {
            File jsonDir = SDCardUtils.getFile(context,
                    "SUBMIT_JSON_DIR", "");
            // listFiles gives null when the directory is missing or cannot be read, which is
            // treated like an empty queue.
            File[] jsonFiles = jsonDir.listFiles();
            if (jsonFiles != null && jsonFiles.length > 0) {
                for (File file : jsonFiles) {
                    RestRequest rr = new RestRequest();
                    rr.setAction(RestAction.POST);
                    // The request body is read from the queued file rather than from a payload
                    // string.
                    rr.setPayload(null);
                    rr.setPayLoadFilePath(file);
                    // the endpoint is the file name up to the first underscore
                    String objectPath = file.getName();
                    // Example: "surveyanalytics.welnebex.postProfile_1" gives
                    // "surveyanalytics.welnebex.postProfile". A name with no underscore is used
                    // whole.
                    Pattern ptrn = Pattern.compile("_.*$");
                    Matcher match = ptrn.matcher(objectPath);
                    objectPath = match.replaceAll("");
                    rr.setObjectPath(objectPath);
                    RestResult res = rr.getData(null);
                    // A file that fails stays in the directory and is retried by the next run.
                    if (checkNoErrors(res)) {
                        // file processed, deleting
                        try {
                            file.delete();
                        } catch (Exception e) {

                        }
                    }
                }

            }
        }
        // Cleared on every path that reaches here, including when there is no network.
        started = false;
        return null;
    }

    @Override
    protected int getProgressMessageId() {
        return 0;
    }

    @Override
    protected void handleSuccess(final Void result) {

    }

    @Override
    protected void handleError(final Void result) {

    }

    public static boolean isStarted() {
        return started;
    }
}
