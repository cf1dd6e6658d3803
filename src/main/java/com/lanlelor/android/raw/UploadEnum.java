/*
 * Lists the request kinds a user can submit. Each kind has a request-type key text, a string
 * resource for its title, and the MpLanguages for which it is enabled. Callers read all three
 * through the getters.
 */
package com.lanlelor.android.raw;

import com.lanlelor.android.basirly.R;

public enum    UploadEnum {

    /**
     * Empty has an empty key, title 0 and no languages, so checking any language against its array
     * finds no match.
     */
    Empty("",0,new MpLanguages[]{}),
    /**
     * Most kinds are enabled for six languages: Arabic, English, Turkey, Portuguese, Spanish and
     * French.
     */
    Astrology("RequestType1", R.string.upload_astrology,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    CoffeeReading("RequestType3",R.string.upload_coffee,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    DreamAnalysis("RequestType4",R.string.upload_dreams,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    TarotCards("RequestType5",R.string.upload_tarot,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    FaceReading("RequestType6",R.string.upload_face,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    EmotionalCounseling("RequestType7",R.string.upload_love,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    SpiritualCounseling("RequestType8",R.string.upload_soul,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    MikeFeghali("RequestType9",R.string.upload_mike,new MpLanguages[]{MpLanguages.Arabic}),
    /**
     * Keys do not follow declaration order: this entry is RequestType2, and the RequestType27
     * entry comes before RequestType23. Map keys through getValue, never through ordinal().
     */
    PalmReading("RequestType2",R.string.upload_palm,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.English,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    Clarification("RequestType10",R.string.clarification,new MpLanguages[]{MpLanguages.Arabic}),
    Health("RequestType11",R.string.health,new MpLanguages[]{MpLanguages.Arabic}),
    /**
     * Voice calls omit English from the usual six languages.
     */
    VoiceCall("RequestType12",R.string.voice_call,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.Turkey,MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.French}),
    Candle("RequestType13",R.string.candle,new MpLanguages[]{MpLanguages.Arabic}),
    Sand("RequestType14",R.string.sand,new MpLanguages[]{MpLanguages.Arabic}),
    CrystalBall("RequestType15",R.string.crystal_ball,new MpLanguages[]{MpLanguages.Arabic}),
    BasirlyTv("RequestType16",R.string.basirly_video,new MpLanguages[]{MpLanguages.Arabic}),
    Taroscope("RequestType17",R.string.taroscope,new MpLanguages[]{MpLanguages.Arabic,MpLanguages.Portuguese}),
    GoldenCup("RequestType18",R.string.golden_cup,new MpLanguages[]{MpLanguages.Arabic}),
    /**
     * This entry and the next are the only kinds enabled for Turkey alone.
     */
    Yildizname("RequestType19",R.string.yildizname,new MpLanguages[]{MpLanguages.Turkey}),
    WaterReading("RequestType20",R.string.water_reading,new MpLanguages[]{MpLanguages.Turkey}),
    VideoCall("RequestType21",R.string.video_call,new MpLanguages[]{MpLanguages.Arabic}),
    Leila("RequestType22",R.string.liela_abdul_latif,new MpLanguages[]{MpLanguages.Arabic}),
    /**
     * Enabled only for Arabic; switched on by the config's RequestType27.
     */
    MaguyFarah("RequestType27",R.string.maguy_farah,new MpLanguages[]{MpLanguages.Arabic}),
    /**
     * The last four entries are enabled for Portuguese and Spanish, and the natal chart is also
     * enabled for Arabic.
     */
    Reiki("RequestType23",R.string.reiki,new MpLanguages[]{MpLanguages.Portuguese,MpLanguages.Spanish}),
    NatalChart("RequestType24",R.string.natal_chart,new MpLanguages[]{MpLanguages.Portuguese,MpLanguages.Spanish,MpLanguages.Arabic}),
    Numerology("RequestType25",R.string.numerology,new MpLanguages[]{MpLanguages.Portuguese,MpLanguages.Spanish}),
    Pendulum("RequestType26",R.string.pendulum,new MpLanguages[]{MpLanguages.Portuguese,MpLanguages.Spanish});

    /**
     * Key text, for example RequestType5 for TarotCards, returned unchanged by getValue.
     */
    private String value;
    /**
     * String resource id for the label; it is 0 only for Empty.
     */
    private int title;
    /**
     * Both getLanguagesEnabled and getLanguages return this same array reference.
     */
    private MpLanguages[]languagesEnabled;
     UploadEnum(String value, int title, MpLanguages[] languagesEnabled) {
        this.value = value;
        this.title = title;
        this.languagesEnabled = languagesEnabled;

     }

    public String getValue() {
        return value;
    }

    public int getTitle() {
        return title;
    }

    public MpLanguages[] getLanguagesEnabled() {
        return languagesEnabled;
    }

    /** Same as getLanguagesEnabled. */
    public MpLanguages[] getLanguages() {
        return languagesEnabled;
    }
}
