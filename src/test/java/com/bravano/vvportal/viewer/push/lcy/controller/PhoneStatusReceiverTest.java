/*
 * Drives the reader to play page 1's audio link, then fakes a ringing phone call and checks that
 * the audio stops. A receiver on the local broadcast manager counts broadcasts of the pause
 * action. The test proves two things: the play mode falls back to none, and exactly one pause
 * request was sent. The call state is set on the shadow telephony manager before the phone-state
 * broadcast goes out, so whatever handles that broadcast sees a ringing call.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** A phone call pauses the reader's audio (PhoneStatusReceiver, registered in the manifest). */
public class PhoneStatusReceiverTest extends StartTestBase {

    @Test
    public void ringingPhonePausesTheAudio() {
        Activity reader = openReader(startApp(), "The Quiet Harbour");
        // page 1's audio link
        ViewGroup links = reader.findViewById(R.id.rl_media);
        // Waiting for the link to be shown with a nonzero width keeps the tap from landing on a
        // view that has not been measured yet.
        waitUntil("page 1's link, laid out", () -> links.getChildCount() > 0 && links.getChildAt(0).isShown()
                && links.getChildAt(0).getWidth() > 0);
        tap(links.getChildAt(0));
        waitUntil("the audio playing", () -> MediaManager.getInstance().audioPlayMode == ConstantsSelf.AUDIO_MODE_RECT_AUDIO_CLICK);

        // the audio player service is told to pause
        final AtomicInteger pauses = new AtomicInteger();
        // The counter is registered after playback has started and before the call, so it counts
        // only pauses caused by the call, and the last assertion expects exactly one.
        LocalBroadcastManager.getInstance(reader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pauses.incrementAndGet();
            }
        }, new IntentFilter("com.bravano.vvportal.viewer.media.audio.pause"));

        TelephonyManager tm = (TelephonyManager) reader.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        reader.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        waitUntil("the audio paused", () -> MediaManager.getInstance().audioPlayMode == ConstantsSelf.AUDIO_MODE_NONE);
        assertEquals(1, pauses.get());
    }
}
