/*
 * Holds a static table from two-letter country codes to telephone dialling prefixes. The static
 * initializer fills it once, when the class is first used, and getPhone and getAll read it.
 * getPhone upper-cases its argument before the lookup, while getAll returns the same HashMap
 * instance, so a change a caller makes through it is seen by later getPhone calls. Values are
 * strings rather than numbers: most are plain digits such as "44", but some carry a hyphenated
 * area code such as "1-268", and some hold two prefixes joined by "and", such as "1-809and1-829".
 */
package com.lanterio.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so callers go through the class name and need no instance.
 */
public class Iso2Phone
{
    /**
     * This raw-typed HashMap is filled by the static block below, with keys written in upper case.
     * A caller searching the map returned by getAll must upper-case its key itself, since getPhone
     * is the only method here that does so.
     */
    private static Map<String,String> country2phone = new HashMap();
    
    /**
     * The lookup ignores case, so "gb" and "GB" both give "44", with upper-casing done in the
     * root locale. An unlisted code returns null, and a null isoCode throws
     * NullPointerException. Prefixes are shared between countries, for example US and CA both give
     * "1" and RU and KZ both give "7", so a result cannot be mapped back to one country.
     */
    public static String getPhone(String isoCode)
    {
        // Example: getPhone("ag") upper-cases the argument to "AG" and returns the whole stored
        // string "1-268", not just the leading "1".
        return country2phone.get(isoCode.toUpperCase(Locale.ROOT));
    }
    
    public static Map<String,String> getAll()
    {
        // Returns the field itself rather than a copy, so a put or remove by the caller changes
        // what getPhone returns afterwards. Iteration sees one entry per key, in no fixed order,
        // since HashMap keeps none.
        return country2phone;
    }
    
    /**
     * Runs once, during class initialization, so the table is complete before getPhone or getAll
     * can return. Order only matters for keys put more than once, because the last put for a key
     * is the one kept.
     */
    static
    {
        // Regional prefixes within AZ, CY and MD, put first so that the national "994", "357" and
        // "373" below replace them (HashMap.put keeps the last value for a key).
        country2phone.put("AZ","374-97");
        country2phone.put("CY","90-392");
        country2phone.put("MD","373-533");
        country2phone.put("AF","93");
        country2phone.put("AL","355");
        country2phone.put("DZ","213");
        country2phone.put("AD","376");
        country2phone.put("AO","244");
        country2phone.put("AG","1-268");
        country2phone.put("AR","54");
        country2phone.put("AM","374");
        country2phone.put("AU","61");
        country2phone.put("AT","43");
        country2phone.put("AZ","994");
        country2phone.put("BS","1-242");
        country2phone.put("BH","973");
        country2phone.put("BD","880");
        country2phone.put("BB","1-246");
        country2phone.put("BY","375");
        country2phone.put("BE","32");
        country2phone.put("BZ","501");
        country2phone.put("BJ","229");
        country2phone.put("BT","975");
        country2phone.put("BO","591");
        country2phone.put("BA","387");
        country2phone.put("BW","267");
        country2phone.put("BR","55");
        country2phone.put("BN","673");
        country2phone.put("BG","359");
        country2phone.put("BF","226");
        country2phone.put("BI","257");
        country2phone.put("KH","855");
        country2phone.put("CM","237");
        country2phone.put("CA","1");
        country2phone.put("CV","238");
        country2phone.put("CF","236");
        country2phone.put("TD","235");
        country2phone.put("CL","56");
        country2phone.put("CN","86");
        country2phone.put("CO","57");
        country2phone.put("KM","269");
        country2phone.put("CD","243");
        country2phone.put("CG","242");
        country2phone.put("CR","506");
        country2phone.put("CI","225");
        country2phone.put("HR","385");
        country2phone.put("CU","53");
        country2phone.put("CY","357");
        country2phone.put("CZ","420");
        country2phone.put("DK","45");
        country2phone.put("DJ","253");
        country2phone.put("DM","1-767");
        // DO's value packs two prefixes into one string joined by "and", and PR below uses the
        // same form. A caller that needs digits alone must split and strip these values itself.
        country2phone.put("DO","1-809and1-829");
        country2phone.put("EC","593");
        country2phone.put("EG","20");
        country2phone.put("SV","503");
        country2phone.put("GQ","240");
        country2phone.put("ER","291");
        country2phone.put("EE","372");
        country2phone.put("ET","251");
        country2phone.put("FJ","679");
        country2phone.put("FI","358");
        country2phone.put("FR","33");
        country2phone.put("GA","241");
        country2phone.put("GM","220");
        country2phone.put("GE","995");
        country2phone.put("DE","49");
        country2phone.put("GH","233");
        country2phone.put("GR","30");
        country2phone.put("GD","1-473");
        country2phone.put("GT","502");
        country2phone.put("GN","224");
        country2phone.put("GW","245");
        country2phone.put("GY","592");
        country2phone.put("HT","509");
        country2phone.put("HN","504");
        country2phone.put("HU","36");
        country2phone.put("IS","354");
        country2phone.put("IN","91");
        country2phone.put("ID","62");
        country2phone.put("IR","98");
        country2phone.put("IQ","964");
        country2phone.put("IE","353");
        country2phone.put("IL","972");
        country2phone.put("IT","39");
        country2phone.put("JM","1-876");
        country2phone.put("JP","81");
        country2phone.put("JO","962");
        country2phone.put("KZ","7");
        country2phone.put("KE","254");
        country2phone.put("KI","686");
        country2phone.put("KP","850");
        country2phone.put("KR","82");
        country2phone.put("KW","965");
        country2phone.put("KG","996");
        country2phone.put("LA","856");
        country2phone.put("LV","371");
        country2phone.put("LB","961");
        country2phone.put("LS","266");
        country2phone.put("LR","231");
        country2phone.put("LY","218");
        country2phone.put("LI","423");
        country2phone.put("LT","370");
        country2phone.put("LU","352");
        country2phone.put("MK","389");
        country2phone.put("MG","261");
        country2phone.put("MW","265");
        country2phone.put("MY","60");
        country2phone.put("MV","960");
        country2phone.put("ML","223");
        country2phone.put("MT","356");
        country2phone.put("MH","692");
        country2phone.put("MR","222");
        country2phone.put("MU","230");
        country2phone.put("MX","52");
        country2phone.put("FM","691");
        country2phone.put("MD","373");
        country2phone.put("MC","377");
        country2phone.put("MN","976");
        country2phone.put("ME","382");
        country2phone.put("MA","212");
        country2phone.put("MZ","258");
        country2phone.put("MM","95");
        country2phone.put("NA","264");
        country2phone.put("NR","674");
        country2phone.put("NP","977");
        country2phone.put("NL","31");
        country2phone.put("NZ","64");
        country2phone.put("NI","505");
        country2phone.put("NE","227");
        country2phone.put("NG","234");
        country2phone.put("NO","47");
        country2phone.put("OM","968");    
        country2phone.put("PK","92");
        country2phone.put("PW","680");
        country2phone.put("PA","507");
        country2phone.put("PG","675");
        country2phone.put("PY","595");
        country2phone.put("PE","51");
        country2phone.put("PH","63");
        country2phone.put("PL","48");
        country2phone.put("PT","351");
        country2phone.put("QA","974");
        country2phone.put("RO","40");
        country2phone.put("RU","7");
        country2phone.put("RW","250");
        country2phone.put("KN","1-869");
        country2phone.put("LC","1-758");
        country2phone.put("VC","1-784");
        country2phone.put("WS","685");
        country2phone.put("SM","378");
        country2phone.put("ST","239");
        country2phone.put("SA","966");    
        country2phone.put("SN","221");
        country2phone.put("RS","381");    
        country2phone.put("SC","248");
        country2phone.put("SL","232");
        country2phone.put("SG","65");
        country2phone.put("SK","421");
        country2phone.put("SI","386");
        country2phone.put("SB","677");
        country2phone.put("SO","252");
        country2phone.put("ZA","27");
        country2phone.put("ES","34");
        country2phone.put("LK","94");
        country2phone.put("SD","249");
        country2phone.put("SR","597");
        country2phone.put("SZ","268");
        country2phone.put("SE","46");
        country2phone.put("CH","41");
        country2phone.put("SY","963");
        country2phone.put("TJ","992");
        country2phone.put("TZ","255");
        country2phone.put("TH","66");
        country2phone.put("TL","670");
        country2phone.put("TG","228");
        country2phone.put("TO","676");
        country2phone.put("TT","1-868");
        country2phone.put("TN","216");
        country2phone.put("TR","90");
        country2phone.put("TM","993");
        country2phone.put("TV","688");
        country2phone.put("UG","256");
        country2phone.put("UA","380");
        country2phone.put("AE","971");
        country2phone.put("GB","44");
        country2phone.put("US","1");
        country2phone.put("UY","598");
        country2phone.put("UZ","998");
        country2phone.put("VU","678");
        country2phone.put("VA","379");
        country2phone.put("VE","58");
        country2phone.put("VN","84");
        country2phone.put("YE","967");
        country2phone.put("ZM","260");
        country2phone.put("ZW","263");
        // GE, SO and GP are put again here and further down with the values they already hold, so
        // the map still keeps a single entry for each of them.
        country2phone.put("GE","995");
        country2phone.put("TW","886");
        country2phone.put("SO","252");
        country2phone.put("GE","995");
        // CX and CC give the same "61" as AU, so "61" alone cannot tell these three apart.
        country2phone.put("CX","61");
        country2phone.put("CC","61");
        country2phone.put("NF","672");
        country2phone.put("NC","687");
        country2phone.put("PF","689");
        // YT and RE below both give "262".
        country2phone.put("YT","262");
        country2phone.put("GP","590");
        country2phone.put("GP","590");
        country2phone.put("PM","508");
        country2phone.put("WF","681");
        country2phone.put("CK","682");
        country2phone.put("NU","683");
        country2phone.put("TK","690");
        // GG, IM and JE all give "44", the same as GB, so a lookup by prefix would match four
        // keys.
        country2phone.put("GG","44");
        country2phone.put("IM","44");
        country2phone.put("JE","44");
        country2phone.put("AI","1-264");
        country2phone.put("BM","1-441");
        country2phone.put("IO","246");
        country2phone.put("","357");
        country2phone.put("VG","1-284");
        country2phone.put("KY","1-345");
        country2phone.put("FK","500");
        country2phone.put("GI","350");
        country2phone.put("MS","1-664");
        country2phone.put("SH","290");
        country2phone.put("TC","1-649");
        country2phone.put("MP","1-670");
        country2phone.put("PR","1-787and1-939");
        country2phone.put("AS","1-684");
        country2phone.put("GU","1-671");
        country2phone.put("VI","1-340");
        country2phone.put("HK","852");
        country2phone.put("MO","853");
        country2phone.put("FO","298");
        country2phone.put("GL","299");
        country2phone.put("GF","594");
        country2phone.put("GP","590");
        country2phone.put("MQ","596");
        country2phone.put("RE","262");
        // AX holds a regional form of FI's "358". Unlike the AZ, CY and MD regional entries, it
        // sits under its own key, so nothing overwrites it and FI still gives "358".
        country2phone.put("AX","358-18");
        country2phone.put("AW","297");
        country2phone.put("AN","599");
        // SJ shares "47" with NO.
        country2phone.put("SJ","47");
        country2phone.put("AC","247");
        country2phone.put("TA","290");
        // CS gives "381", the same as RS.
        country2phone.put("CS","381");
        country2phone.put("PS","970");
        // EH shares "212" with MA.
        country2phone.put("EH","212");
    }
}
