package com.bravano.vvportal.controller;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs: FragmentWorker shows each of them through it.
 */
public class VVPBaseDialogFragment extends DialogFragment {
}
