/*
 * Holds one fmtp parameter, and splits an fmtp parameter string into such parameters.
 */
package com.norvanix.media.format;

/**
 * One fmtp parameter: a name and its value, null for a bare name.
 */
public class CodecFormat {
    private final String name;
    private final String value;

    public CodecFormat(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parses "name=value; name2" (the fmtp value after its payload type).
     */
    public static java.util.List<CodecFormat> parse(String formats) {
        java.util.List<CodecFormat> list = new java.util.ArrayList<>();
        // Items are split on ';' and then on the first '=' only, so a value may contain '='. Empty
        // items, as from "" or a trailing ';', are skipped, and "0-15" becomes one bare name. The
        // argument must not be null.
        for (String item : formats.split(";")) {
            String[] pair = item.trim().split("=", 2);
            if (!pair[0].isEmpty()) {
                list.add(new CodecFormat(pair[0], pair.length > 1 ? pair[1] : null));
            }
        }
        return list;
    }

    public String getName() { return name; }
    public String getValue() { return value; }

    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }
}
