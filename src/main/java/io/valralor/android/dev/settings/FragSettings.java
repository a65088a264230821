/*
 * Settings screen with a push-notification checkbox and, when several languages are configured,
 * one radio button per language. On each resume the checkbox is synced from GCM's enabled check;
 * user toggles register or unregister. Choosing a language stores it through App and relaunches
 * the app's launch activity. The host activity must implement OnFragmentInteractionListener or
 * onAttach throws. A "Settings" screen view is sent on every start.
 */
package io.valralor.android.dev.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.dev.App;
import io.valralor.android.dev.push.GCM;

import rs.telenor.kontakt.R;

public class FragSettings extends Fragment {

	private OnFragmentInteractionListener mListener;
	private static final String TAG = "FragSettings";
	private CheckBox pushNotifications;
	/**
	 * Last known push state. The listener compares against it, so only real changes reach GCM.
	 */
	private boolean pushNotificationState;
	private GCM gcm;

	@Override public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
	) {
        // Inflate the layout for this fragment
		View v =  inflater.inflate(R.layout.fragment_settings, container, false);
		initLanguages(v);

		pushNotifications = (CheckBox)v.findViewById(R.id.settingsPushNotifications);
		pushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				// pushNotificationCheckboxDisplayState sets this field before calling setChecked.
				// That programmatic sync therefore matches the field and does not register or
				// unregister again.
				if(pushNotificationState != newState) {
					Log.e(TAG, "state: " + pushNotifications.isChecked() + " | " + newState);
					if(newState) {
						// true, enable
						pushNotificationState = true;
						pushNotifications.setChecked(true);
						gcm.registerGCM();
					} else {
						// false, disable
						pushNotificationState = false;
						pushNotifications.setChecked(false);
						gcm.unregisterGCM();
					}
				}
			}
		});

		// Created after the listener is attached; onResume runs after onCreateView, so gcm is set
		// before the first sync.
		gcm = new GCM(getActivity());
		return v;
    }

	@Override public void onResume() {
		super.onResume();
		pushNotificationCheckboxDisplayState();
	}

	private void pushNotificationCheckboxDisplayState() {
		// Only a result of exactly 1 counts as enabled; any other value unchecks the box.
		if(gcm.checkEnabled() == 1) {
			pushNotificationState = true;
			pushNotifications.setChecked(true);
		} else {
			pushNotificationState = false;
			pushNotifications.setChecked(false);
		}
	}

	public void initLanguages(View v) {
		final RadioGroup languageChoices = (RadioGroup)v.findViewById(R.id.settingsLanguageChoices);
		// A comma-separated list such as "en,sr" yields two buttons. With a single entry the
		// section keeps its layout visibility and no buttons are added.
		String[] separated = getResources().getString(R.string.language).split(",");

		if(separated.length > 1) {
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.settingsLanguage);
			ll.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			);
			String currentLocale = App.getLocale();
			for (final String locale : separated) {
				RadioButton rb = new RadioButton(getActivity());
				rb.setText(App.getLocaleName(locale));
				// Preselects the button matching the current locale.
				if(locale.equals(currentLocale))
					rb.toggle();

				rb.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Clicking any button, even the already selected one, stores the locale
						// and relaunches.
						setLocale(locale);
					}
				});

				languageChoices.addView(rb, p);
			}
		}
	}

	public void setLocale(String lang) {
		App.setLocale(lang);
		// The launch intent with CLEAR_TOP finishes activities above an existing instance of the
		// launch activity, so the app restarts from its entry screen.
		Intent i = getActivity().getBaseContext().getPackageManager()
			.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
	public interface OnFragmentInteractionListener {
        public void onSettingsInteraction(Uri uri);
    }

    /**
     * Forwards to the host only while attached; otherwise the call is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null)
            mListener.onSettingsInteraction(uri);
    }

	@Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

	@Override public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        mListener = null;
    }

	private void sendScreenView() {
		Tracker appTracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER);

		// Set the screen name on the tracker
		appTracker.setScreenName("Settings");

		// Send a screen view
		appTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override public void onStart() {
		super.onStart();
		// Each start, including returns from the background, counts as a new screen view.
		sendScreenView();
	}
}
