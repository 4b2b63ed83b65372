/*
 * Writes each reported failure to its own text file under reports/errors in the plugin data folder
 * and logs it, returning an id that appears in the file name. Reports are serialized by
 * synchronized and written to a temporary file that is then moved into place. The session counter
 * and last id change only after a successful write. If writing fails, the error is still logged
 * and the id is still returned.
 */
package br.com.bravotia.p_ilhas.diagnostics;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class ErrorReportService {
    /**
     * Ids start with this local-time stamp to the millisecond, so file names sort in time order.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneId.systemDefault());
    private final P_Ilhas plugin;
    private final AtomicInteger sessionErrors = new AtomicInteger();
    /**
     * Holds a fixed text until the first report is written successfully.
     */
    private volatile String lastReportId = "nenhum";

    public ErrorReportService(P_Ilhas plugin) { this.plugin = plugin; }

    public String report(String context, Throwable throwable) { return report(context, throwable, Map.of()); }

    public synchronized String report(String context, Throwable throwable, Map<String, ?> metadata) {
        // The first 8 hex characters of a random UUID keep ids distinct when two reports share a
        // millisecond.
        String reportId = FILE_TIME.format(Instant.now()) + "-" + UUID.randomUUID().toString().substring(0, 8);
        Path directory = plugin.getDataFolder().toPath().resolve("reports").resolve("errors");
        Path target = directory.resolve("error-" + reportId + ".txt");
        // The leading dot and .tmp suffix keep a half-written file from matching the error-*.txt
        // name.
        Path temporary = directory.resolve(".error-" + reportId + ".tmp");
        try {
            Files.createDirectories(directory);
            Map<String, Object> safeMetadata = new LinkedHashMap<>();
            if (metadata != null) {
                // Values go through String.valueOf before sanitize, so a null value appears as the
                // text null rather than empty.
                metadata.forEach((key, value) -> safeMetadata.put(sanitize(key), sanitize(String.valueOf(value))));
            }
            StringWriter trace = new StringWriter();
            if (throwable != null) {
                throwable.printStackTrace(new PrintWriter(trace));
            }
            String content = "P_Ilhas - Relatorio de erro\n"
                    + "ID: " + reportId + "\n"
                    + "Data: " + Instant.now() + "\n"
                    + "Versao plugin: " + plugin.getPluginMeta().getVersion() + "\n"
                    + "Servidor: " + plugin.getServer().getName() + " " + plugin.getServer().getVersion() + "\n"
                    + "Java: " + System.getProperty("java.version") + "\n"
                    + "Contexto: " + sanitize(context) + "\n"
                    + "Metadados: " + safeMetadata + "\n\n"
                    + "Excecao:\n"
                    + (throwable == null ? "(sem excecao)" : trace);
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            try {
                // An atomic move is tried first, and if the file system refuses it a plain move is
                // used.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            lastReportId = reportId;
            sessionErrors.incrementAndGet();
            plugin.getLogger().log(Level.SEVERE, "Erro registrado em reports/errors com ID " + reportId + " (" + sanitize(context) + ")", throwable);
        } catch (Exception writeFailure) {
            // The original throwable is logged on its own so it is not lost when the file cannot
            // be written.
            plugin.getLogger().log(Level.SEVERE, "Falha ao gravar relatorio de erro " + reportId, writeFailure);
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "Erro original em " + sanitize(context), throwable);
            }
        }
        return reportId;
    }

    public int sessionErrors() { return sessionErrors.get(); }
    public String lastReportId() { return lastReportId; }

    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // Line breaks become spaces so a field cannot add lines to the report or log.
        String result = value.replace('\r', ' ').replace('\n', ' ').trim();
        // Masks the value after a keyword followed by = or :, ending at a comma, space or closing
        // brace. For example, token: abc123, x=1 becomes token=<redacted>, x=1.
        result = result.replaceAll("(?i)(password|senha|token|secret)\\s*[=:]\\s*[^, }]+", "$1=<redacted>");
        // Fields longer than 2000 characters are cut at 2000.
        return result.length() > 2000 ? result.substring(0, 2000) : result;
    }
}
