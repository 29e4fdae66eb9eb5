/*
 * Builds a MyCanvasView for one device from the fragment arguments: the device id, subdomain and
 * physical id, read under KEY_DEVICEID, KEY_SUBDOMAIN and KEY_PHYSICALID. getData must run before
 * the view is constructed, since the view takes these fields.
 */
package com.brarerex.brarerexX901.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brarerex.brarerexX901.ui.MyCanvasView;

public class MapFragment extends Fragment {

    Context context;
    long deviceId;
    String subdomain;
    String physicalId;
    MyCanvasView view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getData();
        view = new MyCanvasView(context, deviceId, physicalId, subdomain);
        return view;
    }

    public void getData(){
        context = getActivity();
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults, 0 for deviceId and null for both
        // strings, and the view is still built with them.
        if (bundle != null){
            deviceId = bundle.getLong("KEY_DEVICEID");
            subdomain = bundle.getString("KEY_SUBDOMAIN");
            physicalId = bundle.getString("KEY_PHYSICALID");
        }
    }
}
