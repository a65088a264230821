/*
 * Shows a storefront issue's details from the fragment arguments and wires three buttons.
 * canDownload chooses between Read and Buy, so exactly one of them is visible, while Preview
 * depends only on hasTeaser. Every button reports to the target fragment, so whoever shows the
 * dialog must set that target before a button is pressed. Read and Preview share openReader and
 * differ only in the preview flag.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.valralor.android.dev.reader.ActReader;

import rs.telenor.kontakt.R;

/**
 * Details dialog of a storefront issue: title, number, release date, cover and price. Read opens
 * the issue when it can be downloaded, Preview opens its teaser, and Buy starts the purchase and
 * answers RESULT_OK to the target so the storefront reloads.
 */
public class FragIssueDetails extends DialogFragment {
    private static final String TAG = "FragIssueDetails";

    public static FragIssueDetails newInstance() {
        return new FragIssueDetails();
    }

    public FragIssueDetails() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout shows the title itself.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issue_details, container, false);
        Bundle args = getArguments();
        // Missing keys fall back to Bundle defaults: id 0, false for the booleans and null for the
        // strings.
        final long id = args.getLong("id");
        final String title = args.getString("title");
        final String issue = args.getString("issue");
        boolean canDownload = args.getBoolean("canDownload");

        ((TextView) view.findViewById(R.id.issueDetailsTitle)).setText(title);
        ((TextView) view.findViewById(R.id.issueDetailsIssue)).setText(issue);
        ((TextView) view.findViewById(R.id.issueDetailsReleaseDate)).setText(args.getString("releaseDate"));
        // Free issues come without a price.
        if (args.getString("price") != null)
            ((TextView) view.findViewById(R.id.issueDetailsPrice)).setText(
                    getString(R.string.storefront_price, args.getString("price"), args.getString("currency")));
        // The cover is loaded by Glide from the thumb URL argument, with the activity as its
        // context.
        Glide.with(getActivity()).load(args.getString("thumb"))
                .into((ImageView) view.findViewById(R.id.issueDetailsThumb));

        View read = view.findViewById(R.id.issueDetailsRead);
        // With canDownload true, Read opens the full issue; with it false, Read is removed from
        // the layout entirely instead of being disabled.
        if (canDownload) {
            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReader(id, title, issue, false);
                }
            });
        } else {
            read.setVisibility(View.GONE);
        }

        View preview = view.findViewById(R.id.issueDetailsPreview);
        // Preview is independent of canDownload, so a purchasable issue with a teaser shows both
        // Preview and Buy.
        if (args.getBoolean("hasTeaser")) {
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReader(id, title, issue, true);
                }
            });
        } else {
            preview.setVisibility(View.GONE);
        }

        View buy = view.findViewById(R.id.issueDetailsBuy);
        // Buy is wired exactly when Read is hidden, so an issue that can already be downloaded is
        // never offered for purchase.
        if (!canDownload) {
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_OK is sent to the target as soon as buy returns, and the dialog then
                    // closes.
                    new JSInterfaceStorefront(getActivity()).buy(id);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    dismiss();
                }
            });
        } else {
            buy.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Started from the target (the storefront) so a reader restart reaches its onActivityResult.
     */
    private void openReader(long id, String title, String subtitle, boolean preview) {
        // For an issue with id 7 opened as a preview, the reader receives id 7, preview true, and
        // the title and issue number as title and subtitle.
        Intent intent = new Intent(getActivity(), ActReader.class);
        intent.putExtra("id", id);
        intent.putExtra("preview", preview);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        getTargetFragment().startActivityForResult(intent, FragStorefront.READER_REQUEST_ID);
        // The dialog closes right after the launch, so leaving the reader returns to the
        // storefront rather than to these details.
        dismiss();
    }
}
