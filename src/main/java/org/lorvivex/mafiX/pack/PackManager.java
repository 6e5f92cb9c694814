/*
 * Prepares the resource pack that clients are sent, in one of three configured modes: off, an
 * external URL, or a built-in HTTP server that serves the zip from the plugin's data folder.
 * start() always calls stop() first and then fills url, sha1 and enabled, which the public
 * accessors read afterwards. In built-in mode the embedded zip is synced to disk, read into memory
 * and hashed, and the hash becomes part of the only path the server answers. HTTP worker threads
 * read the volatile data and servedPath fields, while start() and stop() write them from the
 * caller's thread.
 */
package org.lorvivex.mafiX.pack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.PluginConfig;
import org.bukkit.Bukkit;

/** Управляет ресурспаком: поднимает HTTP-раздачу zip и формирует параметры
 *  для отправки клиенту. */
public final class PackManager {

    /** Стабильный UUID пака. */
    public static final UUID PACK_ID = UUID.nameUUIDFromBytes("mafix:resource-pack".getBytes(StandardCharsets.UTF_8));

    /** Путь zip в jar и имя файла в папке pack/ плагина. */
    private static final String EMBEDDED = "pack/MafiX-pack.zip";
    private static final String FILE_NAME = "MafiX-pack.zip";

    private final MafiX plugin;
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Volatile because the HTTP worker threads read these fields while start() and stop() write
     * them from another thread.
     */
    private volatile byte[] data;
    private volatile String servedPath;

    /** Действующие значения для отправки — из конфига или из встроенного хоста. */
    private String url;
    /**
     * Null after stop(); sha1() turns that into an empty string.
     */
    private String sha1;
    private boolean enabled;

    public PackManager(MafiX plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() { return enabled; }

    public String url() { return url; }

    /** 40-символьный SHA-1, либо пустая строка. */
    public String sha1() { return sha1 == null ? "" : sha1; }

    /** Готовит пак согласно конфигу; предыдущая раздача при этом останавливается. */
    public void start() {
        // Stopping first means every early return below leaves the manager disabled with url null,
        // and a restart never leaves the old server holding the port.
        stop();
        PluginConfig cfg = plugin.cfg();
        String mode = cfg.packMode();
        if (mode.equals("off")) {
            plugin.getLogger().info("Ресурспак выключен (resource-pack.mode: off).");
            return;
        }
        if (mode.equals("url")) {
            if (!cfg.packUrlValid()) {
                plugin.getLogger().warning("Ресурспак: mode: url, но resource-pack.url не задан — игра без пака.");
                return;
            }
            this.url = cfg.packUrl();
            String cfgSha = cfg.packSha1();
            // Only a 40-character hex value is kept, lowercased. A 39-character or non-hex value
            // becomes an empty string, so the pack is sent without a hash.
            this.sha1 = (cfgSha != null && cfgSha.matches("[0-9a-fA-F]{40}")) ? cfgSha.toLowerCase() : "";
            this.enabled = true;
            plugin.getLogger().info("Ресурспак: внешняя ссылка " + url);
            return;
        }
        startBuiltin(cfg);
    }

    private void startBuiltin(PluginConfig cfg) {
        File packDir = new File(plugin.getDataFolder(), "pack");
        File file = new File(packDir, FILE_NAME);
        try {
            extract(file, cfg.packUseCustomFile());
        } catch (IOException e) {
            plugin.getLogger().severe("Ресурспак: не удалось извлечь " + FILE_NAME + ": " + e.getMessage() + " — игра без пака.");
            return;
        }
        if (!file.isFile()) {
            plugin.getLogger().severe("Ресурспак: файл " + file.getPath() + " не найден — игра без пака.");
            return;
        }

        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            plugin.getLogger().severe("Ресурспак: не удалось прочитать " + file.getPath() + ": " + e.getMessage());
            return;
        }
        String hash = sha1(bytes);
        // sha1() yields 40 lowercase hex characters, so the path looks like /MafiX-pack-<40
        // hex>.zip and changes whenever the zip's content changes.
        String path = "/MafiX-pack-" + hash + ".zip";

        int port = cfg.packPort();
        // A null or blank bind address means listening on all interfaces.
        String bind = (cfg.packBind() != null && !cfg.packBind().isBlank()) ? cfg.packBind() : "0.0.0.0";
        try {
            // The second argument is the backlog of pending connections.
            HttpServer srv = HttpServer.create(new InetSocketAddress(bind, port), 16);
            srv.createContext("/", this::handle);
            // Two daemon threads serve downloads, so they never keep the JVM alive on shutdown.
            this.executor = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "MafiX-pack-http");
                t.setDaemon(true);
                return t;
            });
            srv.setExecutor(executor);
            // data/servedPath выставляются до start(), чтобы первый же запрос видел пак.
            this.data = bytes;
            this.servedPath = path;
            srv.start();
            this.server = srv;
        } catch (BindException e) {
            // Порт занят — сбрасываем executor и выходим.
            plugin.getLogger().severe("Ресурспак: порт " + port + " (" + bind + ") занят — "
                    + "встроенная раздача не запущена, игра пойдёт без пака. "
                    + "Освободите порт или поменяйте resource-pack.host.port.");
            // The executor may still be null here if create() failed; cleanupExecutor() allows for
            // that.
            cleanupExecutor();
            return;
        } catch (Exception e) {
            plugin.getLogger().severe("Ресурспак: не удалось запустить HTTP-сервер на "
                    + bind + ":" + port + ": " + e + " — игра пойдёт без пака.");
            cleanupExecutor();
            return;
        }

        String address = cfg.packPublicAddress();
        if (address == null || address.isBlank()) {
            address = Bukkit.getIp();
        }
        if (address == null || address.isBlank() || address.equals("0.0.0.0")) {
            address = "localhost";
        }

        this.url = "http://" + address + ":" + port + path;
        this.sha1 = hash;
        this.enabled = true;
        // Integer division rounds the size down, so a 1500-byte zip is logged as 1 KB.
        plugin.getLogger().info("Ресурспак: раздаётся на " + url + " (" + bytes.length / 1024 + " КБ, SHA-1 " + hash + ")");
        if (address.equals("localhost") || address.equals("127.0.0.1")) {
            plugin.getLogger().warning("Ресурспак: адрес localhost подходит только для игроков на этом же компьютере. "
                    + "Для внешнего сервера укажите resource-pack.host.public-address и откройте порт "
                    + port + ".");
        }
    }

    /** Извлекает встроенный пак в data-папку, если его там ещё нет или он отличается. */
    private void extract(File file, boolean useCustom) throws IOException {
        // With use-custom-file on and a file already present, the embedded zip is never read. If
        // the file is missing, the method continues and writes the embedded copy.
        if (useCustom && file.isFile()) {
            plugin.getLogger().info("Ресурспак: use-custom-file — используется " + file.getPath() + " как есть.");
            return;
        }
        byte[] embedded;
        try (InputStream in = plugin.getResource(EMBEDDED)) {
            // If the jar has no embedded zip, an existing file on disk is used as is; without one,
            // the caller gets an IOException and the game runs without a pack.
            if (in == null) {
                if (!file.isFile()) {
                    throw new IOException("в jar нет " + EMBEDDED + " (плагин собран без папки resourcepack/)");
                }
                plugin.getLogger().warning("Ресурспак: в jar нет встроенного пака — используется " + file.getPath());
                return;
            }
            embedded = in.readAllBytes();
        }
        if (file.isFile()) {
            byte[] current = Files.readAllBytes(file.toPath());
            // Comparing by hash means any manual edit to the file is overwritten on the next start
            // unless use-custom-file is on.
            if (sha1(current).equals(sha1(embedded))) {
                return; // уже актуален
            }
            plugin.getLogger().info("Ресурспак: " + file.getName() + " отличается от встроенного — перезаписан.");
        }
        File dir = file.getParentFile();
        if (dir != null) {
            // Результат mkdirs не проверяем: каталог может уже существовать.
            dir.mkdirs();
        }
        Files.write(file.toPath(), embedded);
    }

    /** Раздаёт встроенный пак. Путь /MafiX-pack-<sha1>.zip — хеш в URL ⇒ кеш безопасен. */
    private void handle(HttpExchange ex) throws IOException {
        // Try-with-resources closes the exchange on every path, including the early returns.
        try (HttpExchange exchange = ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            // data is read once into a local, so a concurrent stop() that nulls the field cannot
            // affect a response already in progress.
            byte[] body = data;
            // Anything other than GET or HEAD on the exact hashed path gets 404. So does any
            // request after stop(), because data is then null.
            if (body == null || !path.equals(servedPath)
                    || !(method.equals("GET") || method.equals("HEAD"))) {
                byte[] msg = "404 Not Found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, msg.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(msg);
                }
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            // Year-long immutable caching holds because a changed pack gets a new hashed path.
            ex.getResponseHeaders().set("Cache-Control", "public, max-age=31536000, immutable");
            if (method.equals("HEAD")) {
                // A length of -1 sends the headers with no body, as HEAD requires.
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public void stop() {
        // The public state is cleared first, so callers see the pack as disabled even while the
        // server is still shutting down.
        this.enabled = false;
        this.url = null;
        this.sha1 = null;
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
        cleanupExecutor();
        this.data = null;
        this.servedPath = null;
    }

    private void cleanupExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            try {
                // Waits up to two seconds for the worker threads; if interrupted, it restores the
                // thread's interrupt flag and moves on.
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    /**
     * Every Java platform must provide SHA-1, so the catch is not expected to run; it only turns
     * the checked exception into an unchecked one.
     */
    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
