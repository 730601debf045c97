package fr.norvodor.sdk.barcode.opticon.mdi3100;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Symbologies {
    private static final String TAG = "Symbologies Mdi3200";
    public ArrayList<Symbology> SymbologyArray = new ArrayList<>();

    Symbology UPCA = new Symbology("UPCA", "R1", "X4B", "N1", "N6", "", "");
    Symbology UPCA_Addon = new Symbology("UPCA_Addon", "R2", "X4C", "M0", "O0", "", "");
    Symbology UPCE = new Symbology("UPCE", "R1", "X4B", "N2", "N7", "", "");
    Symbology UPCE1 = new Symbology("UPCE1", "R1", "X4B", "", "", "", "");
    Symbology UPCE_Addon = new Symbology("UPCE_Addon", "R2", "X4C", "M1", "O1", "", "");
    Symbology UPCE1_Addon = new Symbology("UPCE1_Addon", "R1", "X4B", "", "", "", "");
    Symbology EAN13 = new Symbology("EAN13", "JU", "DDM", "N3", "N8", "", "");
    Symbology EAN13_Addon = new Symbology("EAN13_Addon", "JV", "X4N", "M2", "O2", "", "");
    Symbology EAN8 = new Symbology("EAN8", "JO", "DDN", "N4", "N9", "", "");
    Symbology EAN8_Addon = new Symbology("EAN8_Addon", "JP", "X4M", "M3", "O3", "", "");
    Symbology CODE_39 = new Symbology("CODE_39", "B2", "VB", "M4", "O4", "DB1", "DA1");
    Symbology Tri_Optic = new Symbology("Tri_Optic", "JZ", "DDJ", "MC", "PN", "", "");
    Symbology Codabar = new Symbology("Codabar", "B3", "VC", "M5", "O5", "DB2", "DA2");
    Symbology Industrial2of5 = new Symbology("Industrial2of5", "R7", "X4K", "M6", "O6", "DB3", "DA3");
    Symbology Interleaved2of5 = new Symbology("Interleaved2of5", "R8", "X4L", "M7", "O7", "DB4", "DA4");
    Symbology S_Code = new Symbology("S_Code", "R9", "DDK", "MB", "OB", "DB5", "DA5");
    Symbology Matrix2of5 = new Symbology("Matrix2of5", "BB", "DDL", "GL", "GM", "DB6", "DA6");
    Symbology ChinesePostMatrix2of5 = new Symbology("ChinesePostMatrix2of5", "JS", "JT", "D4N", "D4O", "DBN", "DAN");
    Symbology KoreanPostalAuthority = new Symbology("KoreanPostalAuthority", "WH", "WI", "", "", "", "");
    Symbology IntelligentMail = new Symbology("IntelligentMail", "D5F", "D5G", "D5I", "D5J", "", "");
    Symbology POSTNET = new Symbology("POSTNET", "D6A", "D6B", "D6D", "D6E", "", "");
    Symbology JapanesePostal = new Symbology("JapanesePostal", "D5P", "D5Q", "", "", "", "");
    Symbology IATA = new Symbology("IATA", "B4", "VH", "I8", "I9", "DB7", "DA7");
    Symbology MSI_Plessey = new Symbology("MSI_Plessey", "B7", "VF", "N0", "N5", "DB8", "DA8");
    Symbology Telepen = new Symbology("Telepen", "B9", "VG", "L8", "L9", "DB9", "DA9");
    Symbology UK_Plessey = new Symbology("UK_Plessey", "B1", "VA", "MA", "OA", "DBA", "DAA");
    Symbology CODE128 = new Symbology("CODE128", "B6", "VE", "M9", "O9", "DBB", "DAB");
    Symbology CODE93 = new Symbology("CODE93", "B5", "VD", "", "", "DBD", "DAD");
    Symbology CODE11 = new Symbology("CODE11", "BLC", "BLA", "BLD", "BLE", "DBE", "DAE");
    Symbology GS1DataBar = new Symbology("GS1DataBar", "JX", "SJ", "OE", "PQ", "", "");
    Symbology GS1DataBarLimited = new Symbology("GS1DataBarLimited", "JY", "SK", "OE", "PQ", "", "");
    Symbology GS1DataBarExpanded = new Symbology("GS1DataBarExpanded", "DR", "SL", "OE", "PQ", "", "");
    Symbology CodablockF = new Symbology("CodablockF", "D4P", "D4Q", "D4S", "D4T", "DBO", "DAO");
    Symbology DataMatrixECC200 = new Symbology("DataMatrixECC200", "BCC", "BCO", "MD", "PO", "DBH", "DAH");
    Symbology DataMatrixECC000_140 = new Symbology("DataMatrixECC000_140", "BGO", "BG1", "MD", "PO", "DBH", "DAH");
    Symbology AztecCode = new Symbology("AztecCode", "BCH", "BCT", "BF0", "BF1", "DBI", "DAI");
    Symbology AztecRunes = new Symbology("AztecRunes", "BF2", "BF3", "BF0", "BF1", "", "");
    Symbology ChineseSensibleCode = new Symbology("ChineseSensibleCode", "D4L", "D4M", "D4N", "D4O", "DBN", "DAN");
    Symbology QRCode = new Symbology("QRCode", "BCD", "BCP", "MK", "PW", "DBJ", "DAJ");
    Symbology MicroQRCode = new Symbology("MicroQRCode", "D2U", "D2V", "MK", "PW", "DBJ", "DAJ");
    Symbology MaxiCode = new Symbology("MaxiCode", "BCE", "BCQ", "ML", "PX", "DBK", "DAK");
    Symbology PDF417 = new Symbology("PDF417", "BCF", "BCR", "OC", "PY", "DBL", "DAL");
    Symbology MicroPDF417 = new Symbology("MicroPDF417", "BCG", "BCS", "OD", "PZ", "DBM", "DAM");
    Symbology GS1128 = new Symbology("GS1128", "", "", "XMX", "XOX", "DBC", "DAC");
    Symbology GS1DataBarComposite = new Symbology("GS1DataBarComposite", "BHE", "BHF", "RR", "RS", "DBG", "DAG");
    Symbology UPC_EANComposite = new Symbology("UPC_EANComposite", "D1V", "D1W", "RR", "RS", "DBG", "DAG");

    public Symbologies() {
        SymbologyArray.add(UPCA);
        SymbologyArray.add(UPCA_Addon);
        SymbologyArray.add(UPCE);
        SymbologyArray.add(UPCE1);
        SymbologyArray.add(UPCE_Addon);
        SymbologyArray.add(UPCE1_Addon);
        SymbologyArray.add(EAN13);
        SymbologyArray.add(EAN13_Addon);
        SymbologyArray.add(EAN8);
        SymbologyArray.add(EAN8_Addon);
        SymbologyArray.add(CODE_39);
        SymbologyArray.add(Tri_Optic);
        SymbologyArray.add(Codabar);
        SymbologyArray.add(Industrial2of5);
        SymbologyArray.add(Interleaved2of5);
        SymbologyArray.add(S_Code);
        SymbologyArray.add(Matrix2of5);
        SymbologyArray.add(ChinesePostMatrix2of5);
        SymbologyArray.add(KoreanPostalAuthority);
        SymbologyArray.add(IntelligentMail);
        SymbologyArray.add(POSTNET);
        SymbologyArray.add(JapanesePostal);
        SymbologyArray.add(IATA);
        SymbologyArray.add(MSI_Plessey);
        SymbologyArray.add(Telepen);
        SymbologyArray.add(UK_Plessey);
        SymbologyArray.add(CODE128);
        SymbologyArray.add(CODE93);
        SymbologyArray.add(CODE11);
        SymbologyArray.add(GS1DataBar);
        SymbologyArray.add(GS1DataBarLimited);
        SymbologyArray.add(GS1DataBarExpanded);
        SymbologyArray.add(CodablockF);
        SymbologyArray.add(DataMatrixECC200);
        SymbologyArray.add(DataMatrixECC000_140);
        SymbologyArray.add(AztecCode);
        SymbologyArray.add(AztecRunes);
        SymbologyArray.add(ChineseSensibleCode);
        SymbologyArray.add(QRCode);
        SymbologyArray.add(MicroQRCode);
        SymbologyArray.add(MaxiCode);
        SymbologyArray.add(PDF417);
        SymbologyArray.add(MicroPDF417);
        SymbologyArray.add(GS1128);
        SymbologyArray.add(GS1DataBarComposite);
        SymbologyArray.add(UPC_EANComposite);
    }

    public int nbSymbology() {
        return SymbologyArray.size();
    }

    public static String ASCIIToCommand(char value) {
        String command = "";
        if (value >= 'A' && value <= 'Z') {
            command = "0" + value;
        } else if (value >= '0' && value <= '9') {
            command = "Q" + value;
        } else if (value >= 'a' && value <= 'z') {
            command = "$" + Character.toString((char) (value - 'a' + 'A'));
        } else if (value >= ' ' && value <= '/') {
            char[] c = new char[2];
            c[0] = '5';
            c[1] = (char) (value + 'A' - ' ');
            command = new String(c);
        } else if (value >= ':' && value <= '@') {
            char[] c = new char[2];
            c[0] = '6';
            c[1] = (char) (value + 'A' - ':');
            command = new String(c);
        } else if (value >= '[' && value <= '`') {
            char[] c = new char[2];
            c[0] = '7';
            c[1] = (char) (value + 'A' - '[');
            command = new String(c);
        } else if (value >= '{' && value <= '~') {
            char[] c = new char[2];
            c[0] = '9';
            c[1] = (char) (value + 'T' - '{');
            command = new String(c);
        } else if (value == '\u0000') {
            command = "9G";
        } else if (value >= '\u0001' && value <= '\u001A') {
            char[] c = new char[2];
            c[0] = '1';
            c[1] = (char) (value + 'A' - '\u0001');
            command = new String(c);
        } else if (value > '\u001A' && value <= '\u001F') {
            char[] c = new char[2];
            c[0] = '9';
            c[1] = (char) (value + 'A' - '\u001B');
            command = new String(c);
        } else if (value == '\u007F') {
            command = "9F";
        }
        return command;
    }

    public static byte[] getSuffixPrefixParameterCommand(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            sb.append(ASCIIToCommand(value.charAt(i)));
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static byte[] getValueParameterCommand(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            sb.append("Q" + value.charAt(i));
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final int NAME = 0;
    public static final int ENABLE = 1;
    public static final int VALUE = 1;
    public static final int PREFIX = 2;
    public static final int SUFFIX = 3;
    public static final int MIN = 4;
    public static final int MAX = 5;
    private static final Pattern symPattern = Pattern.compile("^([a-zA-Z0-9_/ -]+)(  [10]  )\\s*([0-9a-fA-F -]+)");
    private static final Pattern commonSymPattern = Pattern.compile("^([a-zA-Z0-9-]+)\\s+([0-9a-fA-F -]+)");

    public static String[] parseSymbologyLine(String line) {

        String[] ret = new String[6];
        Matcher m = symPattern.matcher(line);
        if (m.find()) {
            ret[NAME] = m.group(1).trim();
            ret[ENABLE] = m.group(2).trim();
            String fix = m.group(3).trim();
            String[] arrayFix = fix.split("\\s+");
            // be careful if a value is FF
            ret[PREFIX] = arrayFix[0] + arrayFix[1] + arrayFix[2] + arrayFix[3];
            ret[SUFFIX] = arrayFix[4] + arrayFix[5] + arrayFix[6] + arrayFix[7];
            ret[MIN] = arrayFix[8];
            ret[MAX] = arrayFix[9];
            return ret;
        } else {
            Log.i(TAG, "No Match symPattern " + m.toString());
            Log.i(TAG, line);
            return null;
        }
    }

    public static String[] parseCommonSymbologyLine(String line) {

        String[] ret = new String[2];
        Matcher m = commonSymPattern.matcher(line);
        if (m.find()) {
            ret[NAME] = m.group(1).trim();
            ret[VALUE] = m.group(2).trim();
            return ret;
        } else {
            Log.i(TAG, "No Match commonSymPattern " + m.toString());
            Log.i(TAG, line);
            return null;
        }
    }

    public static String commonFixLineToAscii(String line) {
        final StringBuilder sb = new StringBuilder();
        String[] car = line.split(" ");
        for (String s : car) {

            if (s.contains("FF")) {
                sb.append(" FF");
            } else {
                int i = Integer.decode("0x" + s);
                sb.append(" ");
                sb.append((char) i);
            }
        }
        return sb.toString();
    }
}
