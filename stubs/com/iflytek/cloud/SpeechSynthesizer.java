// Stand-in for the iFlytek cloud text-to-speech synthesizer: there is no speech cloud here. Each text
// it is asked to speak is logged as one line (tag "SpeechSynthesizer", text "speak: <text>"), then the
// listener hears onSpeakBegin and onCompleted(null), as after a finished speech.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechSynthesizer {

	private static final String TAG = "SpeechSynthesizer";

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return synthesizer;
	}

	/** Returns 0: the text was taken. */
	public int startSpeaking(String text, SynthesizerListener listener) {
		Log.i(TAG, "speak: " + text);
		if (listener != null) {
			listener.onSpeakBegin();
			listener.onCompleted(null);
		}
		return 0;
	}
}
