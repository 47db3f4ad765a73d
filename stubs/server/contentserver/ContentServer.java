/*
 * Stand-in for the app's content servers, which can't be had here: the back office API, the
 * account API, the resource files host, the ads image host and the promo logo host. It listens on
 * this machine (stubs/hosts points the app's host names here) and answers from its own data: the
 * months it publishes (Publisher), the accounts it registered and the promo codes of seed.json.
 */
package contentserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class ContentServer {

    static final String API_ROOT = "/bo-ws-client/resources/";
    static final String ACCOUNT_ROOT = "/public/";
    static final String FILES_ROOT = "/app/resources/";
    static final String KEYSTORE = "target/stub-server/server.p12";
    static final String SEED = "stubs/server/seed.json";

    private static final Gson GSON = new Gson();
    private static ContentServer sRunning;

    private final List<HttpServer> mServers = new ArrayList<>();
    private final Map<String, Object> mSeed;

    /** The months and files it publishes. */
    public Publisher publisher;
    /** Registered accounts: mail to password, and the subscription periods of each. */
    final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    final Map<String, List<Map<String, String>>> mPeriods = new ConcurrentHashMap<>();
    /** Paths the files host answers with 404. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    /** The ads it serves, in order; each is a bandeau of listBandeaux. */
    public final List<Map<String, Object>> ads = Collections.synchronizedList(new ArrayList<>());
    /** Every request path it answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ContentServer() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
            mSeed = GSON.fromJson(reader, Map.class);
        }
        reset();
    }

    /**
     * Starts the server once per JVM, or gives its data back the state of seed.json.
     */
    public static synchronized ContentServer start() {
        try {
            if (sRunning == null) {
                ContentServer server = new ContentServer();
                server.listen();
                sRunning = server;
            } else {
                sRunning.reset();
            }
            return sRunning;
        } catch (Exception e) {
            throw new IllegalStateException("content server stand-in did not start", e);
        }
    }

    /**
     * Stops answering, as when the server is down; start() brings it back.
     */
    public static synchronized void stop() {
        if (sRunning != null) {
            for (HttpServer server : sRunning.mServers) {
                server.stop(0);
            }
            sRunning = null;
        }
    }

    @SuppressWarnings("unchecked")
    void reset() {
        publisher = new Publisher((List<String>) mSeed.get("saints"));
        mPasswords.clear();
        mPeriods.clear();
        refused.clear();
        requests.clear();
        for (Map<String, Object> account : (List<Map<String, Object>>) mSeed.get("accounts")) {
            String mail = (String) account.get("email");
            mPasswords.put(mail, (String) account.get("password"));
            List<Map<String, String>> periods = new ArrayList<>();
            for (Map<String, Object> period : (List<Map<String, Object>>) account.get("subscriptions")) {
                periods.add(period(((Number) period.get("fromMonth")).intValue(), ((Number) period.get("toMonth")).intValue()));
            }
            mPeriods.put(mail, periods);
        }
        ads.clear();
        ads.add(ad("bandeaux/bandeau_petit.png", "BANNER", "https://www.ralrilia.example/boutique"));
        ads.add(ad("bandeaux/bandeau_plein_ecran.png", "INTERSTITIAL", "https://www.ralrilia.example/evenement"));
    }

    /**
     * A subscription period from monthsFrom to monthsTo months after the current one.
     */
    static Map<String, String> period(int monthsFrom, int monthsTo) {
        SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, monthsFrom);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MONTH, monthsTo);
        Map<String, String> period = new LinkedHashMap<>();
        period.put("started_on", format.format(from.getTime()));
        period.put("expires_on", format.format(to.getTime()));
        return period;
    }

    /**
     * An ad valid from yesterday to next week.
     */
    static Map<String, Object> ad(String image, String bannerType, String link) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long day = 24L * 3600 * 1000;
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("attachementPath", image);
        ad.put("startDate", format.format(System.currentTimeMillis() - day));
        ad.put("endDate", format.format(System.currentTimeMillis() + 7 * day));
        ad.put("link", link);
        ad.put("duration", 5);
        ad.put("advertisementType", "IMAGE");
        ad.put("bannerType", bannerType);
        return ad;
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SSLContext ssl = sslContext();

        HttpsServer backOffice = HttpsServer.create(new InetSocketAddress(loopback, 8443), 0);
        backOffice.setHttpsConfigurator(tls12(ssl));
        backOffice.createContext(API_ROOT, handler(this::api));
        backOffice.createContext(FILES_ROOT, handler(this::file));
        backOffice.createContext("/bandeaux/", handler(exchange -> {
            boolean fullScreen = exchange.getRequestURI().getPath().contains("plein_ecran");
            image(exchange, fullScreen ? 600 : 728, fullScreen ? 800 : 108);
        }));
        mServers.add(backOffice);

        HttpsServer accounts = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        accounts.setHttpsConfigurator(tls12(ssl));
        accounts.createContext(ACCOUNT_ROOT, handler(this::account));
        mServers.add(accounts);

        HttpServer promo = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        promo.createContext("/", handler(exchange -> image(exchange, 256, 256)));
        mServers.add(promo);

        for (HttpServer server : mServers) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /**
     * TLS 1.2, which the app's file downloader (Ion) handshakes with.
     */
    private static HttpsConfigurator tls12(SSLContext ssl) {
        return new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters sslParameters = ssl.getDefaultSSLParameters();
                sslParameters.setProtocols(new String[]{"TLSv1.2"});
                parameters.setSSLParameters(sslParameters);
            }
        };
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private interface Answer {
        void handle(HttpExchange exchange) throws IOException;
    }

    private HttpHandler handler(Answer answer) {
        return exchange -> {
            try {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                answer.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    // ---------------------------------------------------------------- back office API

    private void api(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(API_ROOT.length());
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        switch (call) {
            case "publication/listPublicationPubliee":
                json(exchange, publisher.monthList());
                break;
            case "publication/listPublicationChilds":
                Publisher.Month month = publisher.find(query.get("month"), parseInt(query.get("year")));
                if (month == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    json(exchange, publisher.monthContent(month));
                }
                break;
            case "publication/getFontsFilePath2":
                json(exchange, publisher.generalResources());
                break;
            case "bandeau/listBandeaux":
                Map<String, Object> bandeaux = new LinkedHashMap<>();
                bandeaux.put("bandeau", new ArrayList<>(ads));
                json(exchange, Collections.singletonMap("bandeaux", bandeaux));
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------- account API

    private void account(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(ACCOUNT_ROOT.length());
        Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        switch (call) {
            case "account/registration":
                json(exchange, Collections.singletonMap("account", register(form.get("email"), form.get("password"))));
                break;
            case "account/checksubscription":
                json(exchange, subscriptions(form.get("email"), form.get("password")));
                break;
            case "account/submitcode":
                json(exchange, promoCode(form.get("promo_code")));
                break;
            case "forgotpassword":
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("data", mSeed.get("forgotPasswordLink"));
                answer.put("status", 200);
                json(exchange, answer);
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private Map<String, Object> register(String mail, String password) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (mail == null || password == null || mail.isEmpty() || password.isEmpty()) {
            answer.put("status", 400);
            answer.put("message", "Adresse e-mail et mot de passe requis.");
        } else if (mPasswords.putIfAbsent(mail, password) != null) {
            answer.put("status", 409);
            answer.put("message", "Cette adresse e-mail est déjà utilisée.");
        } else {
            mPeriods.put(mail, new ArrayList<>());
            answer.put("status", 200);
            answer.put("message", "Compte créé.");
        }
        return answer;
    }

    /**
     * Known credentials get their periods; unknown ones none. Every answer names the free month.
     */
    private Map<String, Object> subscriptions(String mail, String password) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (mail != null && password != null && password.equals(mPasswords.get(mail))) {
            answer.put("subscriptions", mPeriods.get(mail));
        }
        answer.put("free_month", Collections.singletonList(new SimpleDateFormat("MM/yyyy").format(System.currentTimeMillis())));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> promoCode(String code) {
        for (Map<String, Object> promo : (List<Map<String, Object>>) mSeed.get("promoCodes")) {
            if (promo.get("code").equals(code)) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("MSG1", promo.get("message"));
                answer.put("LOGO1", promo.get("logo"));
                return answer;
            }
        }
        return Collections.singletonMap("message", "Ce code n'est pas valide.");
    }

    // ---------------------------------------------------------------- files

    private void file(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getPath().substring(FILES_ROOT.length()), "UTF-8");
        byte[] content = refused.contains(path) ? null : publisher.content(path);
        if (content == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, Publisher.mimeType(path), content);
        }
    }

    private void image(HttpExchange exchange, int width, int height) throws IOException {
        send(exchange, 200, "image/png", Publisher.image(exchange.getRequestURI().getPath(), width, height, "png"));
    }

    // ---------------------------------------------------------------- plumbing

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
