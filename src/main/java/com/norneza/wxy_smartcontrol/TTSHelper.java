/*
 * Queues text for speech synthesis and speaks it one item at a time on a dedicated looper thread.
 * addMessage appends to a synchronized list and, when the list was empty and nothing is speaking,
 * posts MSG_WHAT to the loop thread; the handler speaks the head of the list and removes it, and
 * the synthesizer's onCompleted callback posts MSG_WHAT again to drain the next item. isReport
 * gates all queuing and is first read from preferences at construction. isSpeaking is written by
 * the caller's thread, the loop thread and the callback, hence volatile.
 */
package com.norneza.wxy_smartcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTSHelper {

    public static final String APPID = "appid=YOUR_IFLYTEK_APPID";
    private static final String TAG = "TTSHelper";
    private static TTSHelper ttsHelper;
    private SpeechSynthesizer mTTS;
    private LoopThread loopThread;
    private final int MSG_WHAT = 101;
    /**
     * Synchronized because the caller's thread adds items while the loop thread reads and removes
     * them.
     */
    private List<String> list = null;
    private Context mContext = null;

    private boolean isReport = false;//是否开启播报

    private volatile boolean isSpeaking = false;//是否正在播报

    public TTSHelper(Context context) {
        mContext = context;
        list = Collections.synchronizedList(new ArrayList<>());
        //直接初始化SpeechSynthesizer，未提供InitListener。如需要监听初始化结果，请使用方法：createSynthesizer(Context context, InitListener listener)
        mTTS = SpeechSynthesizer.createSynthesizer(mContext, null);
        loopThread = new LoopThread();
        synchronized (this) {
            loopThread.start();
            // Waits for the loop thread's handler, so that addMessage can wake it at once.
            while (loopThread.threadHandler == null) {
                try {
                    // wait() releases this monitor so the loop thread can enter
                    // synchronized(TTSHelper.this) and notify; the while loop rechecks the handler
                    // after any wakeup, and an interrupt only logs and waits again.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Read once here; later changes come only through isOpenReport.
        isReport = (Boolean) SharepreferenceUtil.getParam(mContext,"key_report",false);
    }

    /**
     * Created lazily on the first call; later calls ignore their context argument and return the
     * first instance.
     */
    public static TTSHelper getTTSInstance(Context context) {
        if (ttsHelper == null) ttsHelper = new TTSHelper(context);
        return ttsHelper;
    }


    /**
     * 添加任务
     *
     * @param msg
     * @return
     */
    public synchronized boolean addMessage(String msg) {

        // Reporting off, or null or empty text, returns false without queuing anything.
        if (isReport&&!TextUtils.isEmpty(msg)) {
            // Only the first item into an empty list triggers the loop thread; later items wait
            // for onCompleted to post the next MSG_WHAT.
            if (list.size() == 0) {
                list.add(msg);
                Logger.e(TAG, ">>>>>>>>>>>>" + msg);
                // While speech is still in progress no message is posted, since the completion
                // callback will post one.
                if (!isSpeaking)
                    loopThread.threadHandler.sendEmptyMessage(MSG_WHAT);
            } else {
                list.add(msg);
            }
            return true;
        }
        return false;
    }

    /**
     * 是否开启播报
     * @param isOpen
     */
    public void isOpenReport(boolean isOpen) {
        isReport = isOpen;

    }

    /**
     * 播报完毕
     */
    private void onfinish() {
        // Drops queued text and any pending MSG_WHAT so nothing further is spoken; speech already
        // started is not stopped here.
        list.clear();
        loopThread.threadHandler.removeMessages(MSG_WHAT);
    }


    /**
     * Runs its own Looper, so handler messages, and the sleeps inside them, block this thread
     * rather than the caller's.
     */
    private class LoopThread extends Thread {

        private Handler threadHandler;

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Looper.prepare();

            // Created after Looper.prepare, so the handler is bound to this thread's looper.
            threadHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_WHAT:
                            // isSpeaking is set before startSpeaking so addMessage does not post a
                            // second trigger; a nonzero return is treated as not speaking and the
                            // flag is reset.
                            if (list.size() >= 1) {
                                isSpeaking = true;
                                if (mTTS.startSpeaking(list.get(0), mListener) != 0) {
                                    isSpeaking = false;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The head is removed only after the synthesizer has been handed
                                // it, so it stays counted in the list until then.
                                list.remove(0);
                            }
                            // Together with the earlier pause, each message that finds an item
                            // holds the thread at least 600 ms (100 + 500), spacing out successive
                            // triggers.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Wakes the constructor waiting on the same monitor once threadHandler is set;
            // Looper.loop then blocks here handling messages for the life of the thread.
            synchronized (TTSHelper.this) {
                TTSHelper.this.notifyAll();
            }
            Looper.loop();
        }

    }

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            isSpeaking = true;
            Logger.e(TAG,">>>>>>>>>>>>onSpeakBegin");
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError error) {
            // Runs whether or not error is null; it clears isSpeaking and asks the loop thread for
            // the next item, which only sleeps if the list is empty.
            isSpeaking = false;
            loopThread.threadHandler.sendEmptyMessage(MSG_WHAT);
            Logger.e(TAG,">>>>>>>>>>>>onCompleted");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };
}
