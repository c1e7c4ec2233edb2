// Stand-in for the host platform: the languages of the platform; the current one is the
// RequestContext's.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /**
     * Reads a tag such as "zh_CN", "en-US" or an Accept-Language value ("en-US,en;q=0.9"); a bare
     * language ("en") takes its first country, anything unknown gives zh_CN.
     */
    public static Lang from(String tag) {
        if (tag != null) {
            String first = tag.split("[,;]")[0].trim().replace('-', '_');
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(first)) {
                    return lang;
                }
            }
            String language = first.split("_")[0].toLowerCase(Locale.ENGLISH);
            for (Lang lang : values()) {
                if (!language.isEmpty() && lang.name().startsWith(language + "_")) {
                    return lang;
                }
            }
        }
        return zh_CN;
    }

    /** The tag with a hyphen, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }
}
