package eu.peldabex.professor.r9;

public final class R {
    private R() {}

    public static final class color {
        public static int peldabex_background = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_peldabex_professor = 0x7f040006;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_PELDABEXProfessorR9 = 0x7f090005;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;
        public static int professor_camera_paths = 0x7f0b0002;

        private xml() {}
    }
}
