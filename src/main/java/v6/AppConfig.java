package v6;

/**
 * The app's settings.
 */
public final class AppConfig {
    public static final Settings settings = new Settings();

    private AppConfig() {}

    public static final class Settings {
        /** The configured contact email; empty while none is configured. */
        private String email = "";

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
