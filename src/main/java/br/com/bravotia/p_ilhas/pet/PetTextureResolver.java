/*
 * Turns a configured pet texture source into a textures.minecraft.net URL. Direct texture URLs,
 * hex hashes and encoded texture values resolve at once. Links to the allowed page host are
 * fetched in the background, the texture URL is taken from the HTML, and the result is kept in the
 * in-memory map, written to a YAML file on the main thread, then passed to the callback. load
 * reads the file back into the map, and shutdown writes it out. Until load runs, the file fields
 * are null, so nothing is persisted.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PetTextureResolver {

    /**
     * Finds a texture URL anywhere in text; it is used on fetched page bodies and on decoded JSON.
     */
    private static final Pattern TEXTURE_URL = Pattern.compile(
            "https?://textures\\.minecraft\\.net/texture/[a-zA-Z0-9_-]+",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches a Base64 run that starts with a fixed prefix followed by at least 30 more
     * characters, allowing both the standard and URL-safe alphabets.
     */
    private static final Pattern TEXTURE_VALUE = Pattern.compile(
            "eyJ0ZXh0dXJlcyI6[A-Za-z0-9+/=_-]{30,}"
    );

    private final P_Ilhas plugin;
    /**
     * Keyed by normalized source; the main thread reads it and the async fetch writes it, so it
     * must be concurrent.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    /**
     * Holds sources whose fetch is in flight; add returning false blocks a second request for the
     * same page.
     */
    private final Set<String> resolving = ConcurrentHashMap.newKeySet();
    private final HttpClient client;

    private File cacheFile;
    private YamlConfiguration cacheYaml;

    public PetTextureResolver(P_Ilhas plugin) {
        this.plugin = plugin;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public void load() {
        cacheFile = new File(plugin.getDataFolder(), "pet-textures-cache.yml");
        cacheYaml = YamlConfiguration.loadConfiguration(cacheFile);
        // Clearing both maps drops state from any earlier load, so a reload starts only from the
        // file.
        cache.clear();
        resolving.clear();

        if (!cacheYaml.isConfigurationSection("textures")) {
            return;
        }

        for (String key : cacheYaml.getConfigurationSection("textures").getKeys(false)) {
            String source = cacheYaml.getString("textures." + key + ".source", "");
            String resolved = cacheYaml.getString("textures." + key + ".resolved", "");
            // Entries with a blank source or a non-texture resolved value are skipped, so a
            // damaged file never feeds bad URLs to resolve.
            if (!source.isBlank() && isMinecraftTextureUrl(resolved)) {
                cache.put(source, resolved);
            }
        }
    }

    public void shutdown() {
        save();
        resolving.clear();
    }

    public boolean isSupportedSource(String rawSource) {
        String source = normalize(rawSource);
        // True for anything directTextureUrl can convert at once, or for a page link that resolve
        // would fetch.
        return !source.isBlank() && (directTextureUrl(source) != null || isAllowedPageUrl(source));
    }

    /**
     * Returns the URL when it is known now. Otherwise it returns empty and, for an allowed page
     * not already being fetched, starts a fetch whose result reaches onResolved later. For
     * example, the first call with a page link returns empty, and calls made after the fetch
     * finishes hit the cache.
     */
    public Optional<String> resolve(String rawSource, Consumer<String> onResolved) {
        String source = normalize(rawSource);
        if (source.isBlank()) {
            return Optional.empty();
        }

        String direct = directTextureUrl(source);
        if (direct != null) {
            return Optional.of(direct);
        }

        // A miss yields null, which isMinecraftTextureUrl rejects.
        String cached = cache.get(source);
        if (isMinecraftTextureUrl(cached)) {
            return Optional.of(cached);
        }

        // The host check runs first, so unsupported sources never enter resolving.
        if (!isAllowedPageUrl(source) || !resolving.add(source)) {
            return Optional.empty();
        }

        // Fetch the page off the main thread; the result is persisted and delivered back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(source))
                        .timeout(Duration.ofSeconds(8))
                        .header("User-Agent", "P_Ilhas/1.7.0 MinecraftHeads texture resolver")
                        .GET()
                        .build();

                HttpResponse<String> response = client.send(
                        request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
                );

                // Non-2xx statuses become an IOException, so they reach the same warning as
                // network failures.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IOException("HTTP " + response.statusCode());
                }

                String resolved = extractTextureUrl(response.body());
                if (resolved == null) {
                    throw new IOException("A página não contém uma textura Minecraft válida");
                }

                // The result goes into the map before the main-thread task runs, so a resolve call
                // in between already sees it.
                cache.put(source, resolved);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    saveEntry(source, resolved);
                    if (onResolved != null) {
                        onResolved.accept(resolved);
                    }
                });
            } catch (Exception exception) {
                plugin.getLogger().warning(
                        "Nao foi possivel resolver a URL do MinecraftHeads configurada para o pet: " + source +
                                ". Sera usado skin_player como fallback. Motivo: " + exception.getMessage()
                );
            } finally {
                // The source is removed in finally, so a failed page can be retried by a later
                // resolve call.
                resolving.remove(source);
            }
        });

        return Optional.empty();
    }

    private String directTextureUrl(String source) {
        if (isMinecraftTextureUrl(source)) {
            return normalizeTextureUrl(source);
        }
        if (source.matches("[a-fA-F0-9]{32,128}")) {
            return "https://textures.minecraft.net/texture/" + source.toLowerCase(Locale.ROOT);
        }

        String decoded = decodeTextureValue(source);
        return decoded == null ? null : normalizeTextureUrl(decoded);
    }

    private String extractTextureUrl(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }

        // Undoing JSON-escaped slashes and HTML-quoted quotes lets URLs inside scripts or
        // attributes match.
        String normalizedBody = body.replace("\\/", "/").replace("&quot;", "\"");
        Matcher direct = TEXTURE_URL.matcher(normalizedBody);
        if (direct.find()) {
            return normalizeTextureUrl(direct.group());
        }

        Matcher encoded = TEXTURE_VALUE.matcher(normalizedBody);
        // Keeps scanning past values that fail to decode or hold no URL; the first one that yields
        // a URL wins.
        while (encoded.find()) {
            String decoded = decodeTextureValue(encoded.group());
            if (decoded != null) {
                return normalizeTextureUrl(decoded);
            }
        }

        return null;
    }

    private String decodeTextureValue(String value) {
        if (value == null || value.length() < 30) {
            return null;
        }

        try {
            // Accept URL-safe Base64 and missing padding.
            String normalized = value.replace('-', '+').replace('_', '/');
            // Example: a length of 41 leaves remainder 1, so three "=" are appended to reach 44.
            int remainder = normalized.length() % 4;
            if (remainder > 0) {
                normalized += "=".repeat(4 - remainder);
            }

            String json = new String(Base64.getDecoder().decode(normalized), StandardCharsets.UTF_8);
            Matcher matcher = TEXTURE_URL.matcher(json.replace("\\/", "/"));
            // The URL comes back exactly as matched; callers apply the https upgrade.
            return matcher.find() ? matcher.group() : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private boolean isAllowedPageUrl(String source) {
        try {
            URI uri = URI.create(source);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return false;
            }
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                return false;
            }

            host = host.toLowerCase(Locale.ROOT);
            return host.equals("minecraft-heads.com") || host.equals("www.minecraft-heads.com");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean isMinecraftTextureUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            // The host is compared without regard to case, but the path must start with the
            // lowercase "/texture/"; a malformed value makes URI.create throw and is caught below.
            return host != null
                    && host.equalsIgnoreCase("textures.minecraft.net")
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/texture/");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private String normalizeTextureUrl(String value) {
        return value.replace("http://textures.minecraft.net", "https://textures.minecraft.net");
    }

    private String normalize(String value) {
        // Trimming and unescaping "&amp;" let links copied from HTML match the same cache key.
        return value == null ? "" : value.trim().replace("&amp;", "&");
    }

    private void saveEntry(String source, String resolved) {
        // Before load these fields are null, so resolved entries stay only in memory.
        if (cacheYaml == null || cacheFile == null) {
            return;
        }

        // A name-based UUID from the source bytes is a stable key, so resolving the same source
        // again overwrites its entry instead of adding another.
        String key = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
        cacheYaml.set("textures." + key + ".source", source);
        cacheYaml.set("textures." + key + ".resolved", resolved);
        cacheYaml.set("textures." + key + ".updated_at", System.currentTimeMillis());
        save();
    }

    /**
     * synchronized serializes writes of the YAML file through this instance.
     */
    private synchronized void save() {
        if (cacheYaml == null || cacheFile == null) {
            return;
        }

        try {
            cacheYaml.save(cacheFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Nao foi possivel salvar pet-textures-cache.yml.", exception);
        }
    }
}
