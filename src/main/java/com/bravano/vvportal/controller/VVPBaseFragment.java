package com.bravano.vvportal.controller;

import android.app.Fragment;

/**
 * Base of the app's fragments: every screen fragment extends it.
 */
public class VVPBaseFragment extends Fragment {
}
