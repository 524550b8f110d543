/*
 * Helpers for the page viewer's rendered images. checkNeedLoadPages takes a window of pages around
 * the current one and, using imageExists on the SD card, sorts them into pages still to render and
 * pages already rendered. checkImageType guesses a file's MIME type from its first byte.
 */
package com.bravano.vvportal.viewer.util;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CommonUtils {
	/**
	 * 得到当前页为基准的方向，需要加载的页码
	 * 
	 * @param isLand
	 *            是否横屏
	 * @return 需要加载的页码 [当前页需要加载的，下几页需要加载的，上几页需要加载的，图片已存在的]
	 */
	public static ArrayList<ArrayList<Integer>> checkNeedLoadPages(
			int bookId, int leftNo, boolean isLand, int pageCounts) {

		ArrayList<ArrayList<Integer>> needLoadPageArr = new ArrayList<ArrayList<Integer>>();

		ArrayList<Integer> prevNeedLoadList = new ArrayList<Integer>();
		ArrayList<Integer> crtNeedLoadList = new ArrayList<Integer>();
		ArrayList<Integer> nextNeedLoadList = new ArrayList<Integer>();
		ArrayList<Integer> needLoadImageTxtList = new ArrayList<Integer>();

		int startPg = 0, endPg = 0;

		// Landscape shows leftNo and leftNo+1, so the window runs two pages back to three ahead;
		// portrait is one each side. Landscape leftNo 5 in a 6-page book gives 3..8, clamped to
		// 3..6.
		if (isLand) {
			startPg = leftNo - 2;
			endPg = leftNo + 3;
		} else {
			startPg = leftNo - 1;
			endPg = leftNo + 1;
		}

		if (startPg < 1) {
			startPg = 1;
		}

		if (endPg > pageCounts) {
			endPg = pageCounts;
		}

		for (int iLoop = startPg; iLoop <= endPg; iLoop++) {

			if (iLoop <= 0 || iLoop > pageCounts)
				continue;

			boolean isExist = imageExists(bookId, iLoop);

			if (!isExist) {

				if (iLoop < leftNo) {
					prevNeedLoadList.add(iLoop);
					continue;
				}

				// In landscape both leftNo and leftNo+1 count as current. In the example above,
				// missing pages 3 and 4 go to the previous list, 5 and 6 to the current list.
				if (isLand) {
					if (iLoop > (leftNo + 1)) {
						nextNeedLoadList.add(iLoop);
						continue;
					} else {
						crtNeedLoadList.add(iLoop);
						continue;
					}
				}

				if (iLoop > leftNo) {
					nextNeedLoadList.add(iLoop);
					continue;
				} else {
					crtNeedLoadList.add(iLoop);
					continue;
				}
			}
			else
				needLoadImageTxtList.add(iLoop);
		}

		// Result order is current, next, previous, then already-rendered, matching the javadoc,
		// not the declaration order above.
		needLoadPageArr.add(crtNeedLoadList);
		needLoadPageArr.add(nextNeedLoadList);
		needLoadPageArr.add(prevNeedLoadList);
		needLoadPageArr.add(needLoadImageTxtList);

		return needLoadPageArr;
	}

	//判断是否存在,页码从1开始
	public static boolean imageExists(int bookId, int pageNo) {

		boolean exists = false;

		// 查得渲染图片的位置
		if(FileTool.sdCardIsMounted()){
			File f = null;
			try {
				f = FileTool.getJpgFilePathHD(bookId,pageNo);
			} catch (SdCardNotMountException e) {
				e.printStackTrace();
				return exists;
			}

			if (null != f) {
				if (f.exists()) {
					exists = true;
				}
			}
		}

		return exists;
	}


	/**
	 * 获得文件的类型
	 * 
	 * @param filePath
	 *            文件路径
	 * @return String
	 */
	public static String checkImageType(String filePath) {

		FileInputStream fis = null;
		String formatString = "";
		try {
			fis = new FileInputStream(filePath);
			byte[] buffer = new byte[1];
			// Only the first byte is read; an empty or unreadable file, or a byte not listed,
			// leaves the empty string.
			if (-1 != fis.read(buffer)) {				
				if (buffer.length == 1) {
					switch (buffer[0]) {
					// Falls through so both TIFF byte orders give image/tiff.
					case (byte)77:
						// Mac TIFF
					case 73:
						// PC TIFF
						formatString = "image/tiff";
						break;
					case (byte)71:
						// GIF
						formatString = "image/gif";
						break;
					case (byte)137:
						// PNG
						formatString = "image/png";
						break;
					case (byte)255:
						// JPEG
						formatString = "image/jpeg";
						break;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return formatString;

	}

}
