/*
 * Shows the issues stored for offline reading, taking the list from the offline index. A tap opens
 * the reader for that issue. A long press asks to delete the issue. On yes, the issue's directory
 * is removed, the index is rebuilt from what is left on disk, and the list is reloaded. The host
 * activity must implement the interaction listener. A screen view is sent to analytics on every
 * start.
 */
package io.valralor.android.dev.myIssues;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.dev.App;
import io.valralor.android.dev.offline.OfflineIndex;
import io.valralor.android.dev.offline.OfflineIssueDownloader;
import io.valralor.android.dev.offline.OfflineWorker;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.storefront.FragStorefront;

import java.io.File;

import rs.telenor.kontakt.R;

/**
 * My Issues Fragment.
 */
public class FragMyIssues extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    private static final String TAG = "FragMyIssues";
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnMyIssuesFragmentInteractionListener mListener;
    private AbsListView listView;
    private ListAdapter adapter;

    public static FragMyIssues newInstance() {
        return new FragMyIssues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_issues, container, false);
        // Must be assigned before loadData runs, because loadData sets the adapter on this view.
        listView = (AbsListView) v.findViewById(R.id.myIssuesList);

        //show data
        loadData();

        //click
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        return v;
    }

    /**
     * Loads the index from its cache file, or rebuilds it by scanning the issue directories when
     * that file is missing or unreadable. It then wraps the issue list in a new adapter. It runs
     * at view creation and again after each delete, so the list always mirrors the index as it
     * stands.
     */
    public void loadData(){
        OfflineIndex index = new OfflineIndex();
        index.load();
        // The row id this adapter reports is what the click handlers pass on as the issue id.
        adapter = new AdapterMyIssues(getContext(), index.index.issues);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Forwards the URI to the host only while attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onMyIssuesFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement OnMyIssuesFragmentInteractionListener, or attaching fails with a
     * ClassCastException that names the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMyIssuesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnMyIssuesFragmentInteractionListener {
        void onMyIssuesFragmentInteraction(Uri uri);
    }


    /**
     *
     * Clicks
     *
     */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openIssue(id);
    }

    /**
     * Starts the reader with the issue id as a long extra named "id", using the storefront's
     * request code.
     */
    private void openIssue(long id){
        Intent i = new Intent(getActivity(), ActReader.class);
        i.putExtra("id", id);

        startActivityForResult(i, FragStorefront.READER_REQUEST_ID);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        deleteIssue(id);

        // Returning true marks the long press as consumed.
        return true;
    }

    /**
     * Deletion only happens if the dialog's positive button is pressed; the negative button just
     * closes the dialog.
     */
    public void deleteIssue(final long id){
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.delete) + "?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // For example, id 42 gives the directory "i_42" under the app's files
                        // directory, the same name the downloader writes into.
                        String dir = OfflineIssueDownloader.OFFLINE_DIR_PREFIX + id;
                        File rootDir = new File(App.getContext().getFilesDir(), dir);
                        OfflineWorker.deleteRecursive(rootDir);

                        //update index
                        OfflineIndex offlineIndex = new OfflineIndex();
                        // The index is rebuilt rather than edited. The deleted directory is no
                        // longer found, so its entry drops out.
                        offlineIndex.update();

                        loadData();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }



    /**
     * Uses the application's shared app tracker and reports the screen under the name "MyIssues".
     */
    private void sendScreenView() {
        // Obtain the shared Tracker instance.
        App application = (App) getActivity().getApplication();
        Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER);

        mTracker.setScreenName("MyIssues");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Runs on every start, including when the user comes back from the reader, so each return
     * counts as a new screen view.
     */
    @Override
    public void onStart() {
        super.onStart();
        sendScreenView();
    }
}
