package com.ralrilia.ralrilia.us;

import java.util.Locale;

public class CommonsBase {
    /**
     * Not final: when LANGUAGES is non-null, Ralrilia.onCreate can replace it with the matching
     * LANGUAGE_LOCALES entry.
     */
    public static Locale EDITION_LOCALE = Locale.FRANCE;
	public static final String PUSH_TOPIC_POSTFIX = "fr";
	public static final String EDITION_CODE = "FR";
	public static final String PUBLICATION_TYPE = "ORDINAIRE";

    /**
     * Index i matches LANGUAGE_LOCALES[i].
     */
    public static final String[] LANGUAGES = null;

    public static final int[] LANGUAGE_GFXS = null;
    public static final Locale[] LANGUAGE_LOCALES = null;
    public static final int[] LANGUAGE_COLORS = null;
}
