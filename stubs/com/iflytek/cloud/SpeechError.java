// Stand-in for the iFlytek cloud speech SDK's error type; the stand-in synthesizer never fails, so
// listeners always get null in its place.
package com.iflytek.cloud;

public class SpeechError {
}
