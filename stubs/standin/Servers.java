/*
 * A small stand-in for every HTTP server the app calls, written for this project from its callers
 * (LauncherActivity, LoginActivity, LoginVerifyActivity, SignUpActivity, AcountInfoActivity,
 * MainActivity, UpgradeActivity, BootFileDownloadActivity). It serves each where its host name
 * resolves (stubs/standin/hosts: 127.0.0.1):
 * - the app API, http://api.example:8050/api/v1/appapi/<method>;
 * - the SMS gateway, http://sms-gateway.example:8060/api/sms/send, which prints each message;
 * - the vendor, http://app.vendor.example/api/vendor/<method> (firmware files);
 * - the app update, https://www.app-vendor.example/Download/20690e9.
 * The JVM reaches it by name through the hosts file stubs/standin/hosts (-Djdk.net.hosts.file)
 * and trusts its certificate through stubs/standin/truststore.p12 (-Djavax.net.ssl.trustStore).
 * The drive data come from stubs/standin/drive-data.json. Paths are relative to the project
 * directory, the working directory of the start command and of the tests.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    /** The versionName of the installed app: answering it lets the launcher go on to login. */
    public static final String INSTALLED_VERSION = "1.3.0";

    static final Path DIR = Paths.get("stubs", "standin");
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";

    private static final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private static final Map<String, String> lastSms = new ConcurrentHashMap<>();

    private final List<HttpServer> servers = new ArrayList<>();
    private final String latestVersion;
    private final JsonObject data;

    private Servers(String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        this.data = driveData();
    }

    /**
     * Starts the four servers; GetLatestVersion answers latestVersion (INSTALLED_VERSION for the
     * normal start, any other value leads the app to its update download).
     */
    public static Servers start(String latestVersion) throws IOException, GeneralSecurityException {
        Servers s = new Servers(latestVersion);
        s.serve(HttpServer.create(new InetSocketAddress("api.example", 8050), 0), s::api);
        s.serve(HttpServer.create(new InetSocketAddress("sms-gateway.example", 8060), 0), s::sms);
        s.serve(HttpServer.create(new InetSocketAddress("app.vendor.example", 80), 0), s::vendor);
        HttpsServer update = HttpsServer.create(new InetSocketAddress("www.app-vendor.example", 443), 0);
        update.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.serve(update, s::update);
        return s;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** The text of the last SMS sent to this number, or null. */
    public static String lastSms(String number) {
        return lastSms.get(number);
    }

    /** The stored profile of this phone number as JSON text, or null. */
    public static String profile(String phone) {
        JsonObject p = profiles.get(phone);
        return p == null ? null : p.toString();
    }

    /** The content of stubs/standin/drive-data.json. */
    public static JsonObject driveData() throws IOException {
        try (Reader in = Files.newBufferedReader(DIR.resolve("drive-data.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /**
     * The firmware file of this version for the drive number in the data file: an ASCII header
     * line "DFW <drive> <version>" followed by a counter pattern, as long as the data file says.
     */
    public static byte[] firmware(String version) throws IOException {
        JsonObject firmware = driveData().getAsJsonObject("firmware");
        byte[] header = ("DFW " + firmware.get("driveNumber").getAsString() + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[firmware.getAsJsonObject("versions").get(version).getAsInt()];
        for (int i = 0; i < file.length; i++) {
            file[i] = i < header.length ? header[i] : (byte) i;
        }
        return file;
    }

    /** The bytes served as the update APK. */
    public static byte[] updateApk() {
        byte[] header = "stand-in update package\n".getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[20000];
        for (int i = 0; i < file.length; i++) {
            file[i] = i < header.length ? header[i] : (byte) i;
        }
        return file;
    }

    /** Runs the servers alone; the optional argument is the version GetLatestVersion answers. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : INSTALLED_VERSION);
        System.out.println("Stand-in servers up on ports 8050, 8060, 80 and 443");
    }

    private interface Handler {
        void handle(HttpExchange exchange, String method, String body) throws IOException;
    }

    private void serve(HttpServer server, Handler handler) {
        // every server dispatches on the last path segment; the vendor URLs hold doubled slashes
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            handler.handle(exchange, path.substring(path.lastIndexOf('/') + 1), body);
        });
        server.start();
        servers.add(server);
    }

    private void api(HttpExchange exchange, String method, String body) throws IOException {
        switch (method) {
            case "GetLatestVersion":
                // Call<String> with the scalars converter: the plain text is the version
                reply(exchange, 200, "text/plain; charset=utf-8", latestVersion);
                return;
            case "GetProfileInfo":
                JsonObject profile = profiles.get(json(body).get("phoneNumber").getAsString());
                reply(exchange, 200, JSON, profile == null ? "null" : profile.toString());
                return;
            case "RegisterProfile":
            case "UpdateProfile":
                // UpdateProfile's body is the profile as text/plain, RegisterProfile's as JSON
                JsonObject posted = json(body);
                profiles.put(posted.get("Phone").getAsString(), posted);
                reply(exchange, 200, JSON, "true");
                return;
            case "GetParamDef":
            case "GetGroupDesc":
            case "GetDriveInfo":
            case "GetParamDescByMN":
                JsonObject drive = json(body);
                if (drive.get("modelNumber").getAsString().equals(data.get("modelNumber").getAsString())
                        && drive.get("codeVersion").getAsString().equals(data.get("codeVersion").getAsString())) {
                    reply(exchange, 200, JSON, driveAnswer(method));
                } else {
                    // Retrofit gives a null body for it, which MainActivity handles
                    reply(exchange, 404, JSON, "");
                }
                return;
            default:
                reply(exchange, 404, JSON, "");
        }
    }

    private String driveAnswer(String method) {
        switch (method) {
            case "GetParamDef":
                JsonArray definitions = new JsonArray();
                JsonArray parameters = data.getAsJsonArray("parameters");
                for (int i = 0; i < parameters.size(); i++) {
                    JsonObject parameter = parameters.get(i).getAsJsonObject();
                    JsonObject definition = new JsonObject();
                    for (String key : new String[]{"GroupParam", "ParamName", "ParamType", "Decimals"}) {
                        definition.add(key, parameter.get(key));
                    }
                    definition.addProperty("Index", i);
                    definitions.add(definition);
                }
                return definitions.toString();
            case "GetGroupDesc":
                // MainActivity drops "\r\n", every space and the last two characters, then
                // appends "}": each entry ends with ",\r\n" and the object with "}"
                StringBuilder groups = new StringBuilder("{\r\n");
                for (Map.Entry<String, JsonElement> group : data.getAsJsonObject("groups").entrySet()) {
                    groups.append("  \"").append(group.getKey()).append("\": ").append(group.getValue()).append(",\r\n");
                }
                return groups.append("}").toString();
            case "GetDriveInfo":
                return data.get("driveInfo").toString();
            default:
                return data.get("paramDesc").toString();
        }
    }

    private void sms(HttpExchange exchange, String method, String body) throws IOException {
        JsonObject message = json(body);
        String number = message.get("Number").getAsString();
        String text = message.get("Text").getAsString();
        System.out.println("SMS to " + number + ": " + text);
        lastSms.put(number, text);
        reply(exchange, 200, "text/plain; charset=utf-8", "OK");
    }

    private void vendor(HttpExchange exchange, String method, String body) throws IOException {
        JsonObject firmware = data.getAsJsonObject("firmware");
        String driveNumber = firmware.get("driveNumber").getAsString();
        JsonObject versions = firmware.getAsJsonObject("versions");
        if (method.equals("GetVersionForModel")) {
            // the body is the drive number; the answer a quoted list like "1.0|1.1|2.0", "0" for none
            String list = body.trim().equals(driveNumber) ? String.join("|", versions.keySet()) : "0";
            reply(exchange, 200, JSON, "\"" + list + "\"");
        } else if (method.equals("DownloadApplicationFile")
                && (driveNumber + ".dfw").equals(exchange.getRequestHeaders().getFirst("FileName"))
                && versions.has(exchange.getRequestHeaders().getFirst("Version"))) {
            reply(exchange, 200, "application/octet-stream", firmware(exchange.getRequestHeaders().getFirst("Version")));
        } else {
            reply(exchange, 404, JSON, "");
        }
    }

    private void update(HttpExchange exchange, String method, String body) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/Download/20690e9")) {
            reply(exchange, 200, "application/vnd.android.package-archive", updateApk());
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    private static JsonObject json(String body) {
        return new Gson().fromJson(body, JsonObject.class);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("standin.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers for each test only; the JDK's TLS
        // classes then fail to initialize (Conscrypt cannot describe every EC curve). Making an
        // engine now initializes them while the JDK's providers still come first.
        context.createSSLEngine();
        return context;
    }
}
