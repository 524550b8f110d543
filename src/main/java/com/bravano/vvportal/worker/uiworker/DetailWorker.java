/*
 * Loads, parses and stores book and series details off the main thread, and reports each outcome
 * as a broadcast Intent rather than a return value. Type code 1 means a book and 2 a series, both
 * here and in the DAO calls. A detail response is enriched with pay and collection status only
 * when its serverStatus is 1, and then, if needUpdate is set, it is saved and announced. Items
 * missing locally are fetched again through RequestWorker, parsed on the executor, saved and
 * announced with "update_not_exist_item_success". Callers pass a key that is appended to the
 * action names, so each screen receives only its own results.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;

public class DetailWorker {

    /**
     * 子线程上收藏书本或专辑
     *
     * @param flag     标记是书本还是专辑
     * @param userId   用户ID
     * @param itemId   书本或专辑ID
     * @param itemType 书本或专辑
     */
    public static void addCollection(final String key, final int flag, final int userId, final int itemId, final int itemType, final int bookCompanyId, final String bookCompanyIdentifier, final String bookIdentifier) {
        // The database write runs on the application's shared executor. The outcome is sent back
        // only through onSuccess or onFail, never returned to the caller.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long id = DatabaseWorker.addCollSync(userId, itemId, itemType, bookCompanyId, bookCompanyIdentifier, bookIdentifier);
                    // -1L from addCollSync is the failure signal. Any other id is boxed to a Long
                    // and sent as the broadcast data.
                    if(id != -1L) {
                        onSuccess(flag, key, id);
                    } else {
                        onFail(0, key, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    // Exceptions and the -1L case both report error code 0, so receivers cannot
                    // tell them apart.
                    onFail(0, key, flag);
                }
            }
        });
    }

    /**
     * 子线程上，获取书本详情（接口）
     */
    public static void getBookInfo(final boolean special, final int bookCompanyId, final String bookCompanyIdentifier, final String bookIdentifier, final int bookId, final String key, final VVPRequestCallback listener) {
        // The request is only scheduled here; the response arrives through listener.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getBookInfo(special, bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId, key, listener);
                } catch (Exception e) {
                    // If the request call itself throws, the error is only logged and listener
                    // gets no callback.
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 子线程上，获取专辑详情（接口）
     */
    public static void getSeriesInfo(final boolean special, final int setId, final String identifier, final String key, final VVPRequestCallback listener) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getSeriesInfo(special, setId, identifier, key, listener);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 子线程上，解析书本json
     */
    public static void parseBookInfoInDetailFrag(final String key, final int flag, final String response, final int userId) {
        // flag is echoed back unchanged in the broadcast, so one receiver can tell which request
        // it is answering.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // needUpdate is true, so a successful response is also saved locally and
                    // announced via updateItemByItem.
                    BookDetail bookDetail = createBookDetailAndUpdateItem(response, userId, true);
                    // Success is broadcast even when serverStatus is not 1. In that case the
                    // detail carries no pay or collection status.
                    onSuccess(flag, key, bookDetail);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, key, flag);
                }
            }
        });
    }

    /**
     * 解析专辑json
     */
    public static void parseSeriesInfoInDetailFrag(final String key, final int flag, final String response, final int userId) {
        // Unlike the book version, this parses on the calling thread instead of the executor.
        try {
            // duplicate is false here, whereas the pay-screen path passes true.
            SeriesDetail seriesDetail = createSeriesDetailAndUpdateItem(response, userId, false, true);
            onSuccess(flag, key, seriesDetail);
        } catch (Exception e) {
            LogTool.error(e);
            onFail(0, key, flag);
        }
    }

    /**
     * 子线程上，解析书本json
     */
    public static BookDetail createBookDetailAndUpdateItem(String response, int userId, boolean needUpdate) throws JSONException, SQLException {
        // needUpdate is passed to the parser as well as controlling the save below.
        BookDetail bookDetail = ResponseWorker.parseBookInfo(response, needUpdate);

        // Only a serverStatus of 1 counts as a valid item. Any other status returns the parsed
        // object with payed and coll left as the parser set them.
        if(bookDetail.serverStatus == 1) {
            // The parsed payed value is passed in alongside the user and book id (type 1), and the
            // result replaces it.
            bookDetail.book.payed = AlipayWorker.checkPayStatusInDetail(1, userId, bookDetail.book.id, bookDetail.book.payed);
            // Collection state for this user is read from the local store, not from the response.
            bookDetail.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(bookDetail.book.id, 1, userId);
            if(needUpdate)  updateItemByItem(1, bookDetail, false);
        }

        return bookDetail;
    }

    /**
     * 子线程上，解析专辑json
     */
    @NonNull
    private static SeriesDetail createSeriesDetailAndUpdateItem(String response, int userId, boolean duplicate, boolean needUpdate) throws JSONException, SQLException {
        SeriesDetail seriesDetail = ResponseWorker.parseSeriesInfo(response, needUpdate);
        // Same flow as the book version, with type 2 for series and the duplicate flag passed
        // through to insertOrUpdateSeries.
        if(seriesDetail.serverStatus == 1) {
            seriesDetail.series.payed = AlipayWorker.checkPayStatusInDetail(2, userId, seriesDetail.series.id, seriesDetail.series.payed);
            seriesDetail.coll = BookStoreAndSetDAO.getInstance().getItemCollStatus(seriesDetail.series.id, 2, userId);
            if(needUpdate) updateItemByItem(2, seriesDetail, duplicate);
        }

        return seriesDetail;
    }

    /**
     * 在子线程上，更新书本或专辑
     * @param type 1 更新书  非1更新专辑
     * @param item 对象
     * @param duplicate 是否检查重叠
     */
    private static void updateItemByItem(int type, Object item, boolean duplicate) {
        // Any exception is caught and logged, and the updateItemSuccess broadcast is then skipped.
        // Callers are never told the save failed.
        try {
            int itemId;
            if(type == 1) {
                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(((BookDetail)item).book);
                itemId = ((BookDetail) item).book.id;
            } else {
                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(((SeriesDetail)item).series, duplicate);
                itemId = ((SeriesDetail) item).series.id;
            }

            // Sent only after the insert or update returned without throwing.
            BroadcastTool.updateItemSuccess(type, itemId);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * 验证专辑内部的书本是否在本地都存在，若不存在， 重新请求接口获取专辑信息
     */
    public static void checkSeriesBookExist(final ArrayList<Integer> bookToBeCheck, final int seriesId, final String identifier) {
        // An empty list returns at once without scheduling a task.
        if(bookToBeCheck.isEmpty()) return;

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // Stops at the first missing book: one missing id is enough to fetch the whole
                    // series again, so the series is requested at most once. For example, with ids
                    // [5, 8, 9] and only 8 missing, 9 is never checked.
                    for (Integer aBookToBeCheck : bookToBeCheck) {
                        if (!BookStoreAndSetDAO.getInstance().itemIsExists(1, aBookToBeCheck)) {
                            // seriesId is reused as the item id, and 2 marks it as a series in the
                            // later success broadcast.
                            getSeriesInfoWhileSeriesOrSeriesBookNotExist(seriesId, identifier, 2);
                            return;
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 验证书本或专辑本身是否存在，若不存在，重新请求接口获取数据
     */
    public static void checkItemExistByItemId(int itemId, int itemType, int bookCompanyId, String bookCompanyIdentifier, String itemIdentifier) throws SQLException {
        // Runs on the calling thread. A SQLException from this lookup reaches the caller, while
        // any failure in the refetch below is only logged.
        if(!BookStoreAndSetDAO.getInstance().itemIsExistsWithSeriesBookStrCheck(itemType, itemId)) {
            getAndUpdateItemById(itemId, itemType, bookCompanyId, bookCompanyIdentifier, itemIdentifier);
        }
    }

    /**
     * 验证书本或专辑本身不存在的情况下
     * 先判断网络有无连接，若有网络，根据条件请求书本或专辑接口
     */
    public static void getAndUpdateItemById(int itemId, int itemType, int bookCompanyId, String bookCompanyIdentifier, String itemIdentifier) {
       try {
           // Without a network, nothing is requested and no broadcast is sent.
           if (RequestWorker.networkIsAvailable()) {
               // Any itemType other than 1 is treated as a series.
               if (itemType == 1) {
                   getBookInfoWhileBookNotExist(itemId, itemType, bookCompanyId, bookCompanyIdentifier, itemIdentifier);
               } else {
                   getSeriesInfoWhileSeriesOrSeriesBookNotExist(itemId, itemIdentifier, itemType);
               }
           }
       } catch (Exception e) {
           LogTool.error(e);
       }
    }

    /**
     * 根据书本公司id和书本标识为查询条件请求书本内容
     */
    private static void getBookInfoWhileBookNotExist(final int itemId, final int itemType, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        // Both identifiers must be non-empty. Otherwise the method returns silently and no request
        // is made.
        if(!TextUtils.isEmpty(bookCompanyIdentifier) && !TextUtils.isEmpty(bookIdentifier)) {
            // The key is null because the result goes out through sendGetNotExitsItemSuccess, not
            // through the keyed onSuccess.
            getBookInfo(false, bookCompanyId, bookCompanyIdentifier, bookIdentifier, itemId, null, new VVPRequestCallback() {
                @Override
                public void onResponse(final String response) {
                    // Parsing is moved back onto the executor rather than done on the thread that
                    // delivers the callback.
                    MyApplication.instance.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only saves the book. Unlike createBookDetailAndUpdateItem, it
                                // does not look up pay or collection status and sends no
                                // updateItemSuccess broadcast.
                                BookDetail bookDetail = ResponseWorker.parseBookInfo(response, true);
                                if (bookDetail.serverStatus == 1) {
                                    BookStoreAndSetDAO.getInstance().insertOrUpdateBook(bookDetail.book);
                                    sendGetNotExitsItemSuccess(itemId, itemType);
                                }
                            } catch (Exception e) {
                                LogTool.error(e);
                            }
                        }
                    });
                }

                // Errors are ignored, so a failed refetch produces no broadcast at all.
                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * 根据专辑id请求专辑内容
     */
    private static void getSeriesInfoWhileSeriesOrSeriesBookNotExist(final int itemId, String seriesIdentifier, final int itemType) {
        // Also used for a series whose books are missing locally, so the whole series is saved
        // again.
        getSeriesInfo(false, itemId, seriesIdentifier, null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SeriesDetail seriesDetail = ResponseWorker.parseSeriesInfo(response, true);
                            if (seriesDetail.serverStatus == 1) {
                                // duplicate is false on this path.
                                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(seriesDetail.series, false);
                                sendGetNotExitsItemSuccess(itemId, itemType);
                            }
                        } catch (Exception e) {
                            LogTool.error(e);
                        }
                    }
                });
            }

            // As with the book refetch, a failed request is dropped silently.
            @Override
            public void onError() {

            }
        });
    }

    /**
     * 子线程上，解析书本json，在订阅详情页显示用
     */
    public static void parsePayFragmentBookInfo(final String response, final int userId, final boolean needUpdate) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // needUpdate decides both whether the book is saved and what value is echoed
                    // to the receiver.
                    BookDetail bookDetail = createBookDetailAndUpdateItem(response, userId, needUpdate);
                    if(bookDetail.serverStatus == 1) {
                        payFragGetBookSuccess(bookDetail, needUpdate);
                    } else {
                        // A non-1 server status is forwarded as-is, so the receiver can tell it
                        // apart from an exception, which reports 0.
                        payFragGetInfoFail(bookDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    /**
     * 子线程上，解析专辑json， 在订阅详情页显示用
     */
    public static void parsePayFragmentSeriesInfo(final String response, final int userId, final boolean needUpdate) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The series is saved with duplicate set to true, unlike the detail-screen
                    // path.
                    SeriesDetail seriesDetail = createSeriesDetailAndUpdateItem(response, userId, true, needUpdate);
                    if (seriesDetail.serverStatus == 1) {
                        payFragGetSeriesSuccess(seriesDetail, needUpdate);
                    } else {
                        payFragGetInfoFail(seriesDetail.serverStatus);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    payFragGetInfoFail(0);
                }
            }
        });
    }

    private static void payFragGetSeriesSuccess(SeriesDetail seriesDetail, boolean needUpdate) {
        Intent intent = new Intent("action_pay_frag_get_series_success");
        // The detail objects are sent as Intent extras, so they have to be Serializable.
        intent.putExtra("key_worker_data", seriesDetail);
        // Echoes needUpdate so the pay screen knows whether the item was also saved locally.
        intent.putExtra("key_worker_data_2", needUpdate);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void payFragGetBookSuccess(BookDetail bookDetail, boolean needUpdate) {
        Intent intent = new Intent("action_pay_frag_get_book_success");
        intent.putExtra("key_worker_data", bookDetail);
        intent.putExtra("key_worker_data_2", needUpdate);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * respStatus is either the server's status code or 0 after an exception.
     */
    private static void payFragGetInfoFail(int respStatus) {
        Intent intent = new Intent("action_pay_frag_get_info_fail");
        intent.putExtra("bundle_key_api_result", respStatus);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void sendGetNotExitsItemSuccess(int itemId, int itemType) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", itemId);
        // The item type goes under "bundle_key_item_key", which receivers must read with that
        // name.
        intent.putExtra("bundle_key_item_key", itemType);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void onFail(int errorCode, String key, int flag) {
        // The key suffix makes the action unique per caller. A receiver must register
        // "action_worker_detail_fail" plus the same key it passed in.
        Intent intent = new Intent("action_worker_detail_fail" +key);
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void onSuccess(int flag, String key, Serializable sr) {
        // The data may be a Long collection id, a BookDetail or a SeriesDetail, depending on which
        // method sent it. The flag tells them apart.
        Intent intent = new Intent("action_worker_detail_success" +key);
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_data", sr);
        BroadcastTool.sendLocalBroadcast(intent);
    }
    
    public static void setBookMark(BookDetail bookDetail, Context mContext, final ViewGroup vg, View bookMarkLayout, View bookMarkTitle, View.OnClickListener onClickListener) {
        // The literal text "null" is treated like an empty mark, hiding both the tag area and its
        // title.
        if (TextUtils.isEmpty(bookDetail.bookMark) || bookDetail.bookMark.equals("null")) {
            bookMarkLayout.setVisibility(View.GONE);
            bookMarkTitle.setVisibility(View.GONE);
        } else {
            bookMarkLayout.setVisibility(View.VISIBLE);
            bookMarkTitle.setVisibility(View.VISIBLE);
            // Old tag views are cleared first, so calling this again for the same group does not
            // add duplicate tags.
            vg.removeAllViews();
            // "a,b" gives two tags. String.split drops trailing empty pieces, so "a,b," also gives
            // two.
            String[] mVals = bookDetail.bookMark.split(",");
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (String mVal : mVals) {
                // Inflated with attachToRoot false so the group's layout params apply, then added
                // by hand below.
                TextView tv = (TextView) inflater.inflate(R.layout.item_book_detail_book_mark, vg, false);
                TextTool.setText(tv, mVal);
                // Every tag shares one click listener, so the listener has to work out which tag
                // was clicked from the view it receives.
                tv.setOnClickListener(onClickListener);
                vg.addView(tv);
            }
        }
    }

}
