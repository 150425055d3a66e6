package pl.evdedex.metro.configuration;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.R;

/**
 * The app's settings: the file res/raw/settings.properties shipped with the app. Each value can be
 * overridden by the Java system property "metro.&lt;key&gt;" (so runs and tests point the endpoints
 * at their own servers). An empty value counts as not set.
 */
@Singleton
public class SettingsService {
    private static final String OVERRIDE_PREFIX = "metro.";

    private final Properties _settings = new Properties();

    @Inject
    public SettingsService(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            _settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the settings file", e);
        }
    }

    /** The value, or null when it is not set. */
    public String getString(String key) {
        String value = System.getProperty(OVERRIDE_PREFIX + key, _settings.getProperty(key));
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** The value, or null when it is not set. */
    public Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    /** The value, or null when it is not set. */
    public Integer getInteger(String key) {
        String value = getString(key);
        return value == null ? null : Integer.valueOf(value);
    }

    public String getEntitlementEndpoint() {
        return getString("EntitlementEndpoint");
    }

    public String getAuthEndpoint() {
        return getString("AuthEndpoint");
    }

    public String getProjectId() {
        return getString("ProjectId");
    }

    public String getPublicationHref() {
        return getString("PublicationHref");
    }

    public boolean isProduction() {
        return Boolean.TRUE.equals(getBoolean("Production"));
    }

    /** Preview mode; the previewer (preflight) is always in preview mode. */
    public boolean isPreview() {
        return Boolean.TRUE.equals(getBoolean("Preview")) || isPreflight();
    }

    /** The publishers' previewer (MainApplication.isPreflight). */
    public boolean isPreflight() {
        return Boolean.TRUE.equals(getBoolean("Preflight"));
    }

    /**
     * The URL of a delivery service href: an absolute URL stays as it is; any other href is a path
     * below the DeliveryEndpoint setting ("a/b" and "/a/b" both give "&lt;endpoint&gt;/a/b"). A null
     * href gives null.
     */
    public String createDeliveryUrl(String href) throws IOException {
        if (href == null) {
            return null;
        }
        return join(getString("DeliveryEndpoint"), href);
    }

    /**
     * The URL of an href that belongs to an entity (its images): a relative href ("a/b") is a path
     * below the entity's own delivery URL; one that starts with "/" or is absolute is handled as
     * in createDeliveryUrl(href).
     */
    public String createDeliveryUrl(String entityId, String href) throws IOException {
        if (href == null || href.startsWith("/")) {
            return createDeliveryUrl(href);
        }
        return join(createDeliveryUrl(entityId), href);
    }

    private static String join(String base, String href) throws IOException {
        if (href.contains("://")) {
            return new URL(href).toString();
        }
        if (base == null) {
            throw new IOException("No delivery URL for " + href);
        }
        return new URL((base.endsWith("/") ? base : base + "/") + (href.startsWith("/") ? href.substring(1) : href)).toString();
    }
}
