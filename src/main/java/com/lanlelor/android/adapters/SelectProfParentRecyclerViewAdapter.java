/*
 * Holds the professional list a screen loads and derives the shown rows from it. setProfessionals
 * stores the list and reruns the last search, applySearchQuery rebuilds items, and subclasses bind
 * from items and call setFavoriteIcon against the rows in favorites. Neither method notifies the
 * RecyclerView, so callers must do that themselves.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.SelectProfParentActivity;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserVideoCallBalance;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the lists of professionals to pick from (uploads, voice and video calls): the
 * professionals the screen hands over, the rows shown after the search text, and the user's
 * balance rows that mark a professional as a favourite.
 */
public abstract class SelectProfParentRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SelectProfParentActivity activity;
    /**
     * The rows shown: the professionals that match the search text.
     */
    protected List items;
    /**
     * The full, unfiltered list from the screen; items is rebuilt from it.
     */
    protected List professionals;
    /**
     * The user's balance rows; each points at its professional.
     */
    protected List favorites;
    /**
     * The last search text, kept so a new list gets the same filter.
     */
    private String searchQuery = "";

    public List getProfessionals() {
        return professionals;
    }

    /**
     * The current search text is applied to the new list at once.
     */
    public void setProfessionals(List professionals) {
        this.professionals = professionals;
        applySearchQuery(searchQuery);
    }

    /**
     * Keeps the professionals whose name, display name or tags contain the text, ignoring case;
     * an empty text keeps them all. The caller refreshes the list.
     */
    public void applySearchQuery(String query) {
        // A null query is treated as an empty text, so every professional is shown.
        searchQuery = query == null ? "" : query;
        if (professionals == null) {
            items = null;
            return;
        }
        // The query is lower-cased once here, and contains lower-cases each field, so the match
        // ignores case.
        String text = searchQuery.toLowerCase();
        ArrayList shown = new ArrayList();
        for (Object object : professionals) {
            ParseObject professional = (ParseObject) object;
            // Tags are matched against the JSON text of the array. For example, tags ["tarot"]
            // match the query "tar".
            if (text.isEmpty() || contains(professional.getString(Professional.NAME), text)
                    || contains(professional.getString(Professional.DISPLAY_NAME), text)
                    || professional.getJSONArray(Professional.TAGS) != null && contains(professional.getJSONArray(Professional.TAGS).toString(), text))
                shown.add(professional);
        }
        items = shown;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }

    /**
     * Shows the icon when one of the user's balance rows belongs to the professional.
     */
    protected void setFavoriteIcon(ImageView icon, ParseObject professional) {
        boolean favorite = false;
        if (favorites != null) {
            for (Object object : favorites) {
                ParseObject balanceProfessional = ((ParseObject) object).getParseObject(UserVideoCallBalance.PROFESSIONAL);
                // A balance row without a professional pointer is skipped, and the first match
                // ends the scan.
                if (balanceProfessional != null && balanceProfessional.getObjectId().equals(professional.getObjectId())) {
                    favorite = true;
                    break;
                }
            }
        }
        icon.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }
}
