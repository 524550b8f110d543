/*
 * Acts as a retained, view-less data holder that answers requests sent as local broadcasts. Each
 * "get" action reaching DataFragReceiver is dispatched to a handler that loads data through a DAO
 * on the application's shared executor and replies with a matching "return" broadcast. The pop,
 * category, rec and book-set lists are cached in fields and reused unless the request forces a
 * database read; the category, rec and book-set replies carry only flags, so listeners must read
 * those lists through the public getters. The fragment also keeps a bookshelf blur bitmap, a
 * single cover blur bitmap and a pager position array in memory for other screens. The receiver is
 * registered in onCreate and unregistered in onDestroy, so requests are answered only while the
 * fragment exists.
 */
package com.bravano.vvportal.controller.fragment.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DataFragment extends VVPBaseFragment {
    /**
     * Actions come in request/response pairs: a client broadcasts the GET action and listens for
     * the RETURN action. Only the GET actions are added to the receiver's filter, so this fragment
     * never handles its own replies.
     */
    public static final String ACTION_GET_SERVICE_DATA = "action_get_service_data";
    public static final String ACTION_RETURN_SERVICE_DATA = "action_return_service_data";

    public static final String ACTION_GET_POP_DATA = "action_get_pop_data";
    public static final String ACTION_RETURN_POP_DATA = "action_return_pop_data";

    public static final String ACTION_GET_CATEGORY_DATA = "action_get_category_data";
    public static final String ACTION_RETURN_CATEGORY_DATA = "action_return_category_data";

    public static final String ACTION_GET_REC_DATA = "action_get_rec_data";
    public static final String ACTION_RETURN_REC_DATA = "action_return_rec_data";

    public static final String ACTION_GET_BOOK_SET_DATA = "action_get_book_set_data";
    public static final String ACTION_RETURN_BOOK_SET_DATA = "action_return_book_set_data";

    /**
     * Created and registered in initReceiver; onDestroy unregisters this same instance, so the
     * field must not be reassigned in between.
     */
    private DataFragReceiver mReceiver;

    /**
     * Held only in memory, so it lasts across activity recreation through setRetainInstance but is
     * lost when the process dies.
     */
    private Bitmap bookshelfBlurBitmap;

    /**
     * Single-entry cache: singleBlurBitmap is returned only for the cover URL stored alongside it.
     */
    private String singleBlurUrl;
    private Bitmap singleBlurBitmap;

    /**
     * Cached lists, null until their first load and replaced wholesale by a worker thread on each
     * database read.
     */
    private ArrayList<Channel> recData;
    private ArrayList<Channel> popData;
    private ArrayList<Category> categoryData;
    private ArrayList<Channel> bookSetData;

    /**
     * Caller-owned pager positions, stored by reference as handed in by savePagePositionArray.
     */
    private SparseIntArray holderPositionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the cached lists and bitmaps when the activity is recreated; a retained fragment
        // does not run onCreate again, so the receiver is registered once per instance.
        setRetainInstance(true);
        initReceiver();
    }

    @Override
    public void onDestroy() {
        // Without this call the registration made in initReceiver would outlive the fragment and
        // keep delivering requests to it.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mReceiver = new DataFragReceiver();

        // Every action added here needs a case in onReceive; one that has no case falls into the
        // default branch and is silently ignored.
        mFilter.addAction(ACTION_GET_BOOK_SET_DATA);

        mFilter.addAction(ACTION_GET_REC_DATA);

        mFilter.addAction(ACTION_GET_POP_DATA);

        mFilter.addAction(ACTION_GET_CATEGORY_DATA);

        mFilter.addAction(ACTION_GET_SERVICE_DATA);

        // These actions have no constants, so senders must use exactly the same string literals
        // for their requests to be matched.
        mFilter.addAction("action_bs_get_data");

        mFilter.addAction("action_bs_series_get_data");

        mFilter.addAction("action_per_get_purchase");

        mFilter.addAction("action_per_get_msg");

        mFilter.addAction("action_search_get_keyword");
        mFilter.addAction("action_search_get_record");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    public void saveBookshelfBlurBitmap(Bitmap mBlurBM) {
        bookshelfBlurBitmap = mBlurBM;
    }

    public Bitmap getBookshelfBlurBitmap() {
        return bookshelfBlurBitmap;
    }

    public void clearBookshelfBlurBitmap() {
        bookshelfBlurBitmap = null;
    }

    public void savePagePositionArray(SparseIntArray holderPositionList) {
        this.holderPositionList = holderPositionList;
    }

    public SparseIntArray getPagePositionArray() {
        return holderPositionList;
    }

    public Bitmap getSingleBlurBitmap(String bookCoverUrl) {
        // A null or empty stored URL never matches, so nothing is returned before the first save.
        // Example: after saving under "a.jpg", a lookup for "a.jpg" returns the bitmap and a
        // lookup for "b.jpg" returns null.
        if (!TextUtils.isEmpty(singleBlurUrl) && singleBlurUrl.equals(bookCoverUrl)) {
            return singleBlurBitmap;
        }
        return null;
    }

    public void setSingleBlurBitmap(Bitmap bm, String coverUrl) {
        // Overwrites the previous pair, so only the most recently saved cover keeps its bitmap.
        singleBlurBitmap = bm;
        singleBlurUrl = coverUrl;
    }

    /**
     * Non-static inner class so the handlers it calls can read and write the fragment's cache
     * fields.
     */
    class DataFragReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits the listed non-null actions, so the string switch always
            // receives a non-null value.
            switch (action) {
                case ACTION_GET_SERVICE_DATA:
                    returnServiceData(intent);
                    break;
                case ACTION_GET_BOOK_SET_DATA:
                    returnBookSetData(intent);
                    break;
                case ACTION_GET_REC_DATA:
                    returnRecData(intent);
                    break;
                case ACTION_GET_CATEGORY_DATA:
                    returnCategoryData(intent);
                    break;
                case ACTION_GET_POP_DATA:
                    returnPopData(intent);
                    break;
                case "action_bs_get_data":
                    handleGetBSData(intent);
                    break;
                case "action_bs_series_get_data":
                    handleGetBSSeriesData(intent);
                    break;
                case "action_per_get_purchase":
                    handleGetPurchase(intent);
                    break;
                case "action_per_get_msg":
                    handleGetMsg(intent);
                    break;
                case "action_search_get_keyword":
                    handleGetKeyword();
                    break;
                case "action_search_get_record":
                    handleGetSearchRecord();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleGetSearchRecord() {
        // The DAO query runs off the main thread and the reply is sent from the worker thread. On
        // an exception the error is logged and no reply is sent, so the requester gets nothing
        // back.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> searchRecord = BookStoreAndSetDAO.getInstance().getSearchRecord();
                    sendSearchRecord(searchRecord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Search records and keywords share the extra key "key_data_frag_data"; a listener tells them
     * apart only by the action.
     */
    private void sendSearchRecord(ArrayList<String> searchRecord) {
        Intent i = new Intent("action_search_return_record");
        i.putExtra("key_data_frag_data", searchRecord);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetKeyword() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywordList = BookStoreAndSetDAO.getInstance().getKeywordList();
                    sendKeyword(keywordList);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendKeyword(ArrayList<String> keywordList) {
        Intent i = new Intent("action_search_return_keyword");
        i.putExtra("key_data_frag_data", keywordList);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetMsg(Intent intent) {
        // Member id and type are read on the receiving thread before the task is queued, so the
        // query uses the member as of the request.
        final int memberId = MyApplication.instance.member.id;
        final int memberType = MyApplication.instance.member.type;
        // The scroll flag is echoed unchanged in the reply, letting the requester decide what to
        // do once data arrives.
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Message> message = BookStoreAndSetDAO.getInstance().getMessage(memberId, memberType);
                    sendMsg(message, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendMsg(ArrayList<Message> message, boolean scroll) {
        Intent i = new Intent("action_per_return_msg");
        i.putExtra("key_data_frag_data", message);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void returnServiceData(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike handleGetMsg, the member id here is read inside the task, that is,
                    // when the task runs rather than when the request arrives.
                    ArrayList<ArrayList<ServiceModel>> serviceList = BookStoreAndSetDAO.getInstance().getServiceList(MyApplication.instance.member.id);
                    sendService(serviceList, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendService(ArrayList<ArrayList<ServiceModel>> serviceList, boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_SERVICE_DATA);
        i.putExtra("key_data_frag_data", serviceList);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);

        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetPurchase(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Purchase> purchase = PayDAO.getInstance().getPurchaseInBookStore();
                    // The goods are looked up from the purchase list loaded just above, so both
                    // reply extras come from the same query result.
                    ArrayList<Goods> seriesGoodsList = PayDAO.getInstance().getSeriesGoodsListByPurchase(purchase);
                    sendPurchase(purchase, seriesGoodsList, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendPurchase(ArrayList<Purchase> purchase, ArrayList<Goods> seriesGoodsList, boolean scroll) {
        Intent i = new Intent("action_per_return_purchase");
        i.putExtra("key_data_frag_data", purchase);
        i.putExtra("key_data_frag_data_2", seriesGoodsList);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);

        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSSeriesData(Intent intent) {
        // -1 marks a missing series id, and such a request is dropped without any reply; a missing
        // pay status defaults to 1.
        int id = intent.getIntExtra("key_bookshelf_series_id", -1);
        int payed = intent.getIntExtra("key_bookshelf_pay_status", 1);
        if (id != -1) {
            getShelfSeriesFragData(id, payed);
        }
    }

    private void getShelfSeriesFragData(final int id, final int payed) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override public void run() {
                try {
                    String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                    Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id, payed, true, payedSeriesBookIdStr, true, -1);

                    // A series with an empty bookIdStr is sent as null, so the listener receives a
                    // null extra instead of a series that lists no books.
                    if (TextUtils.isEmpty(series.bookIdStr)) {
                        series = null;
                    }

                    sendShelfSeriesFragData(series);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendShelfSeriesFragData(Series series) {
        Intent i = new Intent("action_bs_series_return_data");
        i.putExtra("key_data_frag_data", series);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSData(Intent intent) {
        // The update flag is passed through and echoed in the reply under the same key.
        boolean update = intent.getBooleanExtra("key_bs_update_flag", false);
        getShelfData(update);
    }

    private void getShelfData(final boolean updateFlag) {
        final int memberId = MyApplication.instance.member.id;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, ArrayList> dataMap = BookshelfDAO.getInstance().getShelfData(memberId);
                    // The map values are raw lists; the comparator below casts the "shelf" entries
                    // to ShelfItem.
                    ArrayList shelfData = dataMap.get("shelf");

                    if (shelfData != null) {
                        Collections.sort(shelfData, new Comparator<ShelfItem>() {
                            @Override
                            public int compare(ShelfItem lhs, ShelfItem rhs) {
                                // Sorts by addTime, newest first. Example: items with addTime 100
                                // and 200 give compare(100-item, 200-item) = 200 - 100 = 100,
                                // which is positive, so the 200 item comes first.
                                return (int) (rhs.addTime - lhs.addTime);
                            }
                        });
                    }

                    // The record list is sent as found in the map, without sorting and without a
                    // null check.
                    ArrayList readRecord = dataMap.get("record");
                    sendShelfData(updateFlag, shelfData, readRecord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendShelfData(boolean updateFlag, ArrayList shelfData, ArrayList readRecord) {
        Intent i = new Intent("action_bs_return_data");
        i.putExtra("key_data_frag_data", shelfData);
        i.putExtra("key_data_frag_data_2", readRecord);
        i.putExtra("key_bs_update_flag", updateFlag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void returnPopData(Intent intent) {
        // The cache is reused only when no database read is forced and the list is non-empty. An
        // empty list counts as missing, so it is reloaded on every request; for example, a cached
        // list of size 0 always takes the executor branch.
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if (!whetherGetDbData && popData != null && !popData.isEmpty()) {
            // On a cache hit the reply is sent synchronously on the receiving thread; on a miss it
            // is sent later from the worker thread.
            sendNotificationPopData(scroll);
        } else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The field is replaced before the reply is built, because the send method
                        // reads popData rather than taking the list as an argument.
                        popData = BookStoreAndSetDAO.getInstance().getChannelData(2);
                        sendNotificationPopData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }

                }
            });
        }
    }

    private void sendNotificationPopData(boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_POP_DATA);
        // Unlike the category, rec and book-set replies, this one carries the list itself in the
        // intent.
        i.putExtra("key_data_frag_data", popData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Returns the cached list itself, so callers see whatever list the last load assigned.
     */
    public ArrayList<Channel> getPopData() {
        return popData;
    }

    private void returnCategoryData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // Same cache rule as returnPopData: a forced read, a null list or an empty list each
        // trigger a reload.
        if (!whetherGetDbData && categoryData != null && !categoryData.isEmpty()) {
            sendNotificationCategoryData(scroll);
        } else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        categoryData = BookStoreAndSetDAO.getInstance().getCategories();
                        sendNotificationCategoryData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    private void sendNotificationCategoryData(boolean scroll) {
        // No data extra is attached; a listener receiving this action reads the list through
        // getCategoryData.
        Intent i = new Intent(ACTION_RETURN_CATEGORY_DATA);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Category> getCategoryData() {
        return categoryData;
    }

    private void returnRecData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        // The clear flag is not used here and is only forwarded unchanged in the reply.
        final boolean whetherClear = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if (!whetherGetDbData && recData != null && !recData.isEmpty()) {
            sendNotificationRecData(whetherClear, scroll);
        } else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Assigned before the reply is sent, so a listener calling getRecData
                        // after receiving it sees the new list.
                        recData = BookStoreAndSetDAO.getInstance().getChannelData(1);
                        sendNotificationRecData(whetherClear, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * Carries only the two flags; the list is reached through getRecData.
     */
    private void sendNotificationRecData(boolean whetherClear, boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_REC_DATA);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        i.putExtra("bundle_key_whether_clear_pager_position_array", whetherClear);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Channel> getRecData() {
        return recData;
    }

    private void returnBookSetData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", false);
        final boolean whetherClear = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // Same cache rule as the other lists: the database is read when forced or when the cached
        // list is null or empty.
        if (!whetherGetDbData && bookSetData != null && !bookSetData.isEmpty()) {
            sendNotificationBookSet(whetherClear, scroll);
        } else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        bookSetData = BookStoreAndSetDAO.getInstance().getBookSetData(5);
                        sendNotificationBookSet(whetherClear, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * Like the rec reply, it holds only flags, and listeners read the list with getBookSetData.
     */
    private void sendNotificationBookSet(boolean whetherClear, boolean scroll) {
        Intent i = new Intent(ACTION_RETURN_BOOK_SET_DATA);
        i.putExtra("bundle_key_whether_clear_pager_position_array", whetherClear);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Returns the live cached list, which stays null until a first load completes.
     */
    public ArrayList<Channel> getBookSetData() {
        return bookSetData;
    }

}
