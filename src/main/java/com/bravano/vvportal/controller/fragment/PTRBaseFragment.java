/*
 * Saves and restores a list's last visible position across instance-state saves so a subclass can
 * scroll back once after the fragment is recreated.
 */
package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;

import com.bravano.vvportal.controller.VVPBaseFragment;

public class PTRBaseFragment extends VVPBaseFragment {
    protected int rvLastPosition;
    protected boolean resetRVLastPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetRVLastPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvLastPosition);
        // Always true, so a restored instance reapplies the saved position on its next data load;
        // the subclass clears the flag afterwards.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }
}
