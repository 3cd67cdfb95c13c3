package com.raltania.tablo.viewmodel.editlocation;

/**
 * Location Services Errors Observed with {@link io.reactivex.rxjava3.core.SingleObserver#onError(Throwable)}
 * for {@link Locator#locate(Context)}.  These helpers objects wrap errors
 * from the System Location APIs.
 */
public abstract class LocationServicesError extends RuntimeException {

    /**
     * Emitted when a Timeout occurs while calling {@link Locator#locate(Context)}
     */
    public static final class Timeout extends LocationServicesError {

        public Timeout() {
            // Default text used when the SystemLocator timeout is mapped to this type.
            super("Location request timed out.");
        }

        public Timeout(String message) {
            super(message);
        }

        public Timeout(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final class ProviderNotEnabled extends LocationServicesError {

        public ProviderNotEnabled() {
            super("No Location Provider is enabled");
        }

        public ProviderNotEnabled(String message) {
            super(message);
        }

        public ProviderNotEnabled(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Private constructors mean only the nested Timeout and ProviderNotEnabled classes can extend
     * this type.
     */
    private LocationServicesError(String message) {
        super(message);
    }

    private LocationServicesError(String message, Throwable cause) {
        super(message, cause);
    }
}
