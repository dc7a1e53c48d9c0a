package com.bramevel.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telekom.premiumwifi.R;

/**
 * The parallax area above the anchored location sheet: a toolbar with back arrow and place name,
 * the Places photo pager with its tab dots and a progress spinner. MapsActivity fills them.
 */
public class PlacesImagesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hotspot_photos, container, false);
	}
}
