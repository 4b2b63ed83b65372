package br.com.bravotia.p_ilhas.api;

import java.util.Optional;

/**
 * Typed operation result for external plugins.
 *
 * @param success whether the operation completed
 * @param code stable machine-readable result code
 * @param message optional human-readable detail
 * @param value operation result payload, or {@code null}
 * @param <T> payload type
 */
public record ApiResult<T>(boolean success, String code, String message, T value) {
    /**
     * Normalizes optional fields to avoid accidental nulls in external plugins.
     */
    public ApiResult {
        // The code is never null or blank. Example: new ApiResult<>(false, " ", null, null) ends
        // with code "UNKNOWN_ERROR" and message "".
        code = code == null || code.isBlank() ? (success ? "OK" : "UNKNOWN_ERROR") : code;
        // A null message becomes an empty string, so external plugins can print it without a
        // check.
        message = message == null ? "" : message;
    }

    /**
     * Returns the payload wrapped in {@link Optional}.
     *
     * @return optional payload
     */
    public Optional<T> valueOptional() {
        // Empty for every failure, and also for a success whose payload was null.
        return Optional.ofNullable(value);
    }

    /**
     * Creates a successful result.
     *
     * @param code machine-readable success code
     * @param value payload
     * @param <T> payload type
     * @return successful result
     */
    public static <T> ApiResult<T> success(String code, T value) {
        // A success built here always carries an empty message.
        return new ApiResult<>(true, code, "", value);
    }

    /**
     * Creates a successful result with a message.
     *
     * @param code machine-readable success code
     * @param message human-readable detail
     * @param value payload
     * @param <T> payload type
     * @return successful result
     */
    public static <T> ApiResult<T> success(String code, String message, T value) {
        return new ApiResult<>(true, code, message, value);
    }

    /**
     * Creates a failed result.
     *
     * @param code machine-readable failure code
     * @param message human-readable detail
     * @param <T> payload type
     * @return failed result
     */
    public static <T> ApiResult<T> failure(String code, String message) {
        // A failed result never carries a payload.
        return new ApiResult<>(false, code, message, null);
    }
}
