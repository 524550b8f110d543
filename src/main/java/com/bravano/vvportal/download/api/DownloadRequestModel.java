/*
 * Fetches book data for the download flow through a single lazily created instance. Two Volley
 * POST requests, for book info and for the updated-media list, pass the server's raw string to a
 * VVPRequestCallback. A blocking binary GET downloads a zip, unzips it into the book's directory,
 * reads five setting files from it and passes them to an ITypeRequestListener as a String array.
 * Every outcome goes through four small helpers that do nothing when the listener is null, and the
 * error helpers also log any exception they are given.
 */
package com.bravano.vvportal.download.api;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.worker.network.RequestParamWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DownloadRequestModel {
    /**
     * Set on both Volley requests built here, so they can be cancelled together by this tag.
     */
    public static final String VOLLEY_TAG = "download_request";
    public static final String API_GET_UPDATE_LIST = "getUpdatedMediaBook";

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile DownloadRequestModel instance = null;


    /**
     * The outer check skips the lock once the instance exists. The inner check, made under the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static DownloadRequestModel getInstance() {
        if(instance == null) {
            synchronized (DownloadRequestModel.class) {
                if(instance == null) {
                    instance = new DownloadRequestModel();
                }
            }
        }

        return instance;
    }


    private DownloadRequestModel() {}


    /**
     * Passes the raw response string through unchanged; a null listener makes the call a no-op.
     */
    private void downloadResponse(VVPRequestCallback listener, String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }


    /**
     * The listener is told first, then the exception is logged. When e is null only the listener
     * is notified, which lets callers that have already logged avoid a second log entry.
     */
    public void downloadRequestError(VVPRequestCallback listener, Exception e) {
        if (listener != null) {
            listener.onError();
        }

        if(e != null) {
            LogTool.error(e);
        }
    }


    /**
     * The array goes to the listener as built by getBookSettingFromResponse, in the same order.
     */
    private void onMyTypeResponse(ITypeRequestListener listener, String[] array) {
        if (listener != null) {
            listener.onResponse(array);
        }
    }


    /**
     * getBookJsonZip always passes null here, because it either logs the error itself first or has
     * no exception to log.
     */
    public void onMyTypeError(ITypeRequestListener listener, Exception e) {
        if (listener != null) {
            listener.onError();
        }

        if(e != null) {
            LogTool.error(e);
        }
    }


    /**
     * Returns as soon as the request is queued. The outcome arrives later through the two Volley
     * listeners, which route to downloadResponse or downloadRequestError.
     */
    public void getBookViewInfo(final int bookId, final String bookIdentifier, final String companyIdentifier, final VVPRequestCallback listener) {
        try {
            String url = "http://api.vendor.example/index.php/manager/data/getBookInfoById";

            VVPRequestString request = new VVPRequestString(Request.Method.POST, url,
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    downloadResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    downloadRequestError(listener, e);
                }
            }, getBookViewInfoParam(bookId, bookIdentifier, companyIdentifier));
            request.setTag(VOLLEY_TAG);
            MyApplication.instance.addRequest(request);
        } catch (JSONException e) {
            downloadRequestError(listener, e);
        }
    }


    /**
     * Every value is sent as a string. companyId comes from the app-wide AppInfo, not from the
     * arguments. A null identifier is stored as a null map value.
     */
    private Map<String, String> getBookViewInfoParam(int bookId, String bookIdentifier, String companyIdentifier) throws JSONException {
        Map<String, String> pmap = new HashMap<String, String>();

        pmap.put("companyIdentifier", companyIdentifier);
        pmap.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        pmap.put("bookIdentifier", bookIdentifier);
        pmap.put("bookId", String.valueOf(bookId));

        return pmap;
    }


    /**
     * SyncHttpClient blocks, so the download, unzip, file reads and listener call all finish on
     * the calling thread before this method returns. bookInfo is only checked for null; a null
     * value fails at once without any request.
     */
    public void getBookJsonZip(BookInfo bookInfo, final int bookId, String mediaDataUrl, final ITypeRequestListener listener) {
        try {
            if(bookInfo != null) {
                // For example, speedUrl "base" and mediaDataUrl "m/7.zip" give "base/m/7.zip".
                final String url = MyApplication.instance.appInfo.speedUrl + "/" + mediaDataUrl;

                // The ".*" pattern matches any Content-Type; the handler rejects responses whose
                // type matches none of the listed patterns.
                String[] allowedTypes = {".*"};
                SyncHttpClient clientS = new SyncHttpClient();
                clientS.get(url, new BinaryHttpResponseHandler(allowedTypes) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        FileOutputStream out = null;
                        try {
                            File downloadFile = FileTool.getLocalFileByUrl(bookId, url);

                            // unzip target directory is named after the last url segment, dots replaced
                            String tempDirPathName = url;
                            // For example, "base/m/7.zip" has its last slash before "7.zip", which
                            // gives "7_zip". When there is no slash, or the URL ends in one, the
                            // whole URL is used as the name.
                            int i = url.lastIndexOf("/");
                            if(i != -1 && i < url.length() - 1) {
                                tempDirPathName = url.substring(i + 1).replace(".", "_");
                            }
                            File tempDir = FileTool.getBookDirFileByFileName(bookId, tempDirPathName);

                            out = new FileOutputStream(downloadFile);
                            out.write(binaryData, 0, binaryData.length);
                            // The five file names are appended to unzipPath with no separator, so
                            // the returned path must end with one.
                            String unzipPath = DownloadTool.unzipFile(downloadFile, tempDir);

                            String[] array = getBookSettingFromResponse(unzipPath);

                            // Both the unzip directory and the zip are removed only after the
                            // settings have been read from them, and the listener is notified only
                            // after that.
                            FileTool.renameAndDeleteDir(tempDir);
                            FileTool.renameAndDeleteDir(downloadFile);

                            onMyTypeResponse(listener, array);

                        } catch (Exception e) {
                            // This catches any failure in writing, unzipping, reading or cleanup.
                            // The exception is logged here, and null goes to onMyTypeError so it
                            // is not logged twice.
                            LogTool.error(e);
                            onMyTypeError(listener, null);
                        } finally {
                            // Runs on both the success path and the failure path; a failure to
                            // close is logged and not rethrown.
                            if(out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    LogTool.error(e);
                                }
                            }
                        }
                    }

                    // Fixed positions: 0 linkSetting, 1 pageBgm, 2 menu, 3 link, 4 media. Whoever
                    // reads the array must index it in this order. An IOException from any one
                    // file fails the whole set.
                    @NonNull
                    private String[] getBookSettingFromResponse(String unzipPath) throws IOException {
                        String[] array = new String[] {
                                getBookSettingJsonFormString(unzipPath + "linkSetting.txt", false),
                                getBookSettingJsonFormString(unzipPath + "pageBgm.txt", false),
                                getBookSettingJsonFormString(unzipPath + "menu.txt", true),
                                getBookSettingJsonFormString(unzipPath + "link.txt", false),
                                getBookSettingJsonFormString(unzipPath + "media.txt", true)
                        };
                        return array;
                    }


                    // With decode true, the path first goes through MyUtil.decodeFile and the File
                    // it returns is read instead; this is used for menu.txt and media.txt.
                    private String getBookSettingJsonFormString(String decodePath, boolean decode) throws IOException {
                        File file;
                        if(decode) {
                            file = MyUtil.decodeFile(decodePath);
                        }else {
                            file = new File(decodePath);
                        }
                        return MyUtil.readJsonFile(file);
                    }


                    // Called for an error status or a transport failure; the throwable is logged
                    // before the listener is told.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        LogTool.error(error);
                        onMyTypeError(listener, null);
                    }
                });
            }else {
                onMyTypeError(listener, null);
            }
        } catch (Exception e) {
            // Catches failures that happen while building or running the request outside the
            // handler callbacks.
            onMyTypeError(listener, null);
        }
    }


    /**
     * Same asynchronous flow as getBookViewInfo, with the POST parameters built by
     * RequestParamWorker.updateListParam.
     */
    public void getUpdateList(final int bookId,
                              final String bookIdentifier,
                              final int bookCompanyId,
                              final String bookCompanyIdentifier,
                              final long downloadTime,
                              final VVPRequestCallback listener) {
        try {
            String test = "http://api.vendor.example/index.php/manager/data/getUpdatedMediaBook";

            VVPRequestString request = new VVPRequestString(Request.Method.POST, test,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            downloadResponse(listener, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    downloadRequestError(listener, e);
                }
            }, RequestParamWorker.updateListParam(bookId, bookIdentifier, bookCompanyId, bookCompanyIdentifier, downloadTime));
            request.setTag(VOLLEY_TAG);
            MyApplication.instance.addRequest(request);
        } catch (JSONException e) {
            // A parameter-building failure reaches the listener through the same path as a Volley
            // error.
            downloadRequestError(listener, e);
        }
    }
}
