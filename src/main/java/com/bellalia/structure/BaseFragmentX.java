package com.bellalia.structure;

import android.support.v4.app.Fragment;

/**
 * A fragment of the app's screens (a support Fragment).
 */
public class BaseFragmentX extends Fragment {
}
