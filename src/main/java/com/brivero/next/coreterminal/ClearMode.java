/*
 * Lists the two clear modes with their string values and parses user input into one of them.
 */
package com.brivero.next.coreterminal;

public enum ClearMode
{
    STRICT("strict"), KEEP("keep");

    public final String value;

    ClearMode(String value)
    {
        this.value = value;
    }

    /**
     * Accepts aliases: on means keep, normal and off mean strict; anything else, including null,
     * throws.
     */
    public static ClearMode parse(String value)
    {
        if ("keep".equals(value) || "on".equals(value)) return KEEP;
        if ("strict".equals(value) || "normal".equals(value) || "off".equals(value))
            return STRICT;
        throw new IllegalArgumentException("clear mode");
    }
}
