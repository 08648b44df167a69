package co.garlador.megacoolunity;

/**
 * Resource identifiers used by the Garlador Unity integration.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int garlador_app_identifier = 0x7f0a0030;
        public static final int garlador_app_scheme = 0x7f0a0031;
        public static final int garlador_link_domain = 0x7f0a0034;

        private string() {
        }
    }

    public static final class xml {
        public static final int garlador_paths = 0x7f0d0001;

        private xml() {
        }
    }
}
