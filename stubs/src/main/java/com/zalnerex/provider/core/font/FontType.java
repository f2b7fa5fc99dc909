// Stand-in for the school platform's font provider library (com.zalnerex.provider): the font kinds it offers.
package com.zalnerex.provider.core.font;

public enum FontType {
    SANS_REGULAR("sans", false),
    SANS_BOLD("sans", true),
    SANS_MEDIUM("sans", true),
    SERIF_REGULAR("serif", false),
    SERIF_BOLD("serif", true),
    DIN_REGULAR("din", false),
    DIN_BOLD("din", true),
    DIN_MEDIUM("din", true),
    BRUSH_SCRIPT_MT_ITALIC("brush_script_mt_italic", false);

    final String file;
    final boolean bold;

    FontType(String file, boolean bold) {
        this.file = file;
        this.bold = bold;
    }
}
