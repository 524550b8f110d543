/*
 * Static helpers for the viewer: string checks and regex escaping, dp/px conversion, finding or
 * decrypting media into a readable copy, reading a text file into one string, and descending into
 * an unpacked directory. getCacheFile and decodeFile both have the native SimpleDeCryptByBigFile
 * write a decrypted copy. Both return an existing copy as is, without comparing it to the source.
 */
package com.bravano.vvportal.viewer.push.lcy.util;

import android.content.Context;
import android.text.TextUtils;

import com.SafetyFile.StsFSCNativeClass;
import com.bravano.vvportal.tools.FileTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class MyUtil {

    /**
     * Regex key-words that need escaping.
     */
	private static final String[] regexKeywords = { "$", "(", ")", "*", "+",
				".", "[", "]", "?", "\\", "^", "{", "}", "|", ""};
	/**
	 * Lookups are per single character, since convertKeywordMark tests String.valueOf of one char
	 * at a time.
	 */
	public static final List<String> regexArrs = Arrays.asList(regexKeywords);

	public static boolean isEmpty(String str) {
        return ((str == null) || (str.trim().length() == 0));
    }
	
	public static String utf8Encode(String string) {
		String result_str = string;
        // Encoding only happens when the default-charset byte count differs from the char count,
        // that is, when the text holds multi-byte characters; "abc" comes back unchanged while a
        // Chinese title is percent-encoded.
        if (!isEmpty(string) && string.getBytes().length != string.length())
        {
            try
            {
                result_str = URLEncoder.encode(string, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                throw new RuntimeException("UnsupportedEncodingException occurred. ", e);
            }
        }
        return result_str;
	}
	
	public static String convertKeywordMark(String string) {
		StringBuffer sb = new StringBuffer();
		int strlen = string.length();
		for (int i = 0; i < strlen; i++) {
			if (regexArrs.contains(String.valueOf(string.charAt(i)))) {
				sb.append("\\" + string.charAt(i));
			} else {
				sb.append(string.charAt(i));
			}
		}
		return sb.toString();
	}

	public static int dip2px(Context context, float dpValue) {
		// 获取当前手机的像素密度
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 1.5 gives (int)(15 +
		// 0.5) = 15, and 11 dp gives (int)(16.5 + 0.5) = 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		// 获取当前手机的像素密度
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static String getCacheFile(int bid, String mediaUrl,String accessKeyUrl) {
		if (TextUtils.isEmpty(mediaUrl)) {
			return null;
		}
		int fileNameStart = mediaUrl.lastIndexOf("/");
		// A URL with no slash, or with its only slash at index 0, yields null. The cache name
		// keeps the leading slash from substring. The cached copy is checked before the source
		// file.
		if(fileNameStart>0){
			File mCanReadedFile = new File(FileTool.getMediaCacheDir(bid) + "/" + mediaUrl.substring(fileNameStart));
			if(mCanReadedFile.exists()){
				return mCanReadedFile.getAbsolutePath();
			}else{
				File mNewFile = new File(mediaUrl);
				if(mNewFile.exists()){
					// 解密到缓存目录
					StsFSCNativeClass.SimpleDeCryptByBigFile(mediaUrl, mCanReadedFile.getAbsolutePath(), accessKeyUrl,0,0, true,true);
					return mCanReadedFile.getAbsolutePath();
				}else{
					return null;
				}
				
			}
		}else{
			return null;
		}
		
	}

	/**
	 * Returns null for an empty path or a missing source; otherwise returns the path plus
	 * ".decode", decrypting into it only when that file does not yet exist.
	 */
	public static File decodeFile(String filePath) {
		File decodeFile = null;
		if (!TextUtils.isEmpty(filePath)) {
			String resultF = filePath + ".decode";
			File f = new File(filePath);
			if (f.exists()) {
				decodeFile = new File(resultF);
				if(!decodeFile.exists()){
					StsFSCNativeClass.SimpleDeCryptByBigFile(filePath, decodeFile.getAbsolutePath(),
							"DECRYPT_KEY_PLACEHOLDER",0,0, true,true);
				}
			}
		}
		return decodeFile;

	}

	public static String readJsonFile(File localFile) throws IOException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		try {
			if (localFile.exists()) {
				br = new BufferedReader(new FileReader(localFile));
				String line = null;
				// Lines are joined without separators, which keeps JSON intact but drops line
				// breaks; a missing file gives an empty string.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				br.close();
			}
		}

		return sb.toString();
	}

	public static String findZipDeepPath(File targetFile) {
		targetFile = fontPathEnumerator(targetFile);
		String des = targetFile.getAbsolutePath() + "/";
		return des;
	}

	// 沿第一个子目录逐层向下查找
	public static File fontPathEnumerator(File targetFile) {
		// Recurses only while the first entry from listFiles is a directory; listFiles gives no
		// order guarantee, so with several entries the branch followed can vary.
		if (targetFile.isDirectory()) {
			File[] subFiles = targetFile.listFiles();
			int num = subFiles.length;
			if (num > 0) {
				File firstFile = subFiles[0];
				if (!firstFile.isFile()) {
					targetFile = fontPathEnumerator(firstFile);
				}
			}
		}
		return targetFile;
	}
}
