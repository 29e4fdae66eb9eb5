/*
 * Shows an animated drawable chosen by a status value, loaded with Glide into one ImageView.
 * setGif does nothing while isAttach is false or when the status repeats the current one.
 * onDestroyView clears isAttach and resets the stored status to 0, so a status already shown
 * before loads again on the next view.
 */
package com.brarerex.brarerexX901.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarerex.brarerexX901.R;

public class GifFragment extends Fragment {

    ImageView image_gif;
    /**
     * Set in onCreateView and onAttach, cleared in onDestroyView; setGif checks it before touching
     * the view.
     */
    boolean isAttach;
    int resId = R.drawable.standby;
    int mStatus = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_gif_fragment, null);
        image_gif = view.findViewById(R.id.image_gif);
        isAttach = true;
        return view;
    }

    /**
     * Statuses 2, 3, 4, 5 and 8 each pick a drawable; any other new status reloads whatever resId
     * already holds, which starts as standby. For example, setGif(3) and then setGif(7) shows
     * random both times.
     */
    public void setGif(int status) {

        if (!isAttach || mStatus == status) {
            return;
        }
        mStatus = status;

        switch (status) {
            case 2:
                resId = R.drawable.standby;
                break;
            case 3:
                resId = R.drawable.random;
                break;
            case 4:
                resId = R.drawable.alongwall;
                break;
            case 5:
                resId = R.drawable.keypoint;
                break;
            case 8:
                resId = R.drawable.recharge;
                break;
        }
        // Skips the memory cache and caches only the source data on disk.
        Glide.with(getActivity()).load(resId).skipMemoryCache(true).diskCacheStrategy(
                DiskCacheStrategy.SOURCE).into(image_gif);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttach = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAttach =false;
        mStatus = 0;
    }
}
