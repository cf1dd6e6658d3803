/*
 * Shows a professional's list of requests and lets them set a general status (online, offline,
 * unavailable) plus separate voice-call and video-call availability. ProfDashboardViewModel loads
 * the list for the current filter, and its loading and result LiveData drive the activity loader
 * and handleListResult. handleListResult rebuilds the shared notifications list, sets the badge
 * and prunes recordings. Each status is first drawn from a saved preference, then refreshed from
 * the fetched professional object. Each dialog choice changes a field before a Parse cloud
 * function is called, and the icon and preference follow once the call succeeds. The general
 * status path runs through showStatusDialog, then optionally the confirm and duration dialogs,
 * then applyStatus, which uses three flags to pick the cloud calls.
 */
package com.lanlelor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.ProfDashboardRecyclerViewAdapter;
import com.lanlelor.android.adapters.ProfessionalCallStatusAdapter;
import com.lanlelor.android.adapters.ProfessionalFilterAdapter;
import com.lanlelor.android.adapters.ProfessionalStatusAdapter;
import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.ProfHomePageActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.media.RecorderFileHandler;
import com.lanlelor.android.model.ProfDashboardViewModel;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.ProfessionalFilterEnum;
import com.lanlelor.android.raw.ProfessionalStatusEnum;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.TimeUtils;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Expects activity to be a GeneralActivity, and a ProfHomePageActivity when a list result arrives,
 * since both casts are made without checks.
 */
public class ProfessionalDashboardFragment extends GeneralFragment {

  /**
   * Static, so it outlives this fragment instance and is shared by every instance. It holds
   * UserNotificationAdapterObject items that handleListResult fills, the adapter shows and
   * deleteStaleRecordings casts back.
   */
  public static List notifications = new ArrayList();
  /**
   * Static flags set from the professional's call types by updateVoiceCallEnabled and
   * updateVideoCallEnabled. While a flag is false the matching icon is hidden, so both icons start
   * hidden until a fetch reports the call type.
   */
  private static boolean voiceCallEnabled = false;
  private static boolean videoCallEnabled = false;
  private ProfDashboardViewModel viewModel;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private ProfDashboardRecyclerViewAdapter adapter;
  private ImageView statusView;
  private ImageView callStatusView;
  private ImageView videoCallStatusView;
  /**
   * Current general, voice-call and video-call states. The load methods replace them first from
   * preferences and then from the server, and the dialogs change them locally before the cloud
   * call is made.
   */
  private ProfessionalStatusEnum status = ProfessionalStatusEnum.ONLINE;
  private ProfessionalStatusEnum callStatus = ProfessionalStatusEnum.ONLINE;
  private ProfessionalStatusEnum videoCallStatus = ProfessionalStatusEnum.ONLINE;

  /**
   * Set when the professional leaves UNAVAILABLE for ONLINE or OFFLINE, and cleared on OFFLINE to
   * ONLINE or ONLINE to OFFLINE. When set, applyStatus clears the server's unavailable flag
   * instead of only sending a status.
   */
  private boolean fromUnavailable = false;
  /**
   * True when UNAVAILABLE is chosen while ONLINE; applyStatus first sends a forced OFFLINE status
   * and then clears this flag.
   */
  private boolean switchedFromOnline = false;
  /**
   * True only for UNAVAILABLE to OFFLINE; after the unavailable flag is cleared, it stops
   * setProfessionalUnavailable from sending the status again.
   */
  private boolean fromUnavailableToOffline = false;
  /**
   * Picker results for the unavailable duration: the count, and its unit, where 0 means days and 1
   * means hours, matching the order of typesArray.
   */
  private int unavailableValue;
  private int unavailableType;
  private ImageView funnelView;
  /**
   * Request list filter; reload(true) puts it back to PENDING and showFilterDialog changes it.
   */
  private ProfessionalFilterEnum filter = ProfessionalFilterEnum.PENDING;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Observers below use the fragment itself as lifecycle owner and are registered once here, not
    // on each view creation.
    viewModel = new ViewModelProvider(this).get(ProfDashboardViewModel.class);
    // Loading state shows or hides the activity's loader through setRefreshing.
    viewModel.getLoading().observe(this, aBoolean -> setRefreshing((Boolean) aBoolean));

    // List results, success or error, arrive here after fetchList asks the ViewModel to load.
    viewModel.getNotifications().observe(this, result -> handleListResult(result));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(
        R.layout.fragment_professional_dashboard, container, false);

    initViews(rootView);

    return rootView;
  }

  private void initViews(View v) {
    recyclerView = (RecyclerView) v.findViewById(R.id.prof_dashboard_list_view);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(activity);
    recyclerView.setLayoutManager(layoutManager);
    funnelView = (ImageView) v.findViewById(R.id.prof_dashboard_funnel);
    statusView = (ImageView) v.findViewById(R.id.professional_status);
    callStatusView = (ImageView) v.findViewById(R.id.professional_call_status);
    videoCallStatusView = (ImageView) v.findViewById(R.id.professional_video_call_status);
    // Visibility here uses the static flags as they stand at view creation; updateCallStatusIcon
    // and updateVideoCallIcon set it again once server data arrives.
    if (!videoCallEnabled)
      videoCallStatusView.setVisibility(View.GONE);
    if (!voiceCallEnabled)
      callStatusView.setVisibility(View.GONE);

    // Each of the four icons opens its own choice dialog when tapped.
    statusView.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        showStatusDialog();
      }
    });

    videoCallStatusView.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        showVideoCallStatusDialog();
      }
    });

    callStatusView.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        showCallStatusDialog();
      }
    });

    funnelView.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        showFilterDialog();
      }
    });

    // Bottom padding with clipping turned off lets the last row scroll clear of the bottom edge
    // while rows still draw through the padding.
    recyclerView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.dashboard_main_layout_margin_right));
    recyclerView.setClipToPadding(false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs on every view creation, so returning to this fragment always shows the PENDING list
    // again.
    reload(true);
  }

  /**
   * Without a connection only the list fetch is skipped and a popup shown; the three status loads
   * still run, showing saved preferences and attempting the server fetch.
   */
  public void reload(boolean shouldResetFilter) {
    if (shouldResetFilter) {
      resetFilter();
    }
    if (MyUtility.isInternetConnected(activity))
      fetchList();
    else ((GeneralActivity) activity).showNoInternetPopup();
    loadOnlineStatus();
    loadCallStatus();
    loadVideoCallStatus();
  }

  /**
   * Builds the displayed list from a ViewModel result. A non-empty Success rebuilds the list and
   * replaces the adapter, and sets the badge to the count only under PENDING. An empty list sets
   * the badge to 0 and clears the list. A null list sets the badge to 0 but leaves the list and
   * adapter as they were. Anything other than Success is cast to ApiCallResult.Error and passed to
   * the activity.
   */
  private void handleListResult(ApiCallResult result) {
    if (result instanceof ApiCallResult.Success) {
      // Captured up front so the recording cleanup below follows the filter that was active when
      // this result was handled.
      boolean isPendingList = this.filter == ProfessionalFilterEnum.PENDING;
      List<ParseObject> listResult
          = (List<ParseObject>) ((ApiCallResult.Success) result).getData();

      // Empty or null result
      if (listResult == null || listResult.size() <= 0) {
        ((ProfHomePageActivity) activity).setNotificationsBadgeCount(
            0);
        if (listResult != null) {
          notifications.clear();
          updateAdapter(filter);
        }

      } else {

        if (filter == ProfessionalFilterEnum.PENDING) {
          ((ProfHomePageActivity) activity).setNotificationsBadgeCount(
              listResult.size());
        }
        notifications.clear();
        Log.debug("", "the size of list is: " + listResult.size());
        for (int i = 0; i < listResult.size(); i++) {
          if (i == 0) {
            // Stamps the time of the last list update once per non-empty result, keyed by the
            // current language id.
            MyUtility.putPreferenceLong(Constants.LAST_LIST_UPDATE_KEY
                + MyUtility.getCurrentLanguageId(), TimeUtils.INSTANCE.currentTime());
          }
          UserNotificationAdapterObject obj = new UserNotificationAdapterObject();
          obj.request = listResult.get(i);
          // Every entry gets the current user's professional object, so a current user must exist
          // when a non-empty list arrives.
          obj.professional = ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL);
          notifications.add(obj);
        }

        updateAdapter(filter);
      }

      // Only the PENDING list holds the open requests, so recordings are pruned against it alone;
      // pruning against a CLOSED or REJECTED list would delete recordings of pending requests.
      if (isPendingList) {
        deleteStaleRecordings(notifications, Constants.PRIMARY_RECORDINGS_FOLDER);
        deleteStaleRecordings(notifications, Constants.SECONDARY_RECORDINGS_FOLDER);
      }


    } else {
      ((GeneralActivity) activity).handleParseError(
          ((ApiCallResult.Error) result).getException());
    }
  }

  /**
   * A null loader is tolerated for both show and hide.
   */
  private void setRefreshing(boolean refreshing) {
    if (refreshing) {
      if (((GeneralActivity) activity).getLoader() != null) {
        ((GeneralActivity) activity).getLoader().show();
      }
    } else {
      if (((GeneralActivity) activity).getLoader() != null) {
        ((GeneralActivity) activity).getLoader().hide();
      }
    }
  }

  /**
   * A new adapter is created on each result rather than notifying the old one; it gets the shared
   * notifications list and the filter used to fetch it.
   */
  private void updateAdapter(ProfessionalFilterEnum filter) {
    adapter = new ProfDashboardRecyclerViewAdapter(activity,
        notifications, R.layout.widget_professional_dashboard_list_item,
        filter, null);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Deletes every file in the folder whose name contains none of the request object ids in
   * pendings. Example: with pending ids A1 and B2, a file named rec_B2 is kept and rec_C3 is
   * deleted. An empty pendings list deletes every file, and a null listFiles result, as for a
   * missing folder, deletes nothing. Each item is cast to UserNotificationAdapterObject and its
   * request is read.
   */
  public void deleteStaleRecordings(List pendings, String folder) {
    File dir = RecorderFileHandler.getFolder(folder);
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Cost is files times pendings; the inner loop does not stop at the first match.
        boolean fileHasPending = false;
        for (Object pending : pendings) {
          UserNotificationAdapterObject obj = (UserNotificationAdapterObject) pending;
          if (file.getName().contains(obj.request.getObjectId())) {
            fileHasPending = true;
          }
        }
        if (!fileHasPending) {
          file.delete();
        }
      }
    }
  }

  /**
   * The result is delivered later to handleListResult through the notifications observer.
   */
  public void fetchList() {
    viewModel.loadNotifications(filter,
        false);
  }

  public void resetFilter() {
    filter = ProfessionalFilterEnum.PENDING;
  }

  /**
   * Chooses the cloud calls for the new value already stored in status. Example: ONLINE to
   * UNAVAILABLE for 2 days arrives as ("2 - Days", 48). A forced OFFLINE status is sent first,
   * then setProfessionalUnavailable(true, "2 - Days", 48). Both run in the background, and the
   * second is issued without waiting for the first.
   */
  private void applyStatus(String unavailableValue, int unavailableType) {
    if (switchedFromOnline) {
      setProfessionalOnlineCall(true);
      switchedFromOnline = false;
    }
    // Compared by position. Leaving UNAVAILABLE clears the server flag, and unless the target is
    // OFFLINE, setProfessionalUnavailable then sends the status itself. Any other change only
    // sends the status.
    if (status.getPosition() == ProfessionalStatusEnum.UNAVAILABLE.getPosition()) {
      setProfessionalUnavailable(true, unavailableValue, unavailableType);
    } else if (fromUnavailable) {
      setProfessionalUnavailable(false, "", 0);
    } else {
      setProfessionalOnlineCall(false);
    }
  }

  /**
   * Shown when the server refuses unavailability with the HavePendingRequests code.
   */
  public void showPendingRequestsPopup() {
    Popup c = new Popup(activity);
    c.setPopupTitle(getString(R.string.reply_pending_requests_first));
    c.setRightButtonText(getString(R.string.ok));
    c.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        c.dismiss();
      }
    });
    c.show();
  }

  /**
   * OK opens the duration dialog. Cancel only closes it and leaves status unchanged, because
   * showStatusDialog does not set UNAVAILABLE itself; any flags it set are reset on the next
   * status choice.
   */
  public void showUnavailableConfirm() {
    Popup c = new Popup(activity);
    c.setPopupTitle(
        activity.getString(R.string.prof_unavailable_sure));
    c.setLeftButtonText(getString(R.string.ok));
    c.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        showUnavailableDurationDialog();
        c.dismiss();
      }
    });
    c.setRightButtonText(getString(R.string.cancel));
    c.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        c.dismiss();
      }
    });
    c.show();
  }

  /**
   * Sets or clears the server-side unavailable flag, sending a period label and an hours count.
   * The loader is shown only if not already visible, since applyStatus may have started another
   * call just before.
   */
  private void setProfessionalUnavailable(final boolean active,
                                          String duration,
                                          int unavailableDuration) {
    if (((GeneralActivity) activity).loader != null
        && !((GeneralActivity) activity).loader.isShowing) {
      ((GeneralActivity) activity).loader.show();
    }
    Map params = new HashMap<String, Object>();
    params.put(
        Professional.UNAVAILABLE,
        active);
    params.put(Professional.UNAVAILABLE_PERIOD, duration);
    params.put(Professional.UNAVAILABLE_HOURS,
        unavailableDuration);
    ParseCloud.callFunctionInBackground("setProfessionalAvailable2",
        params, new FunctionCallback<String>() {
          @Override
          public void done(String res, ParseException e) {
            if (e != null) {
              if (((GeneralActivity) activity).loader != null) {
                ((GeneralActivity) activity).loader.hide();
              }
              // For script errors the message is read as an integer error code; a non-numeric
              // message lands in the empty catch, so nothing is shown apart from the loader being
              // hidden.
              if (e.getCode() == ParseException.SCRIPT_ERROR) {
                try {
                  // HavePendingRequests shows the popup asking the user to answer requests first,
                  // and sets status to UNAVAILABLE here without redrawing the icon.
                  if (Integer.parseInt(e.getMessage()) == Errors.HavePendingRequests
                      .getCode()) {
                    showPendingRequestsPopup();
                    status = ProfessionalStatusEnum.UNAVAILABLE;
                  } else if (Integer.parseInt(e
                      .getMessage()) == Errors.InvalidPro.getCode()
                      || Integer.parseInt(e
                      .getMessage()) == Errors.NotLoggedIn
                      .getCode()) {
                    if (activity != null)
                      ((GeneralActivity) activity)
                          .handleParseError(e);
                  } else {
                    if (activity != null)
                      ((GeneralActivity) activity)
                          .handleParseError(e);
                  }
                } catch (NumberFormatException ne) {

                }
              } else {
                if (activity != null)
                  ((GeneralActivity) activity).handleParseError(e);
              }
            } else {
              // Cloud section e == null
              if (!active) {
                // Success after clearing the flag: unless the target was OFFLINE,
                // setProfessionalOnlineCall sends the chosen status and hides the loader when it
                // finishes. For OFFLINE the icon is redrawn directly. Example: UNAVAILABLE to
                // ONLINE sends unavailable=false, then status ONLINE.
                if (!fromUnavailableToOffline) {
                  fromUnavailableToOffline = false;
                  // this restores the online/offline status of the
                  // professional
                  setProfessionalOnlineCall(false);
                } else {
                  if (((GeneralActivity) activity).loader != null) {
                    ((GeneralActivity) activity).loader.hide();
                  }
                  updateStatusIcon();
                }
              } else {
                // The unavailable flag is set: the loader is hidden and the icon redrawn, which
                // also saves UNAVAILABLE to preferences.
                if (((GeneralActivity) activity).loader != null) {
                  ((GeneralActivity) activity).loader.hide();
                }
                updateStatusIcon();
              }
            }
          }
        });
  }

  /**
   * Sends whether voice calls are available, true only when callStatus equals ONLINE by value. The
   * dialog has already changed callStatus; the icon and saved preference follow it only when the
   * call succeeds.
   */
  private void setCallAvailability() {
    if (((GeneralActivity) activity).loader != null) {
      ((GeneralActivity) activity).loader.show();
    }
    Map params = new HashMap<String, Object>();
    params.put(
        Professional.AVAILABLE,
        callStatus.getValue().equals(
            ProfessionalStatusEnum.ONLINE.getValue()));
    ParseCloud.callFunctionInBackground(
        "setProfessionalAvailableForCall", params,
        new FunctionCallback<String>() {
          @Override
          public void done(String res, ParseException e) {
            if (((GeneralActivity) activity).loader != null) {
              ((GeneralActivity) activity).loader.hide();
            }
            if (e != null) {

              if (activity != null)
                ((GeneralActivity) activity).handleParseError(e);
            } else {
              updateCallStatusIcon();
            }
          }
        });
  }

  /**
   * Only ONLINE and OFFLINE have icons; any other value leaves the image as it was but is still
   * saved. Visibility follows the static voiceCallEnabled flag.
   */
  private void updateCallStatusIcon() {
    if (callStatus == ProfessionalStatusEnum.ONLINE) {
      callStatusView.setImageResource(R.drawable.shape_voice_online);
    } else if (callStatus == ProfessionalStatusEnum.OFFLINE) {
      callStatusView.setImageResource(R.drawable.shape_voice_offline);
    }
    if (!voiceCallEnabled)
      callStatusView.setVisibility(View.GONE);
    else
      callStatusView.setVisibility(View.VISIBLE);
    MyUtility.putPreferenceString(Constants.PREF_CALL_STATUS,
        callStatus.getValue());
  }

  /**
   * Shows the saved state right away, then refetches the professional object, and on success the
   * server flag and call types replace it. The icon is redrawn even when the fetch fails, so the
   * saved state stays shown.
   */
  public void loadCallStatus() {
    callStatus = ProfessionalStatusEnum.fromValue(
        MyUtility.getPreferenceString(Constants.PREF_CALL_STATUS));
    updateCallStatusIcon();
    if (ParseUser.getCurrentUser() != null
        && ParseUser.getCurrentUser()
        .getParseObject(User.PROFESSIONAL) != null) {
      ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL)
          .fetchInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject p, ParseException e) {
              if (e == null) {
                if (p.getBoolean(Professional.AVAILABLE_FOR_CALL)) {
                  callStatus = ProfessionalStatusEnum.ONLINE;
                } else {
                  callStatus = ProfessionalStatusEnum.OFFLINE;
                }
                updateVoiceCallEnabled(
                    p.getJSONArray(Professional.CALL_TYPES));
              }
              updateCallStatusIcon();

            }
          });
    }
  }

  /**
   * Looks for the value as a substring of the array's JSON text, not element by element; a null
   * array disables voice calls. Static, so every instance shares the result.
   */
  public static void updateVoiceCallEnabled(JSONArray callTypesJSONArray) {
    if (callTypesJSONArray != null
        && callTypesJSONArray.toString()
        .contains(UploadEnum.VoiceCall.getValue())
    )
      voiceCallEnabled = true;
    else voiceCallEnabled = false;
  }

  /**
   * Same substring test as updateVoiceCallEnabled, for the video call value.
   */
  public static void updateVideoCallEnabled(JSONArray callTypesJSONArray) {
    if (callTypesJSONArray != null
        && callTypesJSONArray.toString()
        .contains(UploadEnum.VideoCall.getValue())
    )
      videoCallEnabled = true;
    else videoCallEnabled = false;
  }

  /**
   * The tapped row index is compared with enum positions. Tapping the current state does nothing;
   * otherwise callStatus changes and setCallAvailability sends it.
   */
  public void showCallStatusDialog() {
    final String[] callStatusNames = new String[2];
    callStatusNames[0] = activity
        .getString(R.string.prof_status_online);
    callStatusNames[1] = activity.getString(R.string.prof_unavailable);
    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    adb.setAdapter(new ProfessionalCallStatusAdapter(activity,
                R.layout.widget_address_list_item,
                callStatusNames),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == callStatus.getPosition())
              return;

            if (which == ProfessionalStatusEnum.ONLINE.getPosition()) {
              callStatus = ProfessionalStatusEnum.ONLINE;
            } else if (which == ProfessionalStatusEnum.OFFLINE.getPosition()) {
              callStatus = ProfessionalStatusEnum.OFFLINE;
            }
            setCallAvailability();
          }
        });
    Dialog d = adb.create();
    d.setCancelable(true);
    d.show();
  }

  /**
   * Mirrors showCallStatusDialog for videoCallStatus, ending in setVideoCallAvailability.
   */
  public void showVideoCallStatusDialog() {
    final String[] callStatusNames = new String[2];
    callStatusNames[0] = activity
        .getString(R.string.prof_status_online);
    callStatusNames[1] = activity.getString(R.string.prof_unavailable);
    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    adb.setAdapter(new ProfessionalCallStatusAdapter(activity,
                R.layout.widget_address_list_item,
                callStatusNames),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == videoCallStatus.getPosition())
              return;

            if (which == ProfessionalStatusEnum.ONLINE.getPosition()) {
              videoCallStatus = ProfessionalStatusEnum.ONLINE;
            } else if (which == ProfessionalStatusEnum.OFFLINE.getPosition()) {
              videoCallStatus = ProfessionalStatusEnum.OFFLINE;
            }
            setVideoCallAvailability();
          }
        });
    Dialog d = adb.create();
    d.setCancelable(true);
    d.show();
  }

  /**
   * Sends the professional's status; with forceOffline it sends OFFLINE whatever status holds. On
   * success the icon and preference follow the status field, not the value sent, so after a forced
   * OFFLINE the icon still shows the locally chosen status.
   */
  private void setProfessionalOnlineCall(boolean forceOffline) {
    if (((GeneralActivity) activity).loader != null
        && !((GeneralActivity) activity).loader.isShowing) {
      ((GeneralActivity) activity).loader.show();
    }
    Map params = new HashMap<String, Object>();
    if (forceOffline) {
      params.put(Professional.STATUS,
          ProfessionalStatusEnum.OFFLINE.getValue());
    } else {
      params.put(Professional.STATUS, status.getValue());
    }
    ParseCloud.callFunctionInBackground("setProfessionalOnline", params,
        new FunctionCallback<String>() {
          @Override
          public void done(String res, ParseException e) {
            if (((GeneralActivity) activity).loader != null) {
              ((GeneralActivity) activity).loader.hide();
            }
            if (e != null) {

              if (activity != null)
                ((GeneralActivity) activity).handleParseError(e);
            } else {
              // update the icon
              updateStatusIcon();
              Log.debug("",
                  "changing the status of the professional is success "
                      + status.getValue());
            }
          }
        });
  }

  /**
   * BUSY uses the offline drawable. The status value is saved even when no branch matched, and
   * loadOnlineStatus reads it back on the next load.
   */
  private void updateStatusIcon() {
    if (status == ProfessionalStatusEnum.ONLINE) {
      statusView.setImageResource(R.drawable.shape_status_online);
    } else if (status == ProfessionalStatusEnum.OFFLINE) {
      statusView.setImageResource(R.drawable.shape_status_offline);
    } else if (status == ProfessionalStatusEnum.BUSY) {
      statusView.setImageResource(R.drawable.shape_status_offline);
    } else if (status == ProfessionalStatusEnum.UNAVAILABLE) {
      statusView.setImageResource(R.drawable.shape_status_unavailable);
    }
    MyUtility.putPreferenceString(Constants.PREF_PROFESSIONAL_STATUS,
        status.getValue());
  }

  /**
   * Video counterpart of setCallAvailability: sends true only when videoCallStatus equals ONLINE,
   * and redraws and saves the icon only on success.
   */
  private void setVideoCallAvailability() {
    if (((GeneralActivity) activity).loader != null) {
      ((GeneralActivity) activity).loader.show();
    }
    Map params = new HashMap<String, Object>();
    params.put(
        Professional.AVAILABLE,
        videoCallStatus.getValue().equals(
            ProfessionalStatusEnum.ONLINE.getValue()));
    ParseCloud.callFunctionInBackground("setProfessionalAvailableForVideoCall",
        params, new FunctionCallback<String>() {
          @Override
          public void done(String res, ParseException e) {
            if (((GeneralActivity) activity).loader != null) {
              ((GeneralActivity) activity).loader.hide();
            }
            if (e != null) {

              if (activity != null)
                ((GeneralActivity) activity).handleParseError(e);
            } else {
              updateVideoCallIcon();
            }
          }
        });
  }

  /**
   * Mirrors updateCallStatusIcon, using videoCallEnabled and the video preference key.
   */
  private void updateVideoCallIcon() {
    if (videoCallStatus == ProfessionalStatusEnum.ONLINE) {
      videoCallStatusView.setImageResource(R.drawable.shape_video_online);
    } else if (videoCallStatus == ProfessionalStatusEnum.OFFLINE) {
      videoCallStatusView.setImageResource(R.drawable.shape_video_offline);
    }
    if (!videoCallEnabled)
      videoCallStatusView.setVisibility(View.GONE);
    else
      videoCallStatusView.setVisibility(View.VISIBLE);
    MyUtility.putPreferenceString(Constants.PREF_VIDEO_CALL_STATUS,
        videoCallStatus.getValue());
  }

  /**
   * Same two-step load as loadCallStatus, reading the video call flag and updating
   * videoCallEnabled from the call types.
   */
  public void loadVideoCallStatus() {
    videoCallStatus = ProfessionalStatusEnum.fromValue(
        MyUtility.getPreferenceString(Constants.PREF_VIDEO_CALL_STATUS));
    updateVideoCallIcon();
    if (ParseUser.getCurrentUser() != null
        && ParseUser.getCurrentUser()
        .getParseObject(User.PROFESSIONAL) != null) {
      ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL)
          .fetchInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject p, ParseException e) {
              if (e == null) {
                if (p.getBoolean(Professional.AVAILABLE_FOR_VIDEO_CALL)) {
                  videoCallStatus = ProfessionalStatusEnum.ONLINE;
                } else {
                  videoCallStatus = ProfessionalStatusEnum.OFFLINE;
                }
                updateVideoCallEnabled(
                    p.getJSONArray(Professional.CALL_TYPES));
              }
              updateVideoCallIcon();
            }
          });
    }
  }

  /**
   * Saved status first, then the server. A set UNAVAILABLE flag wins over the stored status
   * string; otherwise that string is mapped with fromValue.
   */
  public void loadOnlineStatus() {
    status = ProfessionalStatusEnum.fromValue(MyUtility.getPreferenceString(Constants.PREF_PROFESSIONAL_STATUS));
    updateStatusIcon();
    if (ParseUser.getCurrentUser() != null
        && ParseUser.getCurrentUser()
        .getParseObject(User.PROFESSIONAL) != null) {
      ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL)
          .fetchInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject p, ParseException e) {
              if (e == null) {
                Log.debug("",
                    "the current status is: " + p.getString(Professional.STATUS));
                if (p.getBoolean(Professional.UNAVAILABLE)) {
                  status = ProfessionalStatusEnum.UNAVAILABLE;
                } else {
                  status = ProfessionalStatusEnum.fromValue(p.getString(Professional.STATUS));
                }
              }
              updateStatusIcon();
            }
          });
    }
  }

  /**
   * Offers three rows, and the row index is matched with enum positions. The transition flags are
   * reset and then set for the move: OFFLINE to ONLINE and ONLINE to OFFLINE clear
   * fromUnavailable, UNAVAILABLE to ONLINE sets it, and UNAVAILABLE to OFFLINE sets it along with
   * fromUnavailableToOffline. Choosing UNAVAILABLE only opens the confirm popup, marking
   * switchedFromOnline when coming from ONLINE. The other choices go straight to applyStatus with
   * no duration.
   */
  public void showStatusDialog() {
    final String[] statusNames = new String[3];
    statusNames[0] = activity
        .getString(R.string.prof_status_online);
    statusNames[1] = activity.getString(R.string.prof_status_offline);
    statusNames[2] = activity.getString(R.string.prof_unavailable);
    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    adb.setAdapter(
        new ProfessionalStatusAdapter(activity, R.layout.widget_address_list_item,
            statusNames), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == status.getPosition()) {
              return;
            } else {
              switchedFromOnline = false;
              fromUnavailableToOffline = false;
              // ignore re-selecting the current online or offline status
              if (!(which == ProfessionalStatusEnum.ONLINE.getPosition()
                  && status == ProfessionalStatusEnum.ONLINE
                  || which == ProfessionalStatusEnum.OFFLINE.getPosition()
                  && status == ProfessionalStatusEnum.OFFLINE)) {
                if (which == ProfessionalStatusEnum.ONLINE.getPosition()) {
                  if (status == ProfessionalStatusEnum.OFFLINE) {
                    fromUnavailable = false;
                  } else if (status == ProfessionalStatusEnum.UNAVAILABLE) {
                    fromUnavailable = true;
                  }
                  status = ProfessionalStatusEnum.ONLINE;
                } else if (which == ProfessionalStatusEnum.OFFLINE.getPosition()) {
                  if (status == ProfessionalStatusEnum.ONLINE) {
                    fromUnavailable = false;
                  } else if (status == ProfessionalStatusEnum.UNAVAILABLE) {
                    // Example: UNAVAILABLE to OFFLINE makes applyStatus clear the server flag, and
                    // on success the icon turns offline without a second status call.
                    fromUnavailableToOffline = true;
                    fromUnavailable = true;
                  }
                  status = ProfessionalStatusEnum.OFFLINE;
                } else if (which == ProfessionalStatusEnum.UNAVAILABLE.getPosition()) {
                  if (status == ProfessionalStatusEnum.ONLINE) {
                    switchedFromOnline = true;
                  }
                  showUnavailableConfirm();
                  return;
                } else if (which == ProfessionalStatusEnum.BUSY.getPosition()) {
                  status = ProfessionalStatusEnum.BUSY;
                }
              } else {
                return;
              }
              applyStatus("", 0);

            }
          }
        });
    Dialog d = adb.create();
    d.setCancelable(true);
    d.show();
  }

  /**
   * Collects a duration and unit, then marks the status UNAVAILABLE and passes the duration to
   * applyStatus. Value and type are reset to 1 and days each time the dialog opens, matching the
   * pickers' starting positions.
   */
  public void showUnavailableDurationDialog() {
    unavailableValue = 1;
    unavailableType = 0;
    final Dialog c = new Dialog(activity);
    c.requestWindowFeature(Window.FEATURE_NO_TITLE);
    c.setContentView(R.layout.widget_prof_unavailable_dialog);
    final NumberPicker valuePicker = (NumberPicker) c
        .findViewById(R.id.prof_unavailable_value_picker);
    final NumberPicker typePicker = (NumberPicker) c
        .findViewById(R.id.prof_unavailable_type_picker);
    final String[] typesArray = new String[2];
    typesArray[0] = activity.getString(R.string.days);
    typesArray[1] = activity.getString(R.string.hours);
    typePicker.setMinValue(0);
    typePicker.setMaxValue(1);
    typePicker.setDisplayedValues(typesArray);
    typePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

      @Override
      public void onValueChange(NumberPicker picker, int oldVal,
                                int newVal) {
        unavailableType = newVal;
        // Switching the unit changes the value range to at most 100 days or at most 24 hours.
        switch (newVal) {
          case 0:
            valuePicker.setMaxValue(100);
            break;
          case 1:
            valuePicker.setMaxValue(24);
            break;
          default:
            break;
        }

      }
    });

    valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

      @Override
      public void onValueChange(NumberPicker picker, int oldVal,
                                int newVal) {
        // Only changes made through the picker reach unavailableValue; the starting 1 comes from
        // the reset above.
        unavailableValue = newVal;

      }
    });

    valuePicker.setMinValue(1);
    valuePicker.setMaxValue(100);

    View cancel = c.findViewById(R.id.prof_unavailable_cancel);
    final View done = c.findViewById(R.id.prof_unavailable_done);
    cancel.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        c.dismiss();
      }
    });
    done.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View view) {
        super.viewIsClicked(view);
        // The icon and saved preference switch to UNAVAILABLE before the server answers.
        status = ProfessionalStatusEnum.UNAVAILABLE;
        updateStatusIcon();
        if (unavailableValue == 0)
          unavailableValue = 1;
        // the duration is sent in hours
        if (unavailableType == 0) {
          // Example: 3 days becomes the label "3 - Days" and 72 hours; 5 hours becomes "5 - Hours"
          // and 5.
          applyStatus(unavailableValue + " - " + "Days",
              unavailableValue * 24);
        } else {
          applyStatus(unavailableValue + " - " + "Hours",
              unavailableValue);
        }
        c.dismiss();
      }
    });
    c.show();
  }

  /**
   * Offers three rows while four enum values are checked, so the filter each row selects depends
   * on the enum positions. After a choice, reload(false) keeps that filter, refetches the list and
   * reloads all three statuses.
   */
  public void showFilterDialog() {
    final String[] filterNames = new String[3];
    filterNames[0] = activity.getString(R.string.prof_filter_pending);
    filterNames[1] = activity.getString(R.string.prof_filter_closed);
    filterNames[2] = activity.getString(R.string.prof_filter_rejected);
    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
    adb.setAdapter(new ProfessionalFilterAdapter(activity,
                R.layout.widget_address_list_item,
                filterNames),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == ProfessionalFilterEnum.ALL.getPosition()) {
              filter = ProfessionalFilterEnum.ALL;
            } else if (which == ProfessionalFilterEnum.PENDING.getPosition()) {
              filter = ProfessionalFilterEnum.PENDING;
            } else if (which == ProfessionalFilterEnum.CLOSED.getPosition()) {
              filter = ProfessionalFilterEnum.CLOSED;
            } else if (which == ProfessionalFilterEnum.REJECTED
                .getPosition()) {
              filter = ProfessionalFilterEnum.REJECTED;
            }
            reload(false);
          }
        });
    Dialog d = adb.create();
    d.setCancelable(true);
    d.show();
  }

}
