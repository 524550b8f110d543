/*
 * Routes each HTTP exchange by path prefix in serve: API names go to api, which runs under the
 * instance lock, answers 1215 to a non-guest call whose token is not that user's session, then
 * picks one handler per name, while a RuntimeException becomes a 500. Handlers read the parsed
 * data file afresh through lookup helpers that turn missing keys into empty values or zero, and
 * they share the in-memory state that load resets. A login sets User.session through loggedIn. SMS
 * codes are kept per phone and action until used. Purchases come from paid orders, activation
 * codes or addPurchase.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * StubServer: a stand-in for the Book Portal app's server (com.bravano.vvportal), used by the
 * tests and for running the app on this machine, where the real server cannot be reached.
 *
 * <p>It answers the app's form POSTs to {@code http(s)://api.bookportal.example/index.php/manager/data/<api>}
 * (the twelve account calls go over https, the rest over http), the download-info calls on
 * {@code http://api.vendor.example/index.php/manager/data/}, statistics uploads under
 * {@code http://statupload.bookportal.example/temp/} and crash logs under
 * {@code http://logupload.bookportal.example/templog/}. It also draws cover and banner images
 * ({@code /files/...png}), serves uploaded avatars ({@code /files/html/users/}), and the share and
 * service web pages ({@code /share/}, {@code /service/<id>}). It serves the books' files under
 * {@code /books/files/<company>/pdf/<book>/<name>} (speedUrl is {@code .../books}), made by
 * {@link BookFiles}, with Range support. Every answer is built from the data file and from what
 * the app sent before (tokens, users, codes, orders, purchases); the state lives in memory only.
 *
 * <p>Run it by hand (from /work/main):
 * <pre>
 *   javac -cp "$PDFBOX" -d /tmp/srv stubs/stubserver/*.java
 *   java -Dstub.http.port=18080 -cp "/tmp/srv:$PDFBOX" stubserver.StubServer
 *   curl -d token=t1 -d appId=1454399845 http://127.0.0.1:18080/index.php/manager/data/setToken
 * </pre>
 * where PDFBOX lists the jars of pdfbox 3.0.8, pdfbox-io, fontbox and commons-logging (used to
 * make the books' PDFs). In tests call {@link #start()} and {@link #stop()}; the JVM needs
 * {@code -Djdk.net.hosts.file=stubs/stubserver/hosts} so that the app's host names lead here.
 * SMS codes are printed to stdout; what was uploaded is listed at {@code /stub/received}.
 *
 * <p>Settings (system properties):
 * <ul>
 * <li>{@code stub.http.port} (80) and {@code stub.https.port} (443), both bound on 127.0.0.1;</li>
 * <li>{@code javax.net.ssl.trustStore}: PKCS12 store (password "changeit") holding the key for
 *     api.bookportal.example; https is served only when it is set;</li>
 * <li>{@code stub.data} (stubs/stubserver/data.json): the company, users, books, series, pages,
 *     categories, keywords, messages and services;</li>
 * <li>{@code stub.appType}: overrides the data file's appType (3 and 5 open the book store,
 *     1, 2 and 4 the book-set home); also {@link #setAppType(int)};</li>
 * <li>{@code stub.received} (target/stub-received): where uploads are saved as files.</li>
 * </ul>
 *
 * <p>Answers are JSON objects with {@code status} (1 = success), {@code time} (server seconds)
 * and {@code errorMessage} (an object whose first value is the error code). Status values the
 * app acts on: 1215 (kicked: the user is logged in on another device), 1216 (login would kick
 * another device, until releaseDevice), 4005 (already bought), 4012 (book invalid), 5002
 * (activation code used by another user; an unknown code fails with error code 0). Error codes
 * used in errorMessage: 1101 wrong password, 1104 phone already registered or bound, 1107 empty
 * password, 1108 wrong or unverified SMS code, 1110 no such account, 0 other errors.
 */
public final class StubServer {

    private static final String API_PATH = "/index.php/manager/data/";
    private static final String API_URL = "http://api.bookportal.example" + API_PATH;
    /** Where speedUrl points: the books' files are under it. */
    private static final String BOOKS_PATH = "/books/";
    private static final int PAGE_SIZE = 20;
    private static final String KEYSTORE_PASSWORD = "changeit";

    private static final int ERR_SYS = 0;
    private static final int ERR_PASSWORD = 1101;
    private static final int ERR_PN_USED = 1104;
    private static final int ERR_PASSWORD_EMPTY = 1107;
    private static final int ERR_CODE = 1108;
    private static final int ERR_NO_ACCOUNT = 1110;

    private static final int STATUS_OK = 1;
    private static final int STATUS_KICKED = 1215;
    private static final int STATUS_KICK_OTHER = 1216;
    private static final int STATUS_HAS_BUY = 4005;
    private static final int STATUS_BOOK_INVALID = 4012;
    private static final int STATUS_ACTIVATE_USED = 5002;

    private static final int TYPE_USER = 1;
    private static final int TYPE_GUEST = 2;
    private static final int ITEM_BOOK = 1;
    private static final int ITEM_SERIES = 2;

    private static StubServer sInstance;

    private final SecureRandom mRandom = new SecureRandom();
    private final File mDataFile = new File(System.getProperty("stub.data", "stubs/stubserver/data.json"));
    private final File mReceivedDir = new File(System.getProperty("stub.received", "target/stub-received"));
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ExecutorService mPool;

    // data file and settings
    private Map<String, Object> mData;
    private int mAppType;
    /** The books' download files, made from mData when first asked for. */
    private BookFiles mBookFiles = new BookFiles();

    // state built while running
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<>();
    private final Map<String, Integer> mGuestByToken = new HashMap<>();
    private final Map<String, Map<Integer, Code>> mCodes = new HashMap<>();
    private final Map<String, String> mLastCode = new HashMap<>();
    private final List<Order> mOrders = new ArrayList<>();
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final Map<String, Activation> mActivations = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> mReadMessages = new HashMap<>();
    private final Map<Integer, Map<Integer, Long>> mJoinedServices = new HashMap<>();
    private final Map<Integer, Integer> mVisits = new HashMap<>();
    private final Map<String, byte[]> mLogos = new HashMap<>();
    private final List<Received> mReceived = new ArrayList<>();
    /** Book-file requests, as "<path under /books/> <Range header or ->". */
    private final List<String> mBookFileRequests = new ArrayList<>();
    /** Milliseconds each book-file answer waits before it is sent; 0 by default. */
    private volatile long mBookFileDelay;
    /** Book files taken off the file server by tests (names such as "b101.pdf"): they answer 404. */
    private final Set<String> mMissingBookFiles = new HashSet<>();
    private int mNextUserId;
    private int mOrderSeq;
    /** Set only by tests (refuseTokens): setToken then refuses every token. */
    private boolean mRefuseTokens;

    private StubServer() {
    }

    /** A logged-in, registered, third-party or guest user. */
    private static final class User {
        int id;
        int type;
        int sex;
        int province;
        long birthday;
        double balance;
        String identifier = "";
        String account = "";
        String pn = "";
        String passwordMd5 = "";
        String nickname = "";
        String mail = "";
        String logoUrl = "";
        String openId = "";
        /** App token of the device the user is logged in on, or null. */
        String session;
        String loginToken = "";
        /** Login token offered with a 1216 answer to a third-party login; releaseDevice takes it. */
        String pendingToken;
    }

    /** An SMS code sent for one phone and action. */
    private static final class Code {
        String code;
        boolean verified;
    }

    private static final class Order {
        String orderNo;
        int userId;
        int itemType;
        int itemId;
        String privateKey;
        boolean paid;
    }

    private static final class Purchase {
        int userId;
        int itemType;
        int itemId;
        long time;
    }

    private static final class Activation {
        int itemType;
        int itemId;
        int usedBy;
    }

    /** One statistics or crash-log upload, as received. */
    public static final class Received {
        /** "statistic" or "crash". */
        public final String kind;
        public final String method;
        public final String path;
        public final String contentType;
        /** Server time in milliseconds. */
        public final long time;
        public final byte[] body;
        /** The form fields, when the body was a form; otherwise empty. */
        public final Map<String, String> form;
        /** The copy saved on disk. */
        public final File file;

        Received(String kind, String method, String path, String contentType, long time, byte[] body,
                 Map<String, String> form, File file) {
            this.kind = kind;
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.time = time;
            this.body = body;
            this.form = form;
            this.file = file;
        }

        /** The body as UTF-8 text. */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // start / stop
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Starts the server (http, and https when javax.net.ssl.trustStore is set), or returns the one
     * already running in this JVM.
     */
    public static synchronized StubServer start() {
        if (sInstance != null) {
            return sInstance;
        }
        StubServer s = new StubServer();
        try {
            s.load();
            s.open();
        } catch (IOException e) {
            s.close();
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            s.close();
            throw new IllegalStateException("cannot set up https: " + e, e);
        }
        sInstance = s;
        return s;
    }

    /** Stops the running server, if any; its state is dropped. */
    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }

    /** The running server, or null. */
    public static synchronized StubServer get() {
        return sInstance;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("StubServer: http on 127.0.0.1:" + s.httpPort()
                + (s.httpsPort() > 0 ? ", https on 127.0.0.1:" + s.httpsPort() : ", no https (javax.net.ssl.trustStore unset)")
                + ", data " + s.mDataFile + ", appType " + s.appType());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
        new CountDownLatch(1).await();
    }

    private void open() throws IOException, GeneralSecurityException {
        mPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        };
        InetAddress local = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(local, Integer.getInteger("stub.http.port", 80)), 0);
        mHttp.createContext("/", handler);
        mHttp.setExecutor(mPool);

        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null && !store.isEmpty()) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            Provider conscrypt = conscrypt();
            SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            mHttps = HttpsServer.create(new InetSocketAddress(local, Integer.getInteger("stub.https.port", 443)), 0);
            mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
            mHttps.createContext("/", handler);
            mHttps.setExecutor(mPool);
        }
        mHttp.start();
        if (mHttps != null) {
            mHttps.start();
        }
    }

    /**
     * Conscrypt's TLS provider when it is on the class path (under Robolectric), else null. There
     * Robolectric puts Conscrypt first among the providers before each test, after which the JDK's
     * own TLS engine cannot start (its EC groups fail to load), so the server takes Conscrypt's.
     */
    private static Provider conscrypt() {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private void close() {
        if (mHttp != null) {
            mHttp.stop(0);
        }
        if (mHttps != null) {
            mHttps.stop(0);
        }
        if (mPool != null) {
            mPool.shutdownNow();
        }
    }

    /** Reads the data file and resets all state to it. */
    private void load() throws IOException {
        String text = new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Json.parse(text);
        mData = data;
        String type = System.getProperty("stub.appType");
        mAppType = type != null && !type.trim().isEmpty() ? Integer.parseInt(type.trim()) : integer(mData, "appType");
        mBookFiles = new BookFiles();

        mUsers.clear();
        mDevices.clear();
        mGuestByToken.clear();
        mCodes.clear();
        mLastCode.clear();
        mOrders.clear();
        mPurchases.clear();
        mActivations.clear();
        mReadMessages.clear();
        mJoinedServices.clear();
        mVisits.clear();
        mLogos.clear();
        mReceived.clear();
        mRefuseTokens = false;
        mBookFileRequests.clear();
        mBookFileDelay = 0;
        mMissingBookFiles.clear();
        mNextUserId = 1001;
        for (Map<String, Object> u : list(mData, "users")) {
            User user = new User();
            user.id = integer(u, "id");
            user.type = TYPE_USER;
            user.identifier = str(u, "identifier");
            user.account = str(u, "account");
            user.pn = str(u, "account");
            user.passwordMd5 = md5(str(u, "password"));
            user.nickname = str(u, "nickname");
            user.sex = integer(u, "sex");
            user.birthday = lng(u, "birthday");
            user.province = integer(u, "province");
            user.mail = str(u, "mail");
            user.balance = num(u, "balance");
            mUsers.put(user.id, user);
            mNextUserId = Math.max(mNextUserId, user.id + 1);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // accessors, for tests
    ///////////////////////////////////////////////////////////////////////////

    /** For tests: the parsed data file; changes to it show in later answers. */
    public synchronized Map<String, Object> data() {
        return mData;
    }

    /** For tests: reloads the data file and forgets all users, codes, orders and uploads. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized int appType() {
        return mAppType;
    }

    /** For tests: the appType sent by setToken from now on. */
    public synchronized void setAppType(int appType) {
        mAppType = appType;
    }

    /** For tests: while set, setToken refuses every token (status 0, error on "token"). */
    public synchronized void refuseTokens(boolean refuse) {
        mRefuseTokens = refuse;
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    /** The https port, or -1 when https is off. */
    public int httpsPort() {
        return mHttps == null ? -1 : mHttps.getAddress().getPort();
    }

    /** For tests: adds an activation code for a book (itemType 1) or series (2). */
    public synchronized void addActivationCode(String code, int itemType, int itemId) {
        Activation a = new Activation();
        a.itemType = itemType;
        a.itemId = itemId;
        mActivations.put(code, a);
    }

    /** For tests: records that the user bought a book (itemType 1) or series (2). */
    public synchronized void addPurchase(int userId, int itemType, int itemId) {
        recordPurchase(userId, itemType, itemId);
    }

    /** For tests: whether the user owns the item (a bought series owns its books). */
    public synchronized boolean hasPurchase(int userId, int itemType, int itemId) {
        return owns(userId, itemType, itemId);
    }

    /** For tests: adds a registered user with this phone number and plain password; returns its id. */
    public synchronized int addUser(String account, String password) {
        User u = newUser(TYPE_USER);
        u.account = account;
        u.pn = account;
        u.passwordMd5 = md5(password);
        return u.id;
    }

    /** For tests: the user id logged in with this phone or account, or -1. */
    public synchronized int userId(String account) {
        User u = findAccount(account, TYPE_USER);
        return u == null ? -1 : u.id;
    }

    /** For tests: the last SMS code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return mLastCode.get(phone);
    }

    /** For tests: the message ids the user has read. */
    public synchronized Set<Integer> readMessages(int userId) {
        Set<Integer> s = mReadMessages.get(userId);
        return s == null ? Collections.<Integer>emptySet() : new HashSet<>(s);
    }

    /** For tests: the device tokens registered with setToken, each with the fields it sent. */
    public synchronized Map<String, Map<String, String>> devices() {
        return new LinkedHashMap<>(mDevices);
    }

    /** For tests: the book-file requests received so far, each "<path under /books/> <Range header or ->". */
    public synchronized List<String> bookFileRequests() {
        return new ArrayList<>(mBookFileRequests);
    }

    /** For tests: makes each book-file answer wait this many milliseconds (0: none), as on a slow line. */
    public void setBookFileDelay(long millis) {
        mBookFileDelay = millis;
    }

    /** For tests: takes a book file (e.g. "b101.pdf") off the file server, so it answers 404, or puts it back. */
    public synchronized void setBookFileMissing(String name, boolean missing) {
        if (missing) {
            mMissingBookFiles.add(name);
        } else {
            mMissingBookFiles.remove(name);
        }
    }

    /** For tests: the statistics and crash-log uploads received so far. */
    public synchronized List<Received> received() {
        return new ArrayList<>(mReceived);
    }

    ///////////////////////////////////////////////////////////////////////////
    // http
    ///////////////////////////////////////////////////////////////////////////

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = Form.readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Form form = Form.parse(ex.getRequestURI().getRawQuery(), contentType, body);

            if (path.startsWith(API_PATH)) {
                Map<String, Object> answer;
                synchronized (this) {
                    answer = api(path.substring(API_PATH.length()), form);
                }
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("no such api"));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", bytes(Json.write(answer)));
                }
            } else if (path.startsWith("/temp/") || path.startsWith("/templog/")) {
                String kind = path.startsWith("/temp/") ? "statistic" : "crash";
                if ("GET".equals(method)) {
                    send(ex, 200, "text/html; charset=utf-8", bytes(receivedPage(kind)));
                } else {
                    Map<String, Object> answer;
                    synchronized (this) {
                        receive(kind, method, ex.getRequestURI().toString(), contentType, body, form);
                        answer = ok();
                    }
                    send(ex, 200, "application/json; charset=utf-8", bytes(Json.write(answer)));
                }
            } else if (path.equals("/stub/received")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(receivedPage(null)));
            } else if (path.startsWith("/files/")) {
                byte[] image = image(path);
                if (image == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                } else {
                    send(ex, 200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
                }
            } else if (path.startsWith(BOOKS_PATH)) {
                String range = ex.getRequestHeaders().getFirst("Range");
                synchronized (this) {
                    mBookFileRequests.add(path.substring(BOOKS_PATH.length()) + " " + (range == null ? "-" : range));
                }
                if (mBookFileDelay > 0) {
                    try {
                        Thread.sleep(mBookFileDelay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] file = bookFile(path.substring(BOOKS_PATH.length()));
                if (file == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                } else {
                    BookFiles.send(ex, "application/octet-stream", file);
                }
            } else if (path.startsWith("/share")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(sharePage()));
            } else if (path.startsWith("/service/")) {
                String page = servicePage(path.substring("/service/".length()), form);
                if (page == null) {
                    send(ex, 404, "text/plain; charset=utf-8", bytes("no such service"));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", bytes(page));
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    ///////////////////////////////////////////////////////////////////////////
    // api
    ///////////////////////////////////////////////////////////////////////////

    /** Answers one API call, or returns null for an unknown name. Called with the lock held. */
    private Map<String, Object> api(String name, Form f) {
        // A logged-in (non-guest) user whose session is on another device has been kicked.
        if (f.fields.containsKey("userId") && f.fields.containsKey("userType")
                && f.getInt("userType", TYPE_GUEST) != TYPE_GUEST) {
            User u = user(f);
            if (u == null || !f.get("token").equals(u.session)) {
                return status(STATUS_KICKED);
            }
        }
        switch (name) {
            case "setToken": return setToken(f);
            case "getGuestUserId": return getGuestUserId(f);
            case "getPageData": return getPageData(f);
            case "getBookInfo": return getBookInfo(f);
            case "getSeriesInfo": return getSeriesInfo(f);
            case "getSeriesBook": return getSeriesBook(f);
            case "getCategory": return getCategory();
            case "getCategoryBook": return getCategoryBook(f);
            case "getKeyword": return getKeyword();
            case "searchByKeyWord": return searchByKeyWord(f);
            case "getBookIdBySeries": return getBookIdBySeries(f);
            case "getCode": return getCode(f);
            case "verifyCode": return verifyCode(f);
            case "regist": return regist(f);
            case "login": return login(f);
            case "releaseDevice": return releaseDevice(f);
            case "changePwd": return changePwd(f);
            case "logout": return logout(f);
            case "getUserInfo": return getUserInfo(f);
            case "saveUserInfo": return saveUserInfo(f);
            case "thirdUserlogin": return thirdUserlogin(f);
            case "bindPN": return bindPN(f);
            case "alipay": return alipay(f);
            case "alipaySuccess": return alipaySuccess(f);
            case "consumptionRecord": return consumptionRecord(f);
            case "active": return active(f);
            case "getMessage": return getMessage(f);
            case "readMessage": return readMessage(f);
            case "getSignedList": return getSignedList(f);
            case "getServiceInfo": return getServiceInfo(f);
            case "getBookInfoById": return getBookInfoById(f);
            case "getUpdatedMediaBook": return getUpdatedMediaBook(f);
            default: return null;
        }
    }

    private Map<String, Object> setToken(Form f) {
        String token = f.get("token");
        if (token.isEmpty() || mRefuseTokens) {
            return fail("token", ERR_SYS);
        }
        mDevices.put(token, new LinkedHashMap<>(f.fields));
        Map<String, Object> c = company();
        Map<String, Object> r = ok();
        r.put("appType", mAppType);
        r.put("companyId", integer(c, "id"));
        r.put("companyIdentifier", str(c, "identifier"));
        r.put("appIdentifier", str(c, "appIdentifier"));
        r.put("pageShowType", integer(c, "pageShowType"));
        r.put("coinName", str(c, "coinName"));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("speedUrl", str(mData, "speedUrl"));
        config.put("shareUrl", str(mData, "shareUrl"));
        r.put("config", config);
        return r;
    }

    private Map<String, Object> getGuestUserId(Form f) {
        String token = f.get("token");
        Integer id = mGuestByToken.get(token);
        User u = id == null ? null : mUsers.get(id);
        if (u == null) {
            u = newUser(TYPE_GUEST);
            u.session = token;
            mGuestByToken.put(token, u.id);
        }
        Map<String, Object> r = ok();
        r.put("user", userJson(u));
        return r;
    }

    private Map<String, Object> getPageData(Form f) {
        List<Object> channels = new ArrayList<>();
        for (Map<String, Object> ch : list(map(mData, "pages"), f.get("pageId"))) {
            channels.add(channelJson(ch));
        }
        Map<String, Object> r = ok();
        r.put("channel", channels);
        return r;
    }

    private Map<String, Object> getBookInfo(Form f) {
        Map<String, Object> b = book(f.getInt("bookId", -1));
        if (b == null) {
            return status(STATUS_BOOK_INVALID);
        }
        int id = integer(b, "id");
        boolean nerf = f.getInt("nerf", 1) == 2;
        if (!nerf) {
            Integer v = mVisits.get(id);
            mVisits.put(id, v == null ? 1 : v + 1);
        }
        User u = user(f);
        Map<String, Object> jb = bookJson(b);
        jb.put("book_isbn", str(b, "isbn"));
        jb.put("book_label", str(b, "label"));
        jb.put("book_open_time", lng(b, "openTime"));
        jb.put("category_id", integer(b, "category"));
        jb.put("book_size", String.valueOf(lng(b, "size")));
        jb.put("saled", sales(id));
        Integer visits = mVisits.get(id);
        jb.put("visited", visits == null ? 0 : visits);
        jb.put("payed", payed(u, ITEM_BOOK, id));
        jb.put("category_text", categoryText(integer(b, "category")));

        // Related books (same top category or same author); a "nerf" request only needs the book.
        List<Object> relevant = new ArrayList<>();
        if (!nerf) {
            int top = topCategory(integer(b, "category"));
            for (Map<String, Object> o : list(mData, "books")) {
                if (integer(o, "id") != id && (topCategory(integer(o, "category")) == top
                        || str(o, "author").equals(str(b, "author")))) {
                    relevant.add(bookJson(o));
                }
            }
        }
        Map<String, Object> r = ok();
        r.put("book", jb);
        r.put("relevant", relevant);
        return r;
    }

    private Map<String, Object> getSeriesInfo(Form f) {
        Map<String, Object> s = series(f.getInt("seriesId", -1));
        if (s == null) {
            return status(STATUS_BOOK_INVALID);
        }
        Map<String, Object> js = seriesJson(s, null);
        js.put("payed", payed(user(f), ITEM_SERIES, integer(s, "id")));
        js.put("series_intr", str(s, "intro"));
        Map<String, Object> r = ok();
        r.put("series", js);
        r.put("book", js.get("book"));
        return r;
    }

    private Map<String, Object> getSeriesBook(Form f) {
        Map<String, Object> s = series(f.getInt("seriesId", -1));
        if (s == null) {
            return status(STATUS_BOOK_INVALID);
        }
        List<Map<String, Object>> books = new ArrayList<>();
        for (int id : ids(s, "books")) {
            Map<String, Object> b = book(id);
            if (b != null) {
                books.add(b);
            }
        }
        Map<String, Object> r = ok();
        r.put("book", page(books, f.getInt("page", 1)));
        return r;
    }

    private Map<String, Object> getCategory() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(mData, "categories")) {
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> ch : list(c, "children")) {
                Map<String, Object> jc = new LinkedHashMap<>();
                jc.put("category_id", integer(ch, "id"));
                jc.put("category_text", str(ch, "text"));
                jc.put("book_count", booksIn(integer(ch, "id"), true, false).size());
                jc.put("child_order", integer(ch, "order"));
                jc.put("open_book_count", booksIn(integer(ch, "id"), true, true).size());
                children.add(jc);
            }
            Map<String, Object> jc = new LinkedHashMap<>();
            jc.put("category_id", integer(c, "id"));
            jc.put("category_text", str(c, "text"));
            jc.put("category_order", integer(c, "order"));
            jc.put("book_count", booksIn(integer(c, "id"), false, false).size());
            jc.put("open_book_count", booksIn(integer(c, "id"), false, true).size());
            jc.put("child", children);
            out.add(jc);
        }
        Map<String, Object> r = ok();
        r.put("category", out);
        return r;
    }

    private Map<String, Object> getCategoryBook(Form f) {
        boolean onlyNode = f.getInt("onlyNode", 2) == 1;
        Map<String, Object> r = ok();
        r.put("book", page(booksIn(f.getInt("categoryId", -1), onlyNode, true), f.getInt("page", 1)));
        return r;
    }

    private Map<String, Object> getKeyword() {
        List<Object> out = new ArrayList<>();
        for (Object k : rawList(mData, "keywords")) {
            Map<String, Object> jk = new LinkedHashMap<>();
            jk.put("keyword_text", String.valueOf(k));
            out.add(jk);
        }
        Map<String, Object> r = ok();
        r.put("keyword", out);
        return r;
    }

    private Map<String, Object> searchByKeyWord(Form f) {
        String key = f.get("keyword").trim().toLowerCase(Locale.ROOT);
        Set<Integer> hits = new LinkedHashSet<>();
        if (!key.isEmpty()) {
            for (Map<String, Object> b : list(mData, "books")) {
                StringBuilder text = new StringBuilder();
                text.append(str(b, "name")).append('\n').append(str(b, "author")).append('\n')
                        .append(str(b, "intro")).append('\n').append(str(b, "label")).append('\n')
                        .append(categoryText(integer(b, "category")));
                for (Object tag : rawList(b, "tags")) {
                    text.append('\n').append(tag);
                }
                if (text.toString().toLowerCase(Locale.ROOT).contains(key)) {
                    hits.add(integer(b, "id"));
                }
            }
            for (Map<String, Object> s : list(mData, "series")) {
                String text = str(s, "name") + "\n" + str(s, "intro");
                if (text.toLowerCase(Locale.ROOT).contains(key)) {
                    hits.addAll(ids(s, "books"));
                }
            }
        }
        List<Object> out = new ArrayList<>();
        for (int id : hits) {
            Map<String, Object> b = book(id);
            if (b != null) {
                out.add(bookJson(b));
            }
        }
        Map<String, Object> r = ok();
        r.put("book", out);
        return r;
    }

    private Map<String, Object> getBookIdBySeries(Form f) {
        Object asked;
        try {
            asked = Json.parse(f.get("series"));
        } catch (RuntimeException e) {
            return fail("series", ERR_SYS);
        }
        List<Object> out = new ArrayList<>();
        if (asked instanceof List) {
            for (Object o : (List<?>) asked) {
                if (!(o instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>) o;
                Map<String, Object> s = series(integer(item, "seriesId"));
                // Only series that were asked for and exist: the app looks each answer up.
                if (s == null) {
                    continue;
                }
                List<Object> bookIds = new ArrayList<>();
                for (int id : ids(s, "books")) {
                    bookIds.add(String.valueOf(id));
                }
                Map<String, Object> js = new LinkedHashMap<>();
                js.put("series_id", integer(s, "id"));
                js.put("thumbnail", str(s, "thumbnail"));
                js.put("book_ids", bookIds);
                out.add(js);
            }
        }
        Map<String, Object> r = ok();
        r.put("result", out);
        return r;
    }

    private Map<String, Object> getCode(Form f) {
        String phone = f.get("account");
        int action = f.getInt("action", 0);
        if (phone.isEmpty()) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        if (action < 1 || action > 3) {
            return fail("action", ERR_SYS);
        }
        if (action == 1 && findAccount(phone, TYPE_USER) != null) {
            return fail("account", ERR_PN_USED);
        }
        if (action == 2 && findAccount(phone, TYPE_USER) == null) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        if (action == 3 && phoneUser(phone) != null) {
            return fail("account", ERR_PN_USED);
        }
        Code c = new Code();
        c.code = String.format("%06d", mRandom.nextInt(1000000));
        Map<Integer, Code> codes = mCodes.get(phone);
        if (codes == null) {
            codes = new HashMap<>();
            mCodes.put(phone, codes);
        }
        codes.put(action, c);
        mLastCode.put(phone, c.code);
        System.out.println("[StubServer] SMS code for " + phone + " (action " + action + "): " + c.code);
        Map<String, Object> r = ok();
        // There is no SMS here, so the code is also given back in the answer.
        r.put("code", c.code);
        return r;
    }

    private Map<String, Object> verifyCode(Form f) {
        Map<Integer, Code> codes = mCodes.get(f.get("account"));
        if (codes != null) {
            for (Code c : codes.values()) {
                if (c.code.equals(f.get("code"))) {
                    c.verified = true;
                    return ok();
                }
            }
        }
        return fail("code", ERR_CODE);
    }

    private Map<String, Object> regist(Form f) {
        String phone = f.get("account");
        if (phone.isEmpty()) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        if (findAccount(phone, TYPE_USER) != null || phoneUser(phone) != null) {
            return fail("account", ERR_PN_USED);
        }
        if (f.get("password").isEmpty()) {
            return fail("password", ERR_PASSWORD_EMPTY);
        }
        if (!takeVerifiedCode(phone, 1)) {
            return fail("code", ERR_CODE);
        }
        User u = newUser(TYPE_USER);
        u.account = phone;
        u.pn = phone;
        u.passwordMd5 = f.get("password").toLowerCase(Locale.ROOT);
        return loggedIn(u, f.get("token"));
    }

    private Map<String, Object> login(Form f) {
        User u = findAccount(f.get("account"), TYPE_USER);
        if (u == null) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        if (!u.passwordMd5.equalsIgnoreCase(f.get("password"))) {
            return fail("password", ERR_PASSWORD);
        }
        if (u.session != null && !u.session.equals(f.get("token"))) {
            return status(STATUS_KICK_OTHER);
        }
        return loggedIn(u, f.get("token"));
    }

    private Map<String, Object> releaseDevice(Form f) {
        int type = f.getInt("user_type", TYPE_USER);
        User u = findAccount(f.get("account"), type);
        if (u == null) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        if (type == TYPE_USER) {
            if (!u.passwordMd5.equalsIgnoreCase(f.get("password"))) {
                return fail("password", ERR_PASSWORD);
            }
        } else if (u.pendingToken == null || !u.pendingToken.equals(f.get("user_login_token"))) {
            return fail("user_login_token", ERR_PASSWORD);
        }
        return loggedIn(u, f.get("token"));
    }

    private Map<String, Object> changePwd(Form f) {
        User u = findAccount(f.get("account"), TYPE_USER);
        if (u == null) {
            return fail("account", ERR_NO_ACCOUNT);
        }
        String pwd = f.get("password");
        if (f.fields.containsKey("old")) {
            // modify: the old password must match
            if (!u.passwordMd5.equalsIgnoreCase(f.get("old"))) {
                return fail("old", ERR_PASSWORD);
            }
            if (pwd.isEmpty()) {
                return fail("password", ERR_PASSWORD_EMPTY);
            }
        } else {
            // forgot: needs a verified code for action 2
            if (pwd.isEmpty()) {
                return fail("password", ERR_PASSWORD_EMPTY);
            }
            if (!takeVerifiedCode(f.get("account"), 2)) {
                return fail("code", ERR_CODE);
            }
        }
        u.passwordMd5 = pwd.toLowerCase(Locale.ROOT);
        return ok();
    }

    private Map<String, Object> logout(Form f) {
        User u = user(f);
        if (u != null && f.get("token").equals(u.session)) {
            u.session = null;
        }
        return ok();
    }

    private Map<String, Object> getUserInfo(Form f) {
        User u = user(f);
        if (u == null) {
            return fail("userId", ERR_NO_ACCOUNT);
        }
        Map<String, Object> r = ok();
        r.put("user", userJson(u));
        return r;
    }

    private Map<String, Object> saveUserInfo(Form f) {
        User u = user(f);
        if (u == null) {
            return fail("userId", ERR_NO_ACCOUNT);
        }
        if (f.fields.containsKey("birthday")) {
            u.birthday = f.getLong("birthday", u.birthday);
        }
        if (f.fields.containsKey("province")) {
            u.province = f.getInt("province", u.province);
        }
        if (f.fields.containsKey("sex")) {
            u.sex = f.getInt("sex", u.sex);
        }
        if (f.fields.containsKey("nickname")) {
            u.nickname = f.get("nickname");
        }
        if (f.files.containsKey("logo")) {
            saveLogo(u, f.files.get("logo"));
        }
        Map<String, Object> r = ok();
        r.put("user", userJson(u));
        return r;
    }

    private Map<String, Object> thirdUserlogin(Form f) {
        String openId = f.get("thirdUserToken");
        int type = f.getInt("userType", 3);
        if (openId.isEmpty()) {
            return fail("thirdUserToken", ERR_NO_ACCOUNT);
        }
        User u = null;
        for (User o : mUsers.values()) {
            if (o.type == type && o.openId.equals(openId)) {
                u = o;
            }
        }
        if (u == null) {
            u = newUser(type);
            u.openId = openId;
            u.account = openId;
            u.nickname = f.get("nickname");
            u.sex = f.getInt("sex", 0);
            u.province = f.getInt("province", 0);
            if (f.files.containsKey("logo")) {
                saveLogo(u, f.files.get("logo"));
            }
        }
        String token = f.get("token");
        if (u.session != null && !u.session.equals(token)) {
            u.pendingToken = newToken();
            Map<String, Object> r = status(STATUS_KICK_OTHER);
            Map<String, Object> ju = userJson(u);
            ju.put("user_login_token", u.pendingToken);
            r.put("user", ju);
            return r;
        }
        return loggedIn(u, token);
    }

    private Map<String, Object> bindPN(Form f) {
        User u = user(f);
        if (u == null) {
            return fail("userId", ERR_NO_ACCOUNT);
        }
        String pn = f.get("pn");
        User other = phoneUser(pn);
        if (other != null && other != u) {
            return fail("pn", ERR_PN_USED);
        }
        Map<Integer, Code> codes = mCodes.get(pn);
        Code c = codes == null ? null : codes.get(3);
        if (c == null || !c.code.equals(f.get("code"))) {
            return fail("code", ERR_CODE);
        }
        codes.remove(3);
        u.pn = pn;
        u.account = pn;
        return ok();
    }

    private Map<String, Object> alipay(Form f) {
        User u = user(f);
        if (u == null) {
            return fail("userId", ERR_NO_ACCOUNT);
        }
        int type = f.getInt("itemType", ITEM_BOOK);
        int id = f.getInt("itemId", -1);
        Map<String, Object> item = type == ITEM_SERIES ? series(id) : book(id);
        if (item == null) {
            return status(STATUS_BOOK_INVALID);
        }
        // One open order per user and item, so a resent request gets the same order.
        Order order = null;
        for (Order o : mOrders) {
            if (!o.paid && o.userId == u.id && o.itemType == type && o.itemId == id) {
                order = o;
            }
        }
        if (order == null) {
            order = new Order();
            order.orderNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                    + String.format("%04d", ++mOrderSeq);
            order.userId = u.id;
            order.itemType = type;
            order.itemId = id;
            order.privateKey = newPrivateKey();
            mOrders.add(order);
        }
        Map<String, Object> c = company();
        Map<String, Object> r = ok();
        r.put("file_key_pkcs8", order.privateKey);
        r.put("alipay_partner_id", str(c, "alipayPartnerId"));
        r.put("alipay_account", str(c, "alipayAccount"));
        r.put("orderNo", order.orderNo);
        r.put("notify", API_URL + "alipayNotify");
        r.put("price", price(type, item));
        r.put("name", str(item, "name"));
        r.put("intr", str(item, "intro"));
        r.put("category_text", type == ITEM_BOOK ? categoryText(integer(item, "category")) : "");
        r.put("author", type == ITEM_BOOK ? str(item, "author") : seriesAuthors(item));
        r.put("payed", owns(u.id, type, id) ? 2 : 1);
        return r;
    }

    private Map<String, Object> alipaySuccess(Form f) {
        String no = f.get("orderNo");
        Order order = null;
        for (Order o : mOrders) {
            if (o.orderNo.equals(no)) {
                order = o;
            }
        }
        if (order == null || order.userId != f.getInt("userId", -1)) {
            return fail("orderNo", ERR_SYS);
        }
        if (!order.paid) {
            if (owns(order.userId, order.itemType, order.itemId)) {
                return fail("orderNo", STATUS_HAS_BUY);
            }
            order.paid = true;
            recordPurchase(order.userId, order.itemType, order.itemId);
        }
        Map<String, Object> r = ok();
        r.put("orderNo", order.orderNo);
        return r;
    }

    private Map<String, Object> consumptionRecord(Form f) {
        Map<String, Object> c = company();
        List<Object> out = new ArrayList<>();
        int userId = f.getInt("userId", -1);
        for (Purchase p : mPurchases) {
            if (p.userId != userId) {
                continue;
            }
            Map<String, Object> item = p.itemType == ITEM_SERIES ? series(p.itemId) : book(p.itemId);
            if (item == null) {
                continue;
            }
            Map<String, Object> jp = new LinkedHashMap<>();
            jp.put("item_buy_company_id", integer(c, "id"));
            jp.put("item_id", p.itemId);
            jp.put("item_identifier", str(item, "identifier"));
            jp.put("item_company_id", integer(c, "id"));
            jp.put("item_company_identifier", str(c, "identifier"));
            jp.put("item_type", p.itemType);
            jp.put("item_name", str(item, "name"));
            jp.put("item_cover", str(item, "cover"));
            jp.put("item_author", p.itemType == ITEM_BOOK ? str(item, "author") : seriesAuthors(item));
            jp.put("item_category", p.itemType == ITEM_BOOK ? categoryText(integer(item, "category")) : "");
            jp.put("item_buy_time", p.time);
            out.add(jp);
        }
        Map<String, Object> r = ok();
        r.put("record", out);
        return r;
    }

    private Map<String, Object> active(Form f) {
        User u = user(f);
        if (u == null) {
            return fail("userId", ERR_NO_ACCOUNT);
        }
        Activation a = mActivations.get(f.get("code").trim());
        if (a == null) {
            return fail("code", ERR_SYS);
        }
        if (a.usedBy != 0 && a.usedBy != u.id) {
            return status(STATUS_ACTIVATE_USED);
        }
        if (owns(u.id, a.itemType, a.itemId)) {
            return status(STATUS_HAS_BUY);
        }
        a.usedBy = u.id;
        recordPurchase(u.id, a.itemType, a.itemId);
        return ok();
    }

    private Map<String, Object> getMessage(Form f) {
        int userId = f.getInt("userId", -1);
        long since = f.getLong("time", 0);
        String codeFor = null;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : list(mData, "messages")) {
            int to = integer(m, "userId");
            if ((to != 0 && to != userId) || lng(m, "sendTime") < since) {
                continue;
            }
            int type = integer(m, "type");
            Map<String, Object> jm = new LinkedHashMap<>();
            jm.put("message_id", integer(m, "id"));
            jm.put("message_content", str(m, "content"));
            jm.put("message_title", str(m, "title"));
            jm.put("send_time", lng(m, "sendTime"));
            jm.put("accessory_type_id", type);
            jm.put("accessory_content", "");
            jm.put("code_str", str(m, "code"));
            jm.put("item_pay", 1);
            if (type == ITEM_BOOK || type == ITEM_SERIES) {
                int item = integer(m, "item");
                Map<String, Object> goods = type == ITEM_BOOK ? book(item) : series(item);
                if (goods == null) {
                    continue;
                }
                jm.put("accessory_content", String.valueOf(item));
                jm.put(type == ITEM_BOOK ? "book" : "series", type == ITEM_BOOK ? bookJson(goods) : seriesJson(goods, null));
                jm.put("item_pay", owns(userId, type, item) ? 2 : 1);
            } else if (type == 3) {
                Map<String, Object> s = service(integer(m, "service"));
                if (s == null) {
                    continue;
                }
                Map<String, Object> js = new LinkedHashMap<>();
                js.put("accessory_content", String.valueOf(integer(s, "id")));
                js.put("accessory_url", str(s, "url"));
                jm.put("service", js);
            } else if (type == 4) {
                jm.put("accessory_content", str(m, "url"));
            }
            out.add(jm);
        }
        Map<String, Object> r = ok();
        r.put("message", out);
        return r;
    }

    private Map<String, Object> readMessage(Form f) {
        int userId = f.getInt("userId", -1);
        Set<Integer> read = mReadMessages.get(userId);
        if (read == null) {
            read = new HashSet<>();
            mReadMessages.put(userId, read);
        }
        read.add(f.getInt("message_id", -1));
        return ok();
    }

    private Map<String, Object> getSignedList(Form f) {
        Map<Integer, Long> joined = mJoinedServices.get(f.getInt("userId", -1));
        List<Object> out = new ArrayList<>();
        if (joined != null) {
            for (Map.Entry<Integer, Long> e : joined.entrySet()) {
                Map<String, Object> s = service(e.getKey());
                if (s != null) {
                    Map<String, Object> js = new LinkedHashMap<>();
                    js.put("service_id", e.getKey());
                    js.put("signed_time", e.getValue());
                    js.put("title", str(s, "title"));
                    js.put("description", str(s, "description"));
                    js.put("url", str(s, "url"));
                    out.add(js);
                }
            }
        }
        Map<String, Object> r = ok();
        r.put("list", out);
        return r;
    }

    private Map<String, Object> getServiceInfo(Form f) {
        Map<String, Object> s = service(f.getInt("serviceId", -1));
        if (s == null) {
            return fail("serviceId", ERR_SYS);
        }
        Map<Integer, Long> joined = mJoinedServices.get(f.getInt("userId", -1));
        Long time = joined == null ? null : joined.get(integer(s, "id"));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("signed", time != null ? 1 : -1);
        info.put("title", str(s, "title"));
        info.put("description", str(s, "description"));
        info.put("url", str(s, "url"));
        info.put("signed_time", time != null ? time : 0L);
        Map<String, Object> r = ok();
        r.put("info", info);
        return r;
    }

    /**
     * Download info (api.vendor.example). The app fetches the files from
     * speedUrl + "/files/<company_identifier>/pdf/<book_identifier>/<name>", that is under
     * http://api.bookportal.example/books/files/... (see bookFile and BookFiles, which uses the
     * same names).
     */
    private Map<String, Object> getBookInfoById(Form f) {
        Map<String, Object> b = book(f.getInt("bookId", -1));
        if (b == null || (!f.get("bookIdentifier").isEmpty() && !f.get("bookIdentifier").equals(str(b, "identifier")))) {
            return status(STATUS_BOOK_INVALID);
        }
        String id = str(b, "identifier");
        Map<String, Object> names = new LinkedHashMap<>();
        names.put("keya_nm", id + "_keya.zip");
        names.put("auth_mapping_nm", id + "_auth_map.json");
        names.put("pdf_mapping_nm", id + "_pdf_map.json");
        names.put("auth_nm", id + "_auth.dat");
        names.put("pdf_nm", id + ".pdf");
        names.put("font_nm", id + "_font.zip");
        names.put("media_nm", id + "_media.zip");
        names.put("first_pdf_nm", id + "_first.zip");
        Map<String, Object> jb = new LinkedHashMap<>();
        jb.put("book_id", integer(b, "id"));
        jb.put("book_page", integer(b, "pages"));
        jb.put("book_trial", integer(b, "trial"));
        jb.put("book_size", lng(b, "size"));
        jb.put("book_width", integer(b, "width"));
        jb.put("book_height", integer(b, "height"));
        jb.put("book_bgm", 0);
        jb.put("book_bgm_start", "");
        jb.put("book_bgm_end", "");
        jb.put("book_bgm_loop", 0);
        jb.put("book_page_bgm_loop", 0);
        jb.put("book_display", b.containsKey("display") ? integer(b, "display") : 1);
        jb.put("book_menu_visible", 2);
        jb.put("company_identifier", str(company(), "identifier"));
        jb.put("book_identifier", id);
        jb.put("book_type", integer(b, "type"));
        jb.put("book_bgm_update_time", lng(b, "updateTime"));
        jb.put("book_parse_file_name", names);
        Map<String, Object> r = ok();
        r.put("book", jb);
        return r;
    }

    /**
     * A book file by its path under /books/: "files/<company identifier>/pdf/<book identifier>/<name>",
     * or null.
     */
    private byte[] bookFile(String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 5 || !"files".equals(parts[0]) || !"pdf".equals(parts[2])) {
            return null;
        }
        Map<String, Object> book = null;
        BookFiles files;
        List<Map<String, Object>> services;
        synchronized (this) {
            files = mBookFiles;
            services = list(mData, "services");
            if (!parts[1].equals(str(company(), "identifier")) || mMissingBookFiles.contains(parts[4])) {
                return null;
            }
            for (Map<String, Object> b : list(mData, "books")) {
                if (parts[3].equals(str(b, "identifier"))) {
                    book = b;
                }
            }
        }
        return book == null ? null : files.file(book, services, parts[4]);
    }

    private Map<String, Object> getUpdatedMediaBook(Form f) {
        List<Object> out = new ArrayList<>();
        try {
            Object list = Json.parse(f.get("list"));
            if (list instanceof List) {
                for (Object o : (List<?>) list) {
                    if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> item = (Map<String, Object>) o;
                        Map<String, Object> b = book(integer(item, "bookId"));
                        if (b != null && lng(b, "updateTime") > lng(item, "time")) {
                            Map<String, Object> jb = new LinkedHashMap<>();
                            jb.put("book_id", integer(b, "id"));
                            out.add(jb);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            return fail("list", ERR_SYS);
        }
        Map<String, Object> r = ok();
        r.put("book", out);
        return r;
    }

    ///////////////////////////////////////////////////////////////////////////
    // answers and JSON objects
    ///////////////////////////////////////////////////////////////////////////

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> ok() {
        return status(STATUS_OK);
    }

    private static Map<String, Object> status(int status) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("time", now());
        Map<String, Object> err = new LinkedHashMap<>();
        if (status != STATUS_OK) {
            err.put("status", status);
        }
        r.put("errorMessage", err);
        return r;
    }

    private static Map<String, Object> fail(String field, int code) {
        Map<String, Object> r = status(0);
        Map<String, Object> err = new LinkedHashMap<>();
        err.put(field, code);
        r.put("errorMessage", err);
        return r;
    }

    private Map<String, Object> loggedIn(User u, String token) {
        u.session = token;
        u.loginToken = newToken();
        u.pendingToken = null;
        Map<String, Object> r = ok();
        r.put("user", userJson(u));
        return r;
    }

    private static Map<String, Object> userJson(User u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("user_id", u.id);
        j.put("user_type", u.type);
        j.put("user_sex", u.sex);
        j.put("user_birthday", u.birthday);
        j.put("balance", u.balance);
        j.put("user_identifier", u.identifier);
        j.put("user_login_token", u.loginToken);
        j.put("user_nickname", u.nickname);
        j.put("user_account", u.account);
        j.put("user_pn", u.pn);
        j.put("user_mail", u.mail);
        j.put("user_logo_url", u.logoUrl);
        j.put("user_province_id", u.province);
        return j;
    }

    private Map<String, Object> bookJson(Map<String, Object> b) {
        Map<String, Object> c = company();
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("book_id", integer(b, "id"));
        j.put("book_identifier", str(b, "identifier"));
        j.put("company_id", integer(c, "id"));
        j.put("company_identifier", str(c, "identifier"));
        j.put("book_name", str(b, "name"));
        j.put("book_author", str(b, "author"));
        j.put("book_copyright", str(b, "copyright"));
        j.put("book_charge", integer(b, "charge"));
        j.put("book_cover_url", str(b, "cover"));
        j.put("book_real_price", num(b, "price"));
        j.put("book_base_price", num(b, "basePrice"));
        j.put("book_intr", str(b, "intro"));
        j.put("update_time", lng(b, "updateTime"));
        j.put("book_page", integer(b, "pages"));
        j.put("book_discount_start", lng(b, "discountStart"));
        j.put("book_discount_end", lng(b, "discountEnd"));
        j.put("book_discount_price", num(b, "discountPrice"));
        j.put("book_trial", integer(b, "trial"));
        j.put("book_type", integer(b, "type"));
        return j;
    }

    private Map<String, Object> seriesJson(Map<String, Object> s, Map<String, Object> channel) {
        Map<String, Object> c = company();
        List<Object> books = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        long update = lng(s, "updateTime");
        for (int id : ids(s, "books")) {
            Map<String, Object> b = book(id);
            if (b != null) {
                books.add(bookJson(b));
                all.append(all.length() > 0 ? "," : "").append(id);
                update = Math.max(update, lng(b, "updateTime"));
            }
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("series_id", integer(s, "id"));
        j.put("series_identifier", str(s, "identifier"));
        j.put("company_id", integer(c, "id"));
        j.put("company_identifier", str(c, "identifier"));
        j.put("series_name", str(s, "name"));
        j.put("series_type_id", integer(s, "type"));
        j.put("series_cover_pad_x_url", str(s, "coverLand"));
        j.put("series_cover_pad_y_url", str(s, "cover"));
        j.put("series_thumhmail_url", str(s, "thumbnail"));
        j.put("series_use", integer(s, "use"));
        j.put("series_real_price", num(s, "price"));
        j.put("series_base_price", num(s, "basePrice"));
        j.put("series_url", str(s, "url"));
        j.put("channel_cover_url", channel == null ? "" : channelCover(channel, s));
        j.put("book_all", all.toString());
        j.put("series_update_time", update);
        j.put("book", books);
        return j;
    }

    private Map<String, Object> channelJson(Map<String, Object> ch) {
        List<Object> series = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (int id : ids(ch, "series")) {
            Map<String, Object> s = series(id);
            if (s != null) {
                series.add(seriesJson(s, ch));
                all.append(all.length() > 0 ? "," : "").append(id);
            }
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("channel_id", integer(ch, "id"));
        j.put("channel_type_id", integer(ch, "type"));
        j.put("channel_name", str(ch, "name"));
        j.put("channel_show_type", integer(ch, "showType"));
        j.put("channel_show_in_client", integer(ch, "showInClient"));
        j.put("channel_order", integer(ch, "order"));
        j.put("series_all", all.toString());
        j.put("channel_identifier", str(ch, "identifier"));
        j.put("channel_show_num", Math.max(1, integer(ch, "rows")));
        j.put("series", series);
        return j;
    }

    private String channelCover(Map<String, Object> channel, Map<String, Object> series) {
        return "http://api.bookportal.example/files/" + str(company(), "identifier") + "/channel/"
                + str(channel, "identifier") + "/" + str(series, "identifier") + ".png";
    }

    ///////////////////////////////////////////////////////////////////////////
    // state helpers
    ///////////////////////////////////////////////////////////////////////////

    private User newUser(int type) {
        User u = new User();
        u.id = mNextUserId++;
        u.type = type;
        u.identifier = (type == TYPE_GUEST ? "g" : "u") + u.id;
        mUsers.put(u.id, u);
        return u;
    }

    private User user(Form f) {
        return mUsers.get(f.getInt("userId", -1));
    }

    /** A user of this type by account (also phone for registered users, open id for others). */
    private User findAccount(String account, int type) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (User u : mUsers.values()) {
            if (u.type == type && (account.equals(u.account) || account.equals(u.pn) || account.equals(u.openId))) {
                return u;
            }
        }
        return null;
    }

    private User phoneUser(String pn) {
        for (User u : mUsers.values()) {
            if (u.type != TYPE_GUEST && pn.equals(u.pn)) {
                return u;
            }
        }
        return null;
    }

    private boolean takeVerifiedCode(String phone, int action) {
        Map<Integer, Code> codes = mCodes.get(phone);
        Code c = codes == null ? null : codes.get(action);
        if (c != null && c.verified) {
            codes.remove(action);
            return true;
        }
        return false;
    }

    private String newToken() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    private String newPrivateKey() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024, mRandom);
            KeyPair pair = gen.generateKeyPair();
            // RSA private keys encode as PKCS#8
            return Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void saveLogo(User u, byte[] image) {
        String name = u.identifier + "_" + System.currentTimeMillis() + (image.length > 0 && image[0] == (byte) 0x89 ? ".png" : ".jpg");
        mLogos.put(name, image);
        u.logoUrl = name;
    }

    private void recordPurchase(int userId, int itemType, int itemId) {
        Purchase p = new Purchase();
        p.userId = userId;
        p.itemType = itemType;
        p.itemId = itemId;
        p.time = now();
        mPurchases.add(p);
    }

    /** Whether the user bought the item, or (for a book) a series holding it. */
    private boolean owns(int userId, int itemType, int itemId) {
        for (Purchase p : mPurchases) {
            if (p.userId != userId) {
                continue;
            }
            if (p.itemType == itemType && p.itemId == itemId) {
                return true;
            }
            if (itemType == ITEM_BOOK && p.itemType == ITEM_SERIES) {
                Map<String, Object> s = series(p.itemId);
                if (s != null && ids(s, "books").contains(itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 2 paid, 1 not paid. */
    private int payed(User u, int itemType, int itemId) {
        return u != null && owns(u.id, itemType, itemId) ? 2 : 1;
    }

    private int sales(int bookId) {
        int n = 0;
        for (Purchase p : mPurchases) {
            if (p.itemType == ITEM_BOOK && p.itemId == bookId) {
                n++;
            } else if (p.itemType == ITEM_SERIES) {
                Map<String, Object> s = series(p.itemId);
                if (s != null && ids(s, "books").contains(bookId)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The book's price now: the discount price inside its discount window. */
    private static double price(int itemType, Map<String, Object> item) {
        long t = now();
        if (itemType == ITEM_BOOK && lng(item, "discountStart") <= t && t <= lng(item, "discountEnd")) {
            return num(item, "discountPrice");
        }
        return num(item, "price");
    }

    private String seriesAuthors(Map<String, Object> s) {
        Set<String> authors = new LinkedHashSet<>();
        for (int id : ids(s, "books")) {
            Map<String, Object> b = book(id);
            if (b != null) {
                authors.add(str(b, "author"));
            }
        }
        return String.join(", ", authors);
    }

    ///////////////////////////////////////////////////////////////////////////
    // data lookups
    ///////////////////////////////////////////////////////////////////////////

    private Map<String, Object> company() {
        return map(mData, "company");
    }

    private Map<String, Object> book(int id) {
        return byId(list(mData, "books"), id);
    }

    private Map<String, Object> series(int id) {
        return byId(list(mData, "series"), id);
    }

    private Map<String, Object> service(int id) {
        return byId(list(mData, "services"), id);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> items, int id) {
        for (Map<String, Object> m : items) {
            if (integer(m, "id") == id) {
                return m;
            }
        }
        return null;
    }

    /** The top-level category holding this category id, or the id itself. */
    private int topCategory(int id) {
        for (Map<String, Object> c : list(mData, "categories")) {
            if (byId(list(c, "children"), id) != null) {
                return integer(c, "id");
            }
        }
        return id;
    }

    private String categoryText(int id) {
        for (Map<String, Object> c : list(mData, "categories")) {
            if (integer(c, "id") == id) {
                return str(c, "text");
            }
            Map<String, Object> child = byId(list(c, "children"), id);
            if (child != null) {
                return str(child, "text");
            }
        }
        return "";
    }

    /** Books in a category (and its children unless onlyNode); openOnly keeps books already open. */
    private List<Map<String, Object>> booksIn(int categoryId, boolean onlyNode, boolean openOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        long t = now();
        for (Map<String, Object> b : list(mData, "books")) {
            int cat = integer(b, "category");
            boolean in = cat == categoryId || (!onlyNode && cat != categoryId && topCategory(cat) == categoryId);
            if (in && (!openOnly || lng(b, "openTime") <= t)) {
                out.add(b);
            }
        }
        return out;
    }

    /** Page "page" (1-based; 0 counts as 1) of the books, as JSON. */
    private List<Object> page(List<Map<String, Object>> books, int page) {
        List<Object> out = new ArrayList<>();
        int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = from; i < books.size() && i < from + PAGE_SIZE; i++) {
            out.add(bookJson(books.get(i)));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : rawList(m, key)) {
            if (o instanceof Map) {
                out.add((Map<String, Object>) o);
            }
        }
        return out;
    }

    private static List<?> rawList(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<?>) v : Collections.emptyList();
    }

    private static List<Integer> ids(Map<String, Object> m, String key) {
        List<Integer> out = new ArrayList<>();
        for (Object o : rawList(m, key)) {
            if (o instanceof Number) {
                out.add(((Number) o).intValue());
            }
        }
        return out;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static long lng(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int integer(Map<String, Object> m, String key) {
        return (int) lng(m, key);
    }

    private static double num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // uploads, images and pages
    ///////////////////////////////////////////////////////////////////////////

    private void receive(String kind, String method, String path, String contentType, byte[] body, Form form) {
        long t = System.currentTimeMillis();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String ext = type.contains("json") ? ".json" : type.startsWith("text/") || type.contains("form") ? ".txt" : ".bin";
        File file = new File(mReceivedDir, kind + "-" + t + "-" + (mReceived.size() + 1) + ext);
        try {
            mReceivedDir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("[StubServer] cannot save " + file + ": " + e);
        }
        mReceived.add(new Received(kind, method, path, contentType, t, body,
                Collections.unmodifiableMap(new LinkedHashMap<>(form.fields)), file));
    }

    private synchronized String receivedPage(String kind) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Received</title></head><body>");
        sb.append("<h1>Received ").append(kind == null ? "uploads" : html(kind)).append("</h1><table border=\"1\">");
        sb.append("<tr><th>kind</th><th>time</th><th>request</th><th>type</th><th>bytes</th><th>file</th><th>start</th></tr>");
        for (Received r : mReceived) {
            if (kind != null && !kind.equals(r.kind)) {
                continue;
            }
            String text = r.file.getName().endsWith(".bin") ? "(binary)" : r.text();
            sb.append("<tr><td>").append(r.kind).append("</td><td>").append(new Date(r.time))
                    .append("</td><td>").append(html(r.method + " " + r.path))
                    .append("</td><td>").append(html(String.valueOf(r.contentType)))
                    .append("</td><td>").append(r.body.length)
                    .append("</td><td>").append(html(r.file.getPath()))
                    .append("</td><td><pre>").append(html(text.length() > 300 ? text.substring(0, 300) + "..." : text))
                    .append("</pre></td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    /** An uploaded avatar, or a drawn picture for any other .png/.jpg under /files/. */
    private synchronized byte[] image(String path) {
        String usersDir = "/files/html/users/";
        if (path.startsWith(usersDir) && mLogos.containsKey(path.substring(usersDir.length()))) {
            return mLogos.get(path.substring(usersDir.length()));
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
            return null;
        }
        String url = "http://api.bookportal.example" + path;
        for (Map<String, Object> b : list(mData, "books")) {
            if (url.equals(str(b, "cover"))) {
                return Png.cover(str(b, "name"), 300, 400);
            }
        }
        for (Map<String, Object> s : list(mData, "series")) {
            if (url.equals(str(s, "cover"))) {
                return Png.cover(str(s, "name"), 300, 400);
            }
            if (url.equals(str(s, "coverLand"))) {
                return Png.cover(str(s, "name"), 800, 400);
            }
            if (url.equals(str(s, "thumbnail"))) {
                return Png.cover(str(s, "name"), 200, 200);
            }
            if (url.endsWith("/" + str(s, "identifier") + ".png") && path.contains("/channel/")) {
                return Png.cover(str(s, "name"), 800, 400);
            }
        }
        return Png.cover(path.substring(path.lastIndexOf('/') + 1), 300, 400);
    }

    private synchronized String sharePage() {
        Map<String, Object> c = company();
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(html(str(c, "name"))).append("</title></head><body><h1>").append(html(str(c, "name")))
                .append("</h1><ul>");
        for (Map<String, Object> b : list(mData, "books")) {
            sb.append("<li>").append(html(str(b, "name"))).append(" - ").append(html(str(b, "author"))).append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    /**
     * The page a service URL opens ("<id>?signId=..&userId=.."); its join link
     * ("<id>/join?userId=..") signs the user up, which getSignedList and getServiceInfo then show.
     */
    private synchronized String servicePage(String rest, Form f) {
        boolean join = rest.endsWith("/join");
        int id;
        try {
            id = Integer.parseInt(join ? rest.substring(0, rest.length() - 5) : rest);
        } catch (NumberFormatException e) {
            return null;
        }
        Map<String, Object> s = service(id);
        if (s == null) {
            return null;
        }
        int userId = f.getInt("userId", -1);
        Map<Integer, Long> joined = mJoinedServices.get(userId);
        if (join && mUsers.containsKey(userId)) {
            if (joined == null) {
                joined = new LinkedHashMap<>();
                mJoinedServices.put(userId, joined);
            }
            if (!joined.containsKey(id)) {
                joined.put(id, now());
            }
        }
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(html(str(s, "title"))).append("</title></head><body><h1>").append(html(str(s, "title")))
                .append("</h1><p>").append(html(str(s, "description"))).append("</p>");
        if (joined != null && joined.containsKey(id)) {
            sb.append("<p>You have joined.</p>");
        } else if (mUsers.containsKey(userId)) {
            sb.append("<p><a href=\"/service/").append(id).append("/join?userId=").append(userId).append("\">Join</a></p>");
        }
        return sb.append("</body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
