/*
 * Holds the fixed table of countries offered for phone entry, and the lookups over it. ALL is
 * built once when the class loads. getAll hands out a fresh copy of it, and fromIsoCode scans it.
 * Each Country picks its display name in getName by MpLanguages, falling back to English.
 * getPhoneCode and toString format its dial code with a leading plus. The fields are public and
 * mutable, and the no-argument constructor leaves every field null.
 */
package com.lanlelor.android.raw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A country for phone entry: ISO 3166 code, international dial code (digits, without "+") and
 * its name in each app language.
 */
public class Country {
    /**
     * Upper case in every entry of ALL; fromIsoCode matches it ignoring case.
     */
    public String isoCode;
    /**
     * Digits only, without the plus. It is not unique (US and CA both hold 1), so a dial code
     * alone cannot identify a country.
     */
    public String dialCode;
    /**
     * getName returns one of these name fields. nameEn also serves null, Persian, Chinese and
     * English.
     */
    public String nameEn;
    public String nameAr;
    public String nameFr;
    public String nameTr;
    public String namePt;
    public String nameEs;

    /**
     * Leaves every field null, so getName, getPhoneCode and toString then give null, "+null" and
     * "null (+null)".
     */
    public Country() {
    }

    /**
     * Arguments follow the field order: ISO code, dial code, then names in English, Arabic,
     * French, Turkish, Portuguese and Spanish. Every ALL entry relies on this order.
     */
    public Country(String isoCode, String dialCode, String nameEn, String nameAr, String nameFr,
                   String nameTr, String namePt, String nameEs) {
        this.isoCode = isoCode;
        this.dialCode = dialCode;
        this.nameEn = nameEn;
        this.nameAr = nameAr;
        this.nameFr = nameFr;
        this.nameTr = nameTr;
        this.namePt = namePt;
        this.nameEs = nameEs;
    }

    /**
     * The name in the given language (MpLanguages); English for the others.
     */
    public String getName(MpLanguages language) {
        // A null language gets the English name instead of the NullPointerException that a switch
        // on a null enum throws.
        if (language == null)
            return nameEn;
        // Persian, Chinese and English have no name field of their own and reach the default. For
        // example, Lebanon with Persian returns "Lebanon".
        switch (language) {
            case Arabic:
                return nameAr;
            case French:
                return nameFr;
            case Turkey:
                return nameTr;
            case Portuguese:
                return namePt;
            case Spanish:
                return nameEs;
            default:
                return nameEn;
        }
    }

    /** The dial code with its "+". */
    public String getPhoneCode() {
        // For example, Egypt with dial code "20" gives "+20".
        return "+" + dialCode;
    }

    @Override
    public String toString() {
        // Always uses the English name, whatever the app language. For example, Egypt gives "Egypt
        // (+20)".
        return nameEn + " (+" + dialCode + ")";
    }

    /**
     * A fixed-size list from Arrays.asList, created once at class load. Its order (Lebanon first,
     * China last) is the order that getAll returns.
     */
    private static final List<Country> ALL = Arrays.asList(
            new Country("LB", "961", "Lebanon", "لبنان", "Liban", "Lübnan", "Líbano", "Líbano"),
            new Country("SA", "966", "Saudi Arabia", "السعودية", "Arabie saoudite", "Suudi Arabistan", "Arábia Saudita", "Arabia Saudita"),
            new Country("AE", "971", "United Arab Emirates", "الإمارات", "Émirats arabes unis", "Birleşik Arap Emirlikleri", "Emirados Árabes Unidos", "Emiratos Árabes Unidos"),
            new Country("KW", "965", "Kuwait", "الكويت", "Koweït", "Kuveyt", "Kuwait", "Kuwait"),
            new Country("QA", "974", "Qatar", "قطر", "Qatar", "Katar", "Catar", "Catar"),
            new Country("BH", "973", "Bahrain", "البحرين", "Bahreïn", "Bahreyn", "Barém", "Baréin"),
            new Country("OM", "968", "Oman", "عُمان", "Oman", "Umman", "Omã", "Omán"),
            new Country("YE", "967", "Yemen", "اليمن", "Yémen", "Yemen", "Iémen", "Yemen"),
            new Country("IQ", "964", "Iraq", "العراق", "Irak", "Irak", "Iraque", "Irak"),
            new Country("SY", "963", "Syria", "سوريا", "Syrie", "Suriye", "Síria", "Siria"),
            new Country("JO", "962", "Jordan", "الأردن", "Jordanie", "Ürdün", "Jordânia", "Jordania"),
            new Country("PS", "970", "Palestine", "فلسطين", "Palestine", "Filistin", "Palestina", "Palestina"),
            new Country("EG", "20", "Egypt", "مصر", "Égypte", "Mısır", "Egito", "Egipto"),
            new Country("LY", "218", "Libya", "ليبيا", "Libye", "Libya", "Líbia", "Libia"),
            new Country("TN", "216", "Tunisia", "تونس", "Tunisie", "Tunus", "Tunísia", "Túnez"),
            new Country("DZ", "213", "Algeria", "الجزائر", "Algérie", "Cezayir", "Argélia", "Argelia"),
            new Country("MA", "212", "Morocco", "المغرب", "Maroc", "Fas", "Marrocos", "Marruecos"),
            new Country("SD", "249", "Sudan", "السودان", "Soudan", "Sudan", "Sudão", "Sudán"),
            new Country("MR", "222", "Mauritania", "موريتانيا", "Mauritanie", "Moritanya", "Mauritânia", "Mauritania"),
            new Country("TR", "90", "Turkey", "تركيا", "Turquie", "Türkiye", "Turquia", "Turquía"),
            new Country("CY", "357", "Cyprus", "قبرص", "Chypre", "Kıbrıs", "Chipre", "Chipre"),
            new Country("IR", "98", "Iran", "إيران", "Iran", "İran", "Irã", "Irán"),
            new Country("FR", "33", "France", "فرنسا", "France", "Fransa", "França", "Francia"),
            new Country("BE", "32", "Belgium", "بلجيكا", "Belgique", "Belçika", "Bélgica", "Bélgica"),
            new Country("CH", "41", "Switzerland", "سويسرا", "Suisse", "İsviçre", "Suíça", "Suiza"),
            new Country("DE", "49", "Germany", "ألمانيا", "Allemagne", "Almanya", "Alemanha", "Alemania"),
            new Country("NL", "31", "Netherlands", "هولندا", "Pays-Bas", "Hollanda", "Países Baixos", "Países Bajos"),
            new Country("SE", "46", "Sweden", "السويد", "Suède", "İsveç", "Suécia", "Suecia"),
            new Country("GB", "44", "United Kingdom", "المملكة المتحدة", "Royaume-Uni", "Birleşik Krallık", "Reino Unido", "Reino Unido"),
            new Country("IT", "39", "Italy", "إيطاليا", "Italie", "İtalya", "Itália", "Italia"),
            new Country("ES", "34", "Spain", "إسبانيا", "Espagne", "İspanya", "Espanha", "España"),
            new Country("PT", "351", "Portugal", "البرتغال", "Portugal", "Portekiz", "Portugal", "Portugal"),
            new Country("US", "1", "United States", "الولايات المتحدة", "États-Unis", "Amerika Birleşik Devletleri", "Estados Unidos", "Estados Unidos"),
            new Country("CA", "1", "Canada", "كندا", "Canada", "Kanada", "Canadá", "Canadá"),
            new Country("MX", "52", "Mexico", "المكسيك", "Mexique", "Meksika", "México", "México"),
            new Country("BR", "55", "Brazil", "البرازيل", "Brésil", "Brezilya", "Brasil", "Brasil"),
            new Country("AR", "54", "Argentina", "الأرجنتين", "Argentine", "Arjantin", "Argentina", "Argentina"),
            new Country("CL", "56", "Chile", "تشيلي", "Chili", "Şili", "Chile", "Chile"),
            new Country("CO", "57", "Colombia", "كولومبيا", "Colombie", "Kolombiya", "Colômbia", "Colombia"),
            new Country("PE", "51", "Peru", "بيرو", "Pérou", "Peru", "Peru", "Perú"),
            new Country("VE", "58", "Venezuela", "فنزويلا", "Venezuela", "Venezuela", "Venezuela", "Venezuela"),
            new Country("AO", "244", "Angola", "أنغولا", "Angola", "Angola", "Angola", "Angola"),
            new Country("MZ", "258", "Mozambique", "موزمبيق", "Mozambique", "Mozambik", "Moçambique", "Mozambique"),
            new Country("SN", "221", "Senegal", "السنغال", "Sénégal", "Senegal", "Senegal", "Senegal"),
            new Country("AU", "61", "Australia", "أستراليا", "Australie", "Avustralya", "Austrália", "Australia"),
            new Country("RU", "7", "Russia", "روسيا", "Russie", "Rusya", "Rússia", "Rusia"),
            new Country("IN", "91", "India", "الهند", "Inde", "Hindistan", "Índia", "India"),
            new Country("PK", "92", "Pakistan", "باكستان", "Pakistan", "Pakistan", "Paquistão", "Pakistán"),
            new Country("CN", "86", "China", "الصين", "Chine", "Çin", "China", "China")
    );

    /** The countries the app lists, in no particular order. */
    public static ArrayList<Country> getAll() {
        // Returns a new growable ArrayList on each call, so callers can sort, filter or add
        // without touching ALL. The Country objects inside are shared, so changing a field of one
        // changes it for every caller.
        return new ArrayList<>(ALL);
    }

    /** The country with this ISO code (any case), or null. */
    public static Country fromIsoCode(String isoCode) {
        // Linear scan in list order, and the first match wins. For example, "gb" and "GB" both
        // return United Kingdom.
        for (Country country : ALL) {
            if (country.isoCode.equalsIgnoreCase(isoCode))
                return country;
        }
        // Reached for an unknown code and for null, since equalsIgnoreCase(null) is false.
        return null;
    }
}
