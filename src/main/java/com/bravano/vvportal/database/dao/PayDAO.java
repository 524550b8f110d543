/*
 * Keeps payment data in two tables of the local bookshelf database: "alipay" holds per-member
 * order rows with a numeric pay_status, and "buy_record" holds purchased items, where type 1 is
 * handled as a book and type 2 as a series. Each read runs a query through BookshelfDatabase,
 * reads a count or rows, and closes the database in a finally block. Writes are plain insert,
 * update or delete calls, and purchase writes first check whether the row exists. Purchases arrive
 * either from server messages or from server purchase lists; a newly recorded series from messages
 * triggers AlipayWorker.getBuyList to fetch the buy list again.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 和购买相关业务处理
 */
public class PayDAO {
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a reference to an object whose construction has not finished.
     */
    private volatile static PayDAO instance;

    /**
     * The outer null check skips locking once the instance exists. The inner check, made under the
     * class lock, stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static PayDAO getInstance() {
        if (instance == null) {
            synchronized (PayDAO.class) {
                if (instance == null) {
                    instance = new PayDAO();
                }
            }
        }
        return instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain a PayDAO.
     */
    private PayDAO() {}

    /**
     * 根据支付宝支付对象 插入或则更新数据库
     * 为支付宝下单作准备
     * @param alipayEntity 支付宝对象
     */
    public void insertOrUpdateAlipay(AlipayEntity alipayEntity) throws SQLException {

        // A row counts as existing only if id, type, member id and order number all match. If one
        // exists, it is reset to pay status 0 through updateAlipayOrder; otherwise a new row is
        // inserted.
        boolean alipayIsExist = getAlipayOrderCountAndPayStatus(alipayEntity.id, alipayEntity.type, alipayEntity.memberId, alipayEntity.outTradeNo) != 0;
        if (!alipayIsExist) {
            insertAlipayOrder(alipayEntity);
        }else {
            updateAlipayOrder(alipayEntity, 0);
        }
    }

    /**
     * 获取支付宝订单数量
     * @param id 对应id
     * @param type 类型
     * @param memberId 会员ID
     * @param orderNo 订单号
     * @return 订单数量
     */
    private int getAlipayOrderCountAndPayStatus(int id, int type, int memberId, String orderNo) throws SQLException {
        Cursor c = null;
        String selectionSQL = "id = ? and type = ? and member_id = ? and order_no = ?";
        String[] selectArgs = new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(memberId), orderNo};
        int result = 0;
        c = BookshelfDatabase.getInstance().query("alipay", new String[]{"id"}, selectionSQL, selectArgs, null, null, null);
        try {
            if (c != null) {
                result = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check alipay is exist", e);
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return result;
    }

    private void insertAlipayOrder(AlipayEntity alipayEntity) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", alipayEntity.id);
        contentValues.put("type", alipayEntity.type);
        contentValues.put("company_id", alipayEntity.companyId);
        contentValues.put("company_identifier", alipayEntity.companyIdentifier);
        contentValues.put("identifier", alipayEntity.identifier);
        contentValues.put("member_id", alipayEntity.memberId);
        // Pay status is stored as 2 only when the entity's payed field is 2; any other value, for
        // example 1, is stored as 0.
        contentValues.put("pay_status", alipayEntity.payed != 2 ? 0 : 2);
        contentValues.put("price", alipayEntity.price);
        contentValues.put("order_no", alipayEntity.outTradeNo);
        contentValues.put("time", alipayEntity.buyTime);
        contentValues.put("name", alipayEntity.name);
        BookshelfDatabase.getInstance().insert("alipay","id", contentValues);
    }

    /**
     * 更新支付宝订单
     * @param alipayParam 支付宝对象
     * @param payStatus 付款状态
     */
    public void updateAlipayOrder(AlipayEntity alipayParam,  int payStatus) throws SQLException {
        // The order number is not part of the match, so every alipay row for this member, id and
        // type receives the new status.
        String where = "member_id = ? and id = ? and type = ? ";
        String[] selectionArgs = {"" + alipayParam.memberId, "" + alipayParam.id, "" + alipayParam.type};

        ContentValues contentValues = new ContentValues();
        contentValues.put("pay_status" , payStatus);
        BookshelfDatabase.getInstance().update("alipay",contentValues,where,selectionArgs);
    }

    /**
     * 支付成功 更新支付宝支付状态
     */
    public void updateAlipayOrderSuccess(int type, int id, int userId) throws SQLException {
        ContentValues values = new ContentValues();
        String where = "type = ? and member_id = ? and id = ?";
        String[] selectionArgs = {"" + type, "" + userId, "" + id};

        values.put("pay_status" , 2);
        BookshelfDatabase.getInstance().update("alipay",values,where,selectionArgs);
    }

    /**
     * 删除对应的支付订单
     */
    public void deleteAlipayOrderByMember(int id, int type, int userId) throws SQLException {
        String where = "id = ? and type = ? and member_id = ?";
        String[] selectionArgs = {"" + id, "" + type, "" + userId};
        BookshelfDatabase.getInstance().delete("alipay",where,selectionArgs);
    }

    /**
     *  根据用户ID 删除支付订单
     */
    public void deleteAlipayOrderByMember(int userId) throws SQLException {
        String where = "member_id = ?";
        String[] selectionArgs = {"" + userId};

        BookshelfDatabase.getInstance().delete("alipay",where,selectionArgs);
    }

    /**
     * 判断当前是否有未支付完成的订单
     * @return true: 有未支付完成的订单 false:没有未支付完成的订单
     */
    public boolean hasErrorPayOrder(int userId) throws SQLException {
        Cursor c = null;

        // Before counting, rows with pay_status 1 are deleted for every member, not only userId.
        // The count then covers only this member's rows with status 3 or 0, and any such row makes
        // the method return true.
        BookshelfDatabase.getInstance().delete("alipay","pay_status = 1", null);

        String selectionSQL = "member_id = ? and (pay_status = ? or pay_status = ?)";
        String[] selectArgs = new String[]{String.valueOf(userId),String.valueOf(3), String.valueOf(0)};
        int result = 0;
        c = BookshelfDatabase.getInstance().query("alipay", new String[]{"id"}, selectionSQL, selectArgs, null, null, null);
        try {
            if (c != null) {
                result = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to delete fail alipay", e);
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return result != 0;
    }

    /**
     * 获取支付成功的订单
     *
     */
    public ArrayList<AlipayEntity> getSuccessOrderList(int userId) throws SQLException {
        // Reads type, id and order_no from each of the member's rows with pay_status 2. Each
        // AlipayEntity gets only those three values plus userId; every other constructor argument
        // is an empty string or zero.
        Cursor c = null;
        AlipayEntity alipayEntity;
        String selectionSQL = "member_id = ? AND pay_status = ?";
        String[] selectArgs = new String[]{String.valueOf(userId),String.valueOf(2)};
        ArrayList<AlipayEntity> alipaySuccess = new ArrayList<>();
        c = BookshelfDatabase.getInstance().query("alipay", new String[]{"type", "id", "order_no"}, selectionSQL, selectArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("type"));
                    int id = c.getInt(c.getColumnIndex("id"));
                    String orderNO = c.getString(c.getColumnIndex("order_no"));
                    alipayEntity = new AlipayEntity(0,
                            "",
                            "",
                            "",
                            orderNO,
                            "",
                            0,
                            userId,
                            id,
                            type,
                            0,
                            0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "");
                    alipaySuccess.add(alipayEntity);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get alipay alipaySuccess list", e);
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return alipaySuccess;
    }

    /**
     * 获取当前会员已购买系列中包含的书籍ID, 以逗号分隔
     */
    public String getPayedSeriesBookIdStr() throws SQLException {
        // The joined rows come from the member in MyApplication.instance.member, not from a
        // parameter, and only buy_record rows of type 2 whose id equals the series' series_id are
        // joined.
        Cursor c = null;
        String seriesBookId = "";
        StringBuilder seriesIds = new StringBuilder();

        //会员id , 系列类型
        String sql = " SELECT s.series_book_id FROM series AS s  INNER JOIN buy_record AS b ON b.member_id = ? AND b.type = ? " +
                " AND s.series_id = b.id ";
        String[] p = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(2)};

        c = BookshelfDatabase.getInstance().rawQuery(sql, p);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    // Each non-empty series_book_id is appended followed by a comma. For example,
                    // values "12" and "15" build "12,15,", which becomes "12,15" after the trim
                    // below. When nothing matches, the result is "".
                    seriesBookId = c.getString(c.getColumnIndex("series_book_id"));
                    if (!TextUtils.isEmpty(seriesBookId))
                        seriesIds.append(seriesBookId).append(",");
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get payed series book id str", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        // The guard keeps deleteCharAt from running on an empty builder, where index -1 would
        // throw.
        if (seriesIds.length() != 0) {
            seriesIds.deleteCharAt(seriesIds.length() - 1);
        }
        return seriesIds.toString();
    }

    /**
     * 获取Item对应的购买状态
     * @param userId 用户ID
     * @param id id
     * @param type 类型
     * @param seriesStr 已购买系列中包含的书籍ID
     *      @return 1未付款 2付款
     */
    public int getItemPayStatus(int userId, int id, int type, String seriesStr) throws SQLException {
        //书籍属于已购买的系列时 视为已购买
        if (type == 1 && !TextUtils.isEmpty(seriesStr)) {
            String[] seriesArr = seriesStr.split(",");
            ArrayList<String> getRidList = new ArrayList<>();
            Collections.addAll(getRidList, seriesArr);
            if (!getRidList.isEmpty() && getRidList.contains(String.valueOf(id))) {
                return 2;
            }
        }

        // Falls back to buy_record and matches type, id and member under the current app's company
        // id. Any row found means 2 (paid); none means 1 (unpaid).
        String selectionSQL = "type = ? AND id = ? AND member_id = ? AND buy_company_id = ?";
        String[] selectArgs = new String[]{String.valueOf(type), String.valueOf(id), String.valueOf(userId), String.valueOf(MyApplication.instance.appInfo.companyId)};
        int result = 0;
        Cursor c = null;
        c = BookshelfDatabase.getInstance().query("buy_record", new String[]{"id"}, selectionSQL, selectArgs, null, null,null);
        try {
            if (c != null) {
                result = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get bs payed", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return result != 0 ? 2 : 1;
    }

    /**
     * 获取所有购买记录
     *
     * @return 购买记录
     */
    public ArrayList<Purchase> getPurchaseInBookStore() throws SQLException {
        // Lists the current member's purchases under the current app company, newest first by
        // time.
        ArrayList<Purchase> purchases = new ArrayList<>();
        Cursor c = null;
        String selectionSQL = "member_id = ? AND buy_company_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(MyApplication.instance.member.id),String.valueOf(MyApplication.instance.appInfo.companyId)};
        String[] columns = new String[] {"id", "type", "company_id", "company_identifier", "identifier", "price", "time", "name", "author", "cover", "category_name", "buy_company_id"};

        c = BookshelfDatabase.getInstance().query("buy_record", columns, selectionSQL, selectionArgs, null, null, "time DESC");
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double price = c.getDouble(c.getColumnIndex("price"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String category_name = c.getString(c.getColumnIndex("category_name"));
                    String cover = c.getString(c.getColumnIndex("cover"));
                    String author = c.getString(c.getColumnIndex("author"));
                    long time = c.getLong(c.getColumnIndex("time"));
                    int companyId = c.getInt(c.getColumnIndex("company_id"));

                    String company_identifier = c.getString(c.getColumnIndex("company_identifier"));
                    String identifier = c.getString(c.getColumnIndex("identifier"));
                    int buyCompany = c.getInt(c.getColumnIndex("buy_company_id"));

                    // Each row triggers a separate download-status lookup, which may run further
                    // database queries while this cursor is still being read.
                    int downStatus = getItemDownStatus(id, type);

                    Purchase purchase = new Purchase(id, identifier, companyId, company_identifier, buyCompany, type, time, name, cover, author, category_name, price, downStatus);
                    purchases.add(purchase);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get purchase", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return purchases;
    }

    /**
     * 根据 购藏集合 获取系列 的商品集合
     * @param purchaseArrayList 购买记录集合
     * @return  Goods List
     */
    public ArrayList<Goods> getSeriesGoodsListByPurchase(ArrayList<Purchase> purchaseArrayList) throws SQLException {
        // The returned list matches the input list in length and order. Series purchases get their
        // loaded Series, and every other purchase gets an empty Book placeholder so that positions
        // still line up.
        ArrayList<Goods> goodsArrayList = new ArrayList<>(); //系列--Goods 集合
        Series series = null; //系列

        for (Purchase purchase : purchaseArrayList) {
            if (purchase.type == 2) {
                //购藏列表---系列
                String seriesBookId = PayDAO.getInstance().getPayedSeriesBookIdStr();

                series = BookStoreAndSetDAO.getInstance().getSeriesById(purchase.id
                        , 1
                        , false
                        , seriesBookId
                        , true
                        , -1);

                goodsArrayList.add(series);
            }else {
                goodsArrayList.add(new Book()); //这里顺序存放一个空Book对象
            }
        }
        return goodsArrayList;
    }

    /**
     * 获取ItemDownStatus 状态
     * @param id ID
     * @param type 类型
     * @return 状态值
     */
    private int getItemDownStatus(int id, int type) throws SQLException {
        // Type 1 reads dStatus from the book's download info. Any other type is loaded as a
        // series, and the first element of the array from calculateSeriesDownloadStatus is taken.
        BookDownloadInfo dInfo;
        int downStatus;

        if (type == 1) {
            dInfo = BookViewerWorker.getInstance().getBookDownloadInfo(id);
            downStatus = dInfo.dStatus;
        }else {
            Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id
                    , 1
                    , false
                    , ""
                    , true
                    , -1);
            int[] status = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, -1);
            downStatus = status[0];
        }
        return downStatus;
    }

    /**
     * 插入或则更新购买记录
     * @param type 类型
     * @param id id
     * @param userId 会员ID
     * @param companyId 版权方ID
     * @param contentCompanyIdentifier 版权方Identifier
     * @param identifier 标识符
     * @param buyTime 购买时间
     * @param price 价格
     * @param title 标题
     * @param cover 封面
     * @param category 目录名
     * @param author 作者
     */
    public void insertOrUpdatePurchase(int type, int id, int userId, int companyId, String contentCompanyIdentifier, String identifier,
            String title, long buyTime, double price, String author, String category, String cover) throws SQLException {
        // The columns put here are the only ones an update changes; id, member, type, author,
        // cover and category of an existing row are left as stored.
        ContentValues contentValues = new ContentValues();

        contentValues.put("buy_company_id", MyApplication.instance.appInfo.companyId);
        contentValues.put("company_id",companyId);
        contentValues.put("company_identifier", contentCompanyIdentifier);
        contentValues.put("identifier",identifier);
        contentValues.put("time",buyTime);
        contentValues.put("price",price);
        contentValues.put("name",title);

        boolean purchaseIsExit = purchaseIsExist(id, type, userId);//检测是否存在

        if (purchaseIsExit) {
            // The update matches on the current app's company id, the same key purchaseIsExist
            // checked.
            BookshelfDatabase.getInstance().update("buy_record", contentValues, "id = ? AND type = ? AND member_id = ? AND buy_company_id = ?", new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(userId), String.valueOf(MyApplication.instance.appInfo.companyId)});
        }else {
            contentValues.put("id", id);
            contentValues.put("member_id", userId);
            contentValues.put("type", type);
            // On insert, author, cover and category are added only when non-empty, so empty values
            // leave those columns unset in the new row.
            if (!TextUtils.isEmpty(author)) {
                contentValues.put("author", author);
            }
            if (!TextUtils.isEmpty(cover)) {
                contentValues.put("cover", cover);
            }
            if (!TextUtils.isEmpty(category)) {
                contentValues.put("category_name", category);
            }
            BookshelfDatabase.getInstance().insert("buy_record","id",contentValues);
        }
    }

    /**
     * 根据 服务器消息集合 插入或者更新购买记录
     * @param msgList 消息集合
     */
    public void insertOrUpdatePurchaseByMsgList(ArrayList<Message> msgList,int userId) throws SQLException {
        ContentValues contentValues = new ContentValues();
        String seriesStr = "";
        boolean packageBuyFlag = false;
        // The database is opened here and closed in the finally below, around the whole message
        // loop.
        BookshelfDatabase.getInstance().openDatabase();

        // The paid series string is computed once, for the member in MyApplication, and shared by
        // every message in the loop. Meanwhile each pay-status check uses the message's own
        // memberId.
        seriesStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        try {
            // Messages without goods are skipped. A message is recorded only when its goods report
            // payed 2 and buy_record does not yet show it as paid (status 1). Books are stored as
            // type 1 with their author; series are stored as type 2 with no author.
            for (Message msg : msgList) {
                if (msg.goods == null) {
                    continue;
                }

                if (msg.goods instanceof Book) {
                    if (msg.goods.payed == 2 && getItemPayStatus(msg.memberId, msg.goods.id, 1, seriesStr) == 1) {
                        insertBuyRecordBuyMsg(msg.memberId, contentValues, msg, 1, ((Book) msg.goods).author, (""));
                    }
                }else if (msg.goods instanceof Series) {
                    if (msg.goods.payed == 2 && getItemPayStatus(msg.memberId, msg.goods.id, 2, seriesStr) == 1) {
                        insertBuyRecordBuyMsg(msg.memberId, contentValues, msg, 2, "", "");
                        // Set only when a series row was actually written, so the buy-list refresh
                        // below runs at most once per call, after the database is closed.
                        packageBuyFlag = true;
                    }
                }
            }
        }catch (Exception e) {
            throw new SQLException("insert or update purchase by msg list error", e);
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }


        //购买了任意的系列 从服务器重新获取购买列表
        if (packageBuyFlag) {
            AlipayWorker.getBuyList(userId);
        }
    }

    /**
     * 根据 购买消息 插入或则更新购买记录
     *
     * @param msg 消息
     * @param buy_type 购买类型
     * @param author 作者
     * @param category 目录名
     */
    private void insertBuyRecordBuyMsg(int userId, ContentValues contentValues,Message msg, int buy_type, String author, String category) throws SQLException {
        // Records built from messages always store 0 as the buy time, and the buy company is the
        // current app's company id.
        setBuyRecordValues(userId, contentValues, MyApplication.instance.appInfo.companyId, msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier,
                (long) (0), msg.goods.name, msg.goods.id, buy_type, author, msg.goods.cover, category);

        updateOrInsertBuyRecord(userId, contentValues, msg.goods.id, buy_type);
    }

    /**
     * The caller's ContentValues is refilled in place.
     */
    private void setBuyRecordValues(int userId, ContentValues contentValues,
                                     int buyCompanyId, int companyId,
                                     String companyIdentifier, String identifier,
                                     long buyTime, String name,
                                     int id, int type,
                                     String author,
                                     String cover, String category) {

        // Clearing matters because one ContentValues is reused across loop iterations; without it,
        // an author or cover from a previous item would carry over into the next row.
        contentValues.clear();
        contentValues.put("company_id", companyId);
        contentValues.put("buy_company_id", buyCompanyId);
        contentValues.put("company_identifier", companyIdentifier);
        contentValues.put("identifier", identifier);
        contentValues.put("time", buyTime);
        contentValues.put("name", name);

        contentValues.put("id", id);
        contentValues.put("member_id", userId);
        contentValues.put("type", type);

        // Optional text fields are written only when non-empty, so an empty author never
        // overwrites a stored one on update.
        if (!TextUtils.isEmpty(author)) {
            contentValues.put("author", author);
        }
        if (!TextUtils.isEmpty(cover)) {
            contentValues.put("cover", cover);
        }
        if (!TextUtils.isEmpty(category)) {
            contentValues.put("category_name", category);
        }
    }

    /**
     * 根据服务器数据 插入或则更新购买记录
     * @param serverPurchase 服务器返回结果
     */
    public void insertOrUpdatePurchaseByList(ArrayList<Purchase> serverPurchase, int userId) throws SQLException {
        // Unlike the message path, each server purchase keeps its own buyCompanyId and buyTime.
        ContentValues contentValues = new ContentValues();

        for (Purchase purchase : serverPurchase) {
            setBuyRecordValues(userId, contentValues, purchase.buyCompanyId, purchase.companyId, purchase.companyIdentifier, purchase.identifier,
                    purchase.buyTime, purchase.name, purchase.id, purchase.type, purchase.author, purchase.cover, purchase.category);
            updateOrInsertBuyRecord(userId, contentValues, purchase.id, purchase.type);
        }
    }

    /**
     * 根据购买信息存在 更新或则插入购买信息
     * @param contentValues 变量值
     * @param id id
     * @param type 类型
     */
    private void updateOrInsertBuyRecord(int userId, ContentValues contentValues, int id, int type) throws SQLException {

        // Existence is decided by purchaseIsExist, which includes the current app company id. The
        // update itself matches only id, type and member.
        boolean isExist = purchaseIsExist(id, type, userId);
        if (isExist) {
            BookshelfDatabase.getInstance().update("buy_record",
                    contentValues, "id = ? AND type = ? AND member_id = ?", new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(userId)});
        }else {
            BookshelfDatabase.getInstance().insert("buy_record", "id", contentValues);
        }
    }

    /**
     * 检查购买信息是否存在
     * @param id id
     * @param type 类型
     * @return 是否存在
     */
    public boolean purchaseIsExist(int id, int type, int userId) throws SQLException {
        // True when buy_record has a row for this id, type and member under the current app's
        // company id.
        String selectionSQL = "id = ? AND type = ? AND member_id = ? AND buy_company_id =?";
        String[] selectArgs = new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(userId), String.valueOf(MyApplication.instance.appInfo.companyId)};
        Cursor c = null;
        boolean isExit = false;
        c = BookshelfDatabase.getInstance().query("buy_record", new String[]{"id"}, selectionSQL, selectArgs, null, null, null);
        try {
            if (c != null) {
                isExit = c.getCount() != 0;

                c.close();
            }

        }catch (Exception e) {
            throw new SQLException("fail purchase is exist", e);
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return isExit;
    }

    /**
     * 删除游客账号下的购买记录和支付宝订单
     * @param loginMemberId 登录账号id
     */
    public void deleteGuestPurchase(int loginMemberId) throws SQLException {
        Cursor cc = null;
        int guestId = -1;
        // Takes the member_id of the first member row with member_type 2. The -1 start value
        // stands for no such row, and then nothing is deleted.
        cc = BookshelfDatabase.getInstance().query("member", new String[] {"member_id"}, "member_type = ?", new String[]{String.valueOf(2)}, null, null, null);
        try {
            if (cc != null) {
                if (cc.moveToNext()) {
                    guestId = cc.getInt(cc.getColumnIndex("member_id"));
                }
                cc.close();
            }
        }catch (Exception e) {
            // The error is logged, then a new SQLException is thrown without the original cause
            // attached.
            LogTool.error(e);
            throw new SQLException("delete guest purchase error");
        }finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        if (guestId != -1) {
            String where = "member_id = ?";
            ContentValues cv = new ContentValues();
            cv.put("member_id", loginMemberId);
            // Deletes every buy_record row of that member. The ContentValues built just above is
            // not passed to any call.
            BookshelfDatabase.getInstance().delete("buy_record", where, new String[]{String.valueOf(guestId)});

            //删除支付宝订单
            PayDAO.getInstance().deleteAlipayOrderByMember(guestId);
        }
    }
}
