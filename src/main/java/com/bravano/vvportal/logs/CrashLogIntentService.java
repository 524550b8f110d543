package com.bravano.vvportal.logs;

import android.app.IntentService;
import android.content.Intent;

import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the crash logs CrashHandler wrote, on Wi-Fi only. Each log file is sent as the body of
 * its own POST to Const.CRASH_LOG_URL (text/plain, UTF-8), and deleted once the server answered
 * with a 2xx status; a failed file stays for the next start.
 */
public class CrashLogIntentService extends IntentService {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public CrashLogIntentService() {
        super("CrashLogIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (RequestWorker.getWifiStatus() != Const.WifiState.WIFI) {
            return;
        }
        File[] logs = FileTool.getCrashLogDir().listFiles();
        if (logs == null) {
            return;
        }
        for (File log : logs) {
            if (!log.isFile() || !log.getName().endsWith(CrashHandler.LOG_FILE_SUFFIX)) {
                continue;
            }
            try {
                if (upload(log)) {
                    log.delete();
                }
            } catch (IOException e) {
                LogTool.error(e);
                // the network is gone or the server is down: the rest can wait too
                break;
            }
        }
    }

    private boolean upload(File log) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Const.CRASH_LOG_URL).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setFixedLengthStreamingMode((int) log.length());

            InputStream in = new FileInputStream(log);
            try {
                OutputStream out = connection.getOutputStream();
                try {
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
