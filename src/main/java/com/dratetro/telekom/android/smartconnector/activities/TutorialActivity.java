/*
 * Builds the tutorial pages from parallel resource arrays, one page per entry in
 * tutorial_contents; where another array is shorter, later pages reuse its last entry. Clicks open
 * a permission rationale dialog chosen by page or by the clicked view. The page at index 3 marks
 * each permission that is still missing. finishTutorial returns RESULT_OK.
 */
package com.dratetro.telekom.android.smartconnector.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import base.support.ui.dialogs.LocationRationaleDialog;

import com.dratetro.internal.android.tutorial.PermissionStep;
import com.dratetro.internal.android.tutorial.Step;
import com.telekom.premiumwifi.R;

/**
 * Scrolls user through the initial launch instructions for the application and requests the relevant set of Android permissions.
 */
public class TutorialActivity extends com.dratetro.internal.android.tutorial.TutorialActivity
{
    public final boolean hasPermission(String permission)
    {
        // True only when the permission is currently granted.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void myClick(View view)
    {
        int viewId = view.getId();
        int step = getCurrentStep();
        // The page test comes first, so on page 1 any click shows the Wi-Fi rationale, even from
        // the location reason view.
        if (step == 1 || viewId == R.id.permission_check_network_reason)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.msg_caption_reason_change_wifi_state)
                    .setMessage(R.string.msg_reason_change_wifi_state)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        else if (step == 2 || viewId == R.id.permission_check_location_reason)
            LocationRationaleDialog.showRationale(this, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setNavTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));

        isCancelable(false);

        String[] captions = getResources().getStringArray(R.array.tutorial_captions);
        String[] contents = getResources().getStringArray(R.array.tutorial_contents);
        String[] summaries = getResources().getStringArray(R.array.tutorial_summaries);
        TypedArray images = getResources().obtainTypedArray(R.array.tutorial_images);
        TypedArray background = getResources().obtainTypedArray(R.array.tutorial_background);
        TypedArray permissions = getResources().obtainTypedArray(R.array.tutorial_permissions);
        TypedArray layouts = getResources().obtainTypedArray(R.array.tutorial_layouts);

        // Indices are clamped to each array's last entry. For example, with 4 contents and 2
        // captions, pages 2 and 3 both use captions[1].
        for (int i = 0; i < contents.length; ++i)
        {
            PermissionStep permissionStep = new PermissionStep();
            permissionStep.setTitle(captions[Math.min(i, captions.length - 1)]);
            permissionStep.setContent(contents[Math.min(i, contents.length - 1)]);
            permissionStep.setSummary(summaries[Math.min(i, summaries.length - 1)]);
            // Falls back to launcher_foreground when the images entry holds no resource.
            permissionStep.setDrawable(images.getResourceId(i, R.drawable.launcher_foreground));
            permissionStep.setViewType(i == 0 ? R.layout.tutorial_step_1 : R.layout.tutorial_step_2);
            // This call overrides the one before it, so the layouts array, or fragment_step by
            // default, decides the page layout.
            permissionStep.setViewType(layouts.getResourceId(Math.min(i, layouts.length() - 1), R.layout.fragment_step));

            // The last background entry is the default, and -1 means none. Only ids above zero set
            // a colour.
            int defaultBackground = background.getResourceId(background.length() - 1, -1);
            int backgroundId = background.getResourceId(Math.min(i, background.length() - 1), defaultBackground);
            if (backgroundId > 0)
                permissionStep.setBackgroundColor(ContextCompat.getColor(this, backgroundId));

            // Each entry points to a string array of permission names; without one the page
            // requests an empty set.
            int permissionsId = permissions.getResourceId(Math.min(i, permissions.length() - 1), -1);
            if (permissionsId > 0)
                permissionStep.permissions = getResources().getStringArray(permissionsId);
            else
                permissionStep.permissions = new String[0];

            addStep(permissionStep);
        }

        // Recycled after the loop, since no page keeps a reference to these arrays.
        images.recycle();
        background.recycle();
        permissions.recycle();
        layouts.recycle();
    }

    @Override
    public void onStepVisible(Step step, View view)
    {
        // Each permission still missing gets a cancel icon and replaces the summary text with the
        // error text.
        if (getCurrentStep() == 3)
        {
            ImageView imageView = view.findViewById(R.id.permission_check_network_icon);
            if (!hasPermission(Manifest.permission.CHANGE_WIFI_STATE))
            {
                imageView.setImageDrawable(getDrawable(R.drawable.ic_cancel));
                ((TextView) view.findViewById(R.id.content)).setText(R.string.tutorial_content_summary_error);
            }

            imageView = view.findViewById(R.id.permission_check_location_icon);
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                imageView.setImageDrawable(getDrawable(R.drawable.ic_cancel));
                ((TextView) view.findViewById(R.id.content)).setText(R.string.tutorial_content_summary_error);
            }
        }
    }

    @Override
    public void currentFragmentPosition(Fragment fragment, int position)
    {
        // The first page uses the primary text colour for navigation, and later pages use the
        // secondary colour.
        setNavTextColor(ContextCompat.getColor(this, position > 0 ? R.color.textColorSecondary : R.color.textColorPrimary));
    }

    @Override
    public void finishTutorial()
    {
        // SplashActivity's onActivityResult marks the tutorial shown for request code 1 whatever
        // this result is.
        setResult(RESULT_OK);
        finish();
    }
}
