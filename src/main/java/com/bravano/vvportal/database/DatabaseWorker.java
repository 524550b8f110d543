package com.bravano.vvportal.database;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Static entry points to the DAOs for screens and workers. Methods that declare SQLException run
 * on the caller's thread; the others may be called from the UI thread, do their database work on
 * MyApplication.instance.executorService (or at once where the order of writes matters) and only
 * log a failure.
 */
public final class DatabaseWorker {

    private DatabaseWorker() {
    }

    /**
     * Builds a WHERE clause matching any id of a comma separated id string, e.g. "1,2" with
     * "series_id" gives "series_id = 1 OR series_id = 2". Tokens that are not numbers are skipped;
     * with no id left the clause matches no row.
     */
    public static StringBuilder constructIdWithOrSql(String idStr, String colName) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(idStr)) {
            String[] ids = idStr.split(",");
            for (String idToken : ids) {
                String s = idToken.trim();
                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                int id;
                try {
                    id = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    continue;
                }

                if (sb.length() != 0) {
                    sb.append(" OR ");
                }
                sb.append(colName).append(" = ").append(id);
            }
        }

        // An empty selection would select every row.
        if (sb.length() == 0) {
            sb.append("1 = 0");
        }

        return sb;
    }

    ///////////////////////////////////////////////////////////////////////////
    // bookshelf
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the book (type 1) or series (type 2) to the member's shelf when it is not there yet.
     * After an add, the item's own data is fetched from the server if it is missing locally, since
     * the shelf shows only items whose book or series row exists.
     *
     * @return the new shelf row id, or -1 when nothing was added
     */
    public static long addCollSync(int memberId, int id, int type, int companyId, String companyIdentifier,
                                   String identifier) throws SQLException {
        long result = BookStoreAndSetDAO.getInstance().insertCollWithCollCheck(memberId, id, type);

        if (result != -1) {
            DetailWorker.checkItemExistByItemId(id, type, companyId, companyIdentifier, identifier);
        }

        return result;
    }

    /**
     * addCollSync on the executor.
     */
    public static void addCollAsync(final int memberId, final int id, final int type, final int companyId,
                                    final String companyIdentifier, final String identifier) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addCollSync(memberId, id, type, companyId, companyIdentifier, identifier);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Deletes the given books (type 1 items) from the current member's shelf.
     */
    public static void delCollBookFromList(final ArrayList<ShelfItem> toRemove) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().delCollBookFromList(toRemove);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Resets the new-book count of a shelved series to 0.
     */
    public static void setAddCountDef(final int seriesId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().setAddCountDef(seriesId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Deletes the current member's read records of a removed shelf item: the book itself, or
     * every book of the series.
     */
    public static void removeRecordByItem(ShelfItem item) {
        final ArrayList<Integer> bookIds = new ArrayList<>();

        if (item.type == 1) {
            bookIds.add(item.goods.id);
        } else {
            for (Book book : ((Series) item.goods).mBooks) {
                bookIds.add(book.id);
            }
        }

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().deleteReadRecordByIds(bookIds);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // viewer
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the book open in the viewer to the shelf of the member who has just logged in there.
     * A book actually added is remembered in MyApplication, so the shelf screens are told when the
     * viewer closes.
     */
    public static void viewerCollBook(final int bookId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long result = BookStoreAndSetDAO.getInstance().whetherAddCollInViewerLogin(bookId);
                    if (result != -1) {
                        MyApplication.instance.viewerCollBookId = bookId;
                        MyApplication.instance.viewerCollBookSuccess = true;
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Saves the page the member is reading. Written at once, so records of quick page turns are
     * stored in order.
     */
    public static void insertReadRecord(int bookId, int lastPageNo) {
        try {
            BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, lastPageNo);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // search
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Replaces the stored hot keywords.
     */
    public static void putKeywordList(ArrayList<String> keywordList) throws SQLException {
        BookStoreAndSetDAO.getInstance().putKeywordList(keywordList);
    }

    /**
     * Adds the word to the current member's search history, or moves it to the front.
     */
    public static void putSearchRecord(final String word) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().putSearchRecord(word);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // message
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Marks the member's message as read.
     */
    public static void setMessageReadById(final int msgId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().updateMessageReadById(msgId, memberId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // member
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Logs the stored accounts out, so the guest is restored at the next start.
     */
    public static void logout() throws SQLException {
        UserTokenDAO.getInstance().logout();
    }

    /**
     * Stores the member who has just logged in as the logged-in member.
     */
    public static void updateMemberWhenLogin(Member member) throws SQLException {
        UserTokenDAO.getInstance().updateMemberWhenLogin(member);
    }

    /**
     * Stores the fields refreshed by the user info request.
     */
    public static void updateMemberWhenGetUserInfo(Member member) throws SQLException {
        UserTokenDAO.getInstance().updateMemberWhenGetUserInfo(member);
    }

    /**
     * Stores the fields saved on the info page. A failure is only logged.
     */
    public static void updateMemberWhenSaveInfo(Member member) {
        try {
            UserTokenDAO.getInstance().updateMemberWhenSaveInfo(member);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }
}
