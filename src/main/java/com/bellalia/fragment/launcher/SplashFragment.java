/*
 * Inflates the splash layout and sets the logo and overlay backgrounds from the theme that
 * Constants.FestivalTheme.getTheme returns. The theme is looked up each time the view is built. A
 * static field holds a shared instance, created on the first getInstance call and replaceable
 * through setInstance.
 */
package com.bellalia.fragment.launcher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellalia.R;
import com.bellalia.appdata.Constants;
import com.bellalia.structure.BaseFragmentX;

public class SplashFragment extends BaseFragmentX
{

    private static SplashFragment splashFragment;

    public static Fragment getInstance()
    {
        if (splashFragment == null)
        {
            splashFragment=new SplashFragment();
        }

        return splashFragment;
    }

    /**
     * Replaces the shared instance; a fragment of another class fails the cast with
     * ClassCastException.
     */
    public static void setInstance(Fragment fragment)
    {
        splashFragment=(SplashFragment)fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_splash,container,false);

        // Read on every onCreateView, so a recreated view uses whichever theme is current at that
        // point.
        Constants.FestivalTheme theme=Constants.FestivalTheme.getTheme();

        ImageView imgSplashLogo=view.findViewById(R.id.imgSplashLogo);
        // Both theme fields are drawable resource ids, applied as view backgrounds rather than
        // image sources.
        imgSplashLogo.setBackgroundResource(theme.splash_logo);

        ImageView imgOverlay=view.findViewById(R.id.imgOverlay);
        imgOverlay.setBackgroundResource(theme.overlay);

        return view;
    }
}
