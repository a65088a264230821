package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.models.strorefront.EntityFilterItem;

/**
 * Lists the storefront filters held by ActMain. A choice becomes the activity's filterJSON and
 * answers RESULT_OK to the target so the storefront reloads filtered.
 */
public class FragFiltersDialog extends DialogFragment {
    private static final String TAG = "FragFiltersDialog";

    public static FragFiltersDialog newInstance() {
        return new FragFiltersDialog();
    }

    public FragFiltersDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EntityFilterItem[] activityFilters = ((ActMain) getActivity()).filters;
        // The menu item can be shown before getFilter has answered.
        final EntityFilterItem[] filters = (activityFilters != null) ? activityFilters : new EntityFilterItem[0];
        String[] titles = new String[filters.length];
        for (int i = 0; i < filters.length; i++) {
            titles[i] = filters[i].title;
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActMain) getActivity()).filterJSON = filters[which].filter;
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        dismiss();
                    }
                })
                .create();
    }
}
