/*
 * Streams the plist with an XmlPullParser and builds one Country per dict element, mapping each
 * key element to the text of the string element after it. Any failure, such as a missing asset or
 * malformed XML, discards what was already read and falls back to Country.getAll.
 */
package com.lanlelor.android.utils;

import android.content.Context;
import android.util.Xml;

import com.lanlelor.android.raw.Country;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the country list plist in the assets: an array of dicts whose keys are the Country
 * fields (isoCode, dialCode, nameEn, nameAr, nameFr, nameTr, namePt, nameEs). Without the asset
 * the built-in Country list is returned.
 */
public class PListParser {

    private final Context context;
    private final String assetPath;

    public PListParser(Context context, String assetPath) {
        this.context = context;
        this.assetPath = assetPath;
    }

    public ArrayList<Country> parse() {
        ArrayList<Country> countries = new ArrayList<>();
        try (InputStream in = context.getAssets().open(assetPath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            HashMap<String, String> dict = null;
            String key = null;
            // The loop starts at the parser's current event, the start of the document, and runs
            // until END_DOCUMENT.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("dict".equals(tag)) {
                        dict = new HashMap<>();
                    } else if ("key".equals(tag)) {
                        // nextText consumes the text and its closing tag, so the loop continues
                        // after the key element.
                        key = parser.nextText();
                    } else if ("string".equals(tag) && dict != null && key != null) {
                        dict.put(key, parser.nextText());
                        // Clearing the key means a string element with no key of its own before it
                        // is skipped. Values in other element types, such as integer, are ignored,
                        // which leaves that field null.
                        key = null;
                    }
                } else if (event == XmlPullParser.END_TAG && "dict".equals(parser.getName()) && dict != null) {
                    countries.add(new Country(dict.get("isoCode"), dict.get("dialCode"), dict.get("nameEn"), dict.get("nameAr"),
                            dict.get("nameFr"), dict.get("nameTr"), dict.get("namePt"), dict.get("nameEs")));
                    // A dict always closes into a Country, even with keys missing; each absent
                    // field is passed as null.
                    dict = null;
                }
            }
        } catch (Exception e) {
            return Country.getAll();
        }
        return countries;
    }
}
