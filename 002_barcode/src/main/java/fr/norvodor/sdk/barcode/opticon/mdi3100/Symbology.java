/*
 * Stores one symbology's name and six command strings, set once by the constructor and returned
 * unchanged by the getters; the Symbologies table passes an empty string where a symbology lacks a
 * command.
 */
package fr.norvodor.sdk.barcode.opticon.mdi3100;

public class Symbology {

    private String mName = "";
    private String mEnable = "";
    private String mDisable = "";
    private String mPrefix = "";
    private String mSuffix = "";
    private String mMin = "";
    private String mMax = "";

    /**
     * Parameters are positional: swapping two arguments silently returns the wrong command from
     * the matching getter.
     */
    public Symbology(String name, String enable, String disable, String prefix, String suffix, String min, String max) {
        mName = name;
        mEnable = enable;
        mDisable = disable;
        mPrefix = prefix;
        mSuffix = suffix;
        mMin = min;
        mMax = max;
    }

    public String EnableCommand() {
        return mEnable;
    }

    public String DisableCommand() {
        return mDisable;
    }

    public String prefixCommand() {
        return mPrefix;
    }

    public String suffixCommand() {
        return mSuffix;
    }

    public String minCommand() {
        return mMin;
    }

    public String maxCommand() {
        return mMax;
    }

    public String getName() {
        return mName;
    }
}
