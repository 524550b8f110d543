/*
 * Static helpers for the bookshelf screen. They consume the long-press flag, decide from charge
 * type, payment state and member type whether reading progress may change, and run background jobs
 * that delete collections, fetch and store the purchase list, and map series to book ids. Job
 * outcomes are sent as local broadcasts, "action_worker_bs_success" or "action_worker_bs_fail",
 * carrying the caller's flag. Request-level failures go to the optional OnResponseErrorListener
 * instead. Fetch jobs chain on the executor: a RequestWorker call, then a parse task posted again
 * to the executor, then the broadcast, with flag 71 for the purchase list and 73 for series book
 * ids.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.HashMap;

public class BookshelfWorker {

	public interface OnResponseErrorListener {
		void onError();
	}

	/**
	 * 如果长按标志位为true 则返回true
	 */
	public static boolean checkLongClick(OnBSLongClickListener bookshelfActivityInterface) {
		// When a long press is active, the flag is cleared and hidden and true is returned, so the
		// caller skips its normal click handling once.
		if (bookshelfActivityInterface.getLongClickFlag()) {
			bookshelfActivityInterface.hideLongClickFlag();
			bookshelfActivityInterface.setLongClickFlag(false, -1);
			return true;
		}
		return false;
	}

	/**
	 * 根据收费类型和购买状态判断是否可以更改阅读进度
	 */
	public static boolean whetherChangeProgress(ShelfItem item) {
		int charge;
		// A series is always treated as charge 3, so it passes only when paid (payed == 2). For
		// example, a series with payed 0 returns false.
		if (item.type == 1) {
			charge = ((Book) item.goods).charge;
		} else {
			charge = 3;
		}
		if (charge == 3) {
			return item.goods.payed == 2;
		} else if (charge == 2) {
			return item.goods.payed == 2 || MyApplication.instance.member.type != 2;
		}
		return true;
	}

	/**
	 * Same rule as the ShelfItem overload's book branch, applied to a Book directly.
	 */
	public static boolean whetherChangeProgress(Book book) {
		int charge = book.charge;

		if (charge == 3) {
			if (book.payed == 2) {
				return true;
			} else {
				return false;
			}
		} else if (charge == 2) {
			return book.payed == 2 || MyApplication.instance.member.type != 2;
		}

		return true;
	}

	/**
	 * 删除收藏
	 */
	public static void handleDelColl(final int flag, final int position, final int itemId, final int type, final int memberId) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// -1 in any id is treated as missing, and the job reports failure without
					// touching the database.
					if (memberId == -1 || itemId == -1 || type == -1) {
						onFail(0, flag);
						return;
					}
					int delCount = BookshelfDAO.getInstance().delColl(memberId, itemId, type);

					if (delCount != -1) {
						// The deleted count becomes the broadcast data (boxed to Integer, which is
						// Serializable), together with the item id and type so a receiver can find
						// the affected entry.
						onSuccess(flag, delCount, itemId, type);
					} else {
						onFail(0, flag);
					}
				} catch (Exception e) {
					LogTool.error(e);
					onFail(0, flag);
				}
			}
		});
	}

	/**
	 * 解析并插入购买记录
	 */
	public static void parseBuyList(final int flag, final int userId, final String response) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a result of 1 counts as success; any other value sends a failure with
					// error code 0.
					if (ResponseWorker.parseBuyList(response, userId) == 1) {
						onSuccess(flag, -1, -1, -1);
					} else {
						onFail(0, flag);
					}
				} catch (Exception e) {
					LogTool.error(e);
					onFail(0, flag);
				}
			}
		});
	}

	/**
	 * 解析系列对应的书籍id
	 */
	private static void parseGetBookId(final int flag, final String response, final HashMap<Integer, String[]> seriesInfoMap) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Fills the caller's seriesInfoMap on this executor thread; the success
					// broadcast carries no data, so receivers must read the map only after it
					// arrives.
					ResponseWorker.parseGetBookId(response, seriesInfoMap);

					onSuccess(flag, -1, -1, -1);
				} catch (Exception e) {
					LogTool.error(e);
					onFail(0, flag);
				}
			}
		});
	}

	/**
	 * Every call shown here passes error code 0, so receivers tell jobs apart by the flag.
	 */
	private static void onFail(int errorCode, int flag) {
		Intent i = new Intent("action_worker_bs_fail");
		i.putExtra("key_worker_error_code", errorCode);
		i.putExtra("key_worker_flag", flag);
		BroadcastTool.sendLocalBroadcast(i);
	}

	private static void onSuccess(int workerFlag, Object data, int id, int type) {
		Intent i = new Intent("action_worker_bs_success");
		i.putExtra("key_worker_flag", workerFlag);
		// The cast requires data to be Serializable; the shown callers pass only boxed ints.
		i.putExtra("key_worker_data", (Serializable) data);
		i.putExtra("key_bookshelf_item_id", id);
		i.putExtra("key_bookshelf_type", type);
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 获取系列对应的书籍id
	 */
	public static void getBookIdBySeries(final String VOLLEY_TAG, final OnResponseErrorListener listener, final String seriesIdParam, final HashMap<Integer, String[]> seriesInfoMap) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// When RequestWorker says no request is needed, the listener receives an
					// error, and no broadcast is sent.
					if (!RequestWorker.needSendRequest(Const.API_ID_GET_BOOK_ID)) {
						responseError(listener);
						return;
					}

					RequestWorker.getBookIdBySeries(VOLLEY_TAG, new VVPRequestCallback() {
						@Override
						public void onResponse(String response) {
							parseGetBookId(73, response, seriesInfoMap);
						}

						@Override
						public void onError() {
							responseError(listener);
						}
					}, seriesIdParam);
				} catch (Exception e) {
					LogTool.error(e);
					responseError(listener);
				}
			}
		});
	}

	/**
	 * 更新购买记录
	 */
	public static void getBuyList(final String VOLLEY_TAG, final OnResponseErrorListener listener) {
		// The member id is read on the calling thread before the task is queued, so the parsed
		// list is stored for the member current at call time.
		final int userId = MyApplication.instance.member.id;
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					RequestWorker.getBuyList(VOLLEY_TAG, new VVPRequestCallback() {
						@Override
						public void onResponse(String response) {
							parseBuyList(71, userId, response);
						}

						@Override
						public void onError() {
							responseError(listener);
						}
					});
				} catch (Exception e) {
					LogTool.error(e);
					responseError(listener);
				}
			}
		});
	}

	/**
	 * A null listener is allowed; the error is then dropped silently.
	 */
	private static void responseError(OnResponseErrorListener listener) {
		if (listener != null) {
			listener.onError();
		}
	}
}
