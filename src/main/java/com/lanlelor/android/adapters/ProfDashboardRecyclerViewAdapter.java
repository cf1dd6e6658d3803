/*
 * Binds notification and request rows from several screens into one layout given by the caller.
 * Each item is a UserNotificationAdapterObject whose ParseObject sits in notification or request,
 * and rowOf picks it. Text fields are filled only where the layout has them. Clicks depend on the
 * host. Inside DashboardActivity, the old-closed and inbox lists hand the row to that activity's
 * own binders. Every other case uses bindRequestClick, which opens either the general notification
 * screen or LoadingPushActivity on the professional side.
 */
package com.lanlelor.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.DashboardActivity;
import com.lanlelor.android.basirly.GeneralProfNotificationActivity;
import com.lanlelor.android.basirly.LoadingPushActivity;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.DashboardType;
import com.lanlelor.android.raw.ProfessionalFilterEnum;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.UserNotificationType;
import com.lanlelor.android.raw.database.InfoRequest;
import com.lanlelor.android.raw.database.UserNotification;
import com.lanlelor.android.utils.DisabledDoubleClickListener;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseObject;

import java.util.List;

/**
 * The professional's lists of requests and messages: the pending, closed and rejected requests of
 * the home page (rows carry the UserNotification in request), and the old closed requests and the
 * inbox of DashboardActivity (rows carry it in notification). The row layout is the caller's and
 * uses the ids of the customer dashboard row (DashboardViewHolder).
 */
public class ProfDashboardRecyclerViewAdapter extends RecyclerView.Adapter<DashboardViewHolder> {

    private Activity activity;
    /**
     * Raw list, and each element is cast to UserNotificationAdapterObject when bound.
     */
    private List items;
    private int layoutId;
    private ProfessionalFilterEnum filter;
    private DashboardType dashboardType;

    public ProfDashboardRecyclerViewAdapter(Activity activity, List items, int layoutId, ProfessionalFilterEnum filter, DashboardType dashboardType) {
        this.activity = activity;
        this.items = items;
        this.layoutId = layoutId;
        this.filter = filter;
        this.dashboardType = dashboardType;
    }

    /**
     * Swaps the list without notifying, so the caller has to refresh the adapter itself.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private static ParseObject rowOf(UserNotificationAdapterObject item) {
        // When both are set, notification wins.
        return item.notification != null ? item.notification : item.request;
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        final UserNotificationAdapterObject item = (UserNotificationAdapterObject) items.get(position);
        ParseObject row = rowOf(item);
        // An item with neither object is skipped.
        if (row == null) return;
        // Each view is checked because the layout comes from the caller and may lack some of these
        // ids.
        if (holder.titleText != null) holder.titleText.setText(row.getString(UserNotification.TITLE));
        if (holder.messageText != null) holder.messageText.setText(row.getString(UserNotification.MESSAGE));
        if (holder.dateText != null && row.getCreatedAt() != null)
            holder.dateText.setText(MyUtility.formatDateWithPattern(row.getCreatedAt()));
        if (holder.requestTypeImage != null) {
            int icon = DashboardRecyclerViewAdapter.getIconResource(row.getString(InfoRequest.REQUEST_TYPE));
            // A request type with no icon gives 0. The image is then hidden, and
            // setImageResource(0) clears it.
            holder.requestTypeImage.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            holder.requestTypeImage.setImageResource(icon);
        }

        // The DashboardActivity check comes first, so these two list types, when bound from any
        // other activity, fall back to bindRequestClick.
        if (activity instanceof DashboardActivity && dashboardType == DashboardType.OLD_CLOSED_REQUESTS) {
            ((DashboardActivity) activity).bindProfItemClick(item, holder.rootView, layoutId);
        } else if (activity instanceof DashboardActivity && dashboardType == DashboardType.PROFESSIONAL_INBOX) {
            ((DashboardActivity) activity).bindGeneralItemClick(item, holder.rootView, layoutId);
        } else {
            bindRequestClick(item, holder.rootView);
        }
    }

    /**
     * A professional message opens as a general notification; a request or reply opens through
     * LoadingPushActivity on the professional side (a closed or rejected one read-only).
     */
    private void bindRequestClick(final UserNotificationAdapterObject item, View parent) {
        parent.setOnClickListener(new DisabledDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Read again at click time rather than kept from bind, so it reflects the item as
                // it is then.
                ParseObject row = rowOf(item);
                if (UserNotificationType.ProfessionalMessage.getValue().equals(row.getString(UserNotification.TYPE))) {
                    // Copies the row into notification, so the next screen finds it there even
                    // when it came from request.
                    item.notification = row;
                    Intent intent = new Intent(activity, GeneralProfNotificationActivity.class);
                    intent.putExtra(Constants.NOTIFICATION, item);
                    intent.putExtra(Constants.FROM_DASHBOARD, true);
                    activity.startActivityForResult(intent, 131);
                } else {
                    Intent intent = new Intent(activity, LoadingPushActivity.class);
                    intent.putExtra("from_push", false);
                    intent.putExtra("prof_side", true);
                    // Any filter other than PENDING, including null, opens the request as closed.
                    intent.putExtra(Constants.FROM_CLOSED_REQUESTS, filter != ProfessionalFilterEnum.PENDING);
                    // Only the object id is passed here, unlike the message branch, which passes
                    // the whole item.
                    intent.putExtra("push_id", row.getObjectId());
                    activity.startActivityForResult(intent, 142);
                }
            }
        });
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new DashboardViewHolder(itemView);
    }
}
