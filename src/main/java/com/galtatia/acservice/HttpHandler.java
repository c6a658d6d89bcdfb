/*
 * Runs HTTP requests on a background looper thread and delivers each result to a per-action
 * listener on the thread that owns the response Handler. Callers start the thread and call
 * getLooper, which blocks until the request Handler exists. They then call queueHttp with a URL, a
 * payload and an integer action code. On the worker, the action picks GET or POST, HttpParse makes
 * the call, and handleRequest posts a Runnable that calls the listener for that action, some with
 * the body parsed as an int. Listeners are set through setters beforehand; after quit, pending
 * Runnables return without calling any listener.
 */
package com.galtatia.acservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class HttpHandler extends HandlerThread {
    /**
     * The only message type the request Handler acts on; clearQueue also removes messages by this
     * code.
     */
    private static final int MESSAGE_REQUEST = 0;
    private static final String TAG = "HttpHandler";

    /**
     * Bundle keys that carry one request from queueHttp to the request Handler.
     */
    private static final String KEY_URL = "KEY_URL_TEXT";
    private static final String KEY_DATA = "KEY_DATA_TEXT";
    private static final String KEY_ACTION = "KEY_ACTION_TEXT";
    private MainHandlerListener mMainHandlerListener;
    private EmptyHandlerListener mEmptyHandlerListener;
    private NewMailHandlerListener mNewMailHandlerListener;
    private MailboxListener mMailboxListener;
    private ChangePasswordListener mChangePasswordListener;
    private CustomerListListener mCustomerListListener;
    private StatusListener mStatusListener;
    private UpdateStatusListener mUpdateStatusListener;
    private DeleteMessagesListener mDeleteMessagesListener;
    private AmpsDataListener mAmpsDataListener;
    /**
     * Set by quit on the caller's thread and read by every response Runnable, so results that
     * arrive after quitting are dropped.
     */
    private boolean mHasQuit = false;


    /**
     * Created in onLooperPrepared on this thread. It is null until then, which is what getLooper
     * waits out.
     */
    private Handler mRequestHandler;
    /**
     * Handler supplied by the creator; every listener callback runs on its looper.
     */
    private Handler mResponseHandler;

    /**
     * Shared by all requests. Its isRequestUrl field is read right after each call, which is sound
     * only because every request runs on this single thread.
     */
    HttpParse httpParse = new HttpParse();
    private List<AirConditionerData> mAirConditionerDatas;
    private HistoryListener mHistoryListener;
    private StatusPaymentListener mStatusPaymentListener;
    private AddressListListener mAddressListListener;
    private SwitchDefaultListener mSwitchDefaultListener;
    private ToleranceListener mToleranceListener;
    private FindAreaListener mFindAreaListener;


    /**
     * The boolean passed to each listener is HttpParse.isRequestUrl: false when the connection
     * threw, true when it completed with any status.
     */
    public interface MainHandlerListener {
        void onMainHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface EmptyHandlerListener {
        void onEmptyHandler(boolean isRequestUrl);
    }

    public interface NewMailHandlerListener {
        void onNewMailHandler(int responseUrl, boolean isRequestUrl);
    }

    public interface MailboxListener {
        void onMailboxHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface ChangePasswordListener {
        void onChangePasswordHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface CustomerListListener {
        void onCustomerListHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface StatusListener {
        void onStatusHandler(int responseUrl, boolean isRequestUrl);
    }

    public interface UpdateStatusListener {
        void onUpdateStatusHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface DeleteMessagesListener {
        void onDeleteMessagesHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface AmpsDataListener {
        void onAmpsDataHandler(String responseUrl, boolean isRequestUrl);
    }


    public interface HistoryListener {
        void onHistoryHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface StatusPaymentListener {
        void onStatusPaymentHandler(int responseUrl, boolean isRequestUrl);
    }

    public interface AddressListListener {
        void onAddressListHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface SwitchDefaultListener {
        void onSwitchDefaultHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface ToleranceListener {
        void onToleranceHandler(String responseUrl, boolean isRequestUrl);
    }

    public interface FindAreaListener {
        void onFindAreaHandler(String responseUrl, boolean isRequestUrl);
    }


    /**
     * Names the thread after TAG; nothing runs until start is called.
     */
    public HttpHandler(Handler responseHandler) {
        super(TAG);
        mResponseHandler = responseHandler;
    }

    public void setMainHandlerListener(MainHandlerListener mainHandlerListener) {
        mMainHandlerListener = mainHandlerListener;
    }

    public void setEmptyHandlerListener(EmptyHandlerListener emptyHandlerListener) {
        mEmptyHandlerListener = emptyHandlerListener;
    }

    public void setNewMailHandlerListener(NewMailHandlerListener newMailHandlerListener) {
        mNewMailHandlerListener = newMailHandlerListener;
    }

    public void setMailboxListener(MailboxListener mailboxListener) {
        mMailboxListener = mailboxListener;
    }

    public void setChangePasswordListener(ChangePasswordListener changePasswordListener) {
        mChangePasswordListener = changePasswordListener;
    }

    public void setCustomerListListener(CustomerListListener customerListListener) {
        mCustomerListListener = customerListListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        mStatusListener = statusListener;
    }

    public void setUpdateStatusListener(UpdateStatusListener updateStatusListener) {
        mUpdateStatusListener = updateStatusListener;
    }

    public void setDeleteMessagesListener(DeleteMessagesListener deleteMessagesListener) {
        mDeleteMessagesListener = deleteMessagesListener;
    }

    public void setAmpsDataListener(AmpsDataListener ampsDataListener) {
        mAmpsDataListener = ampsDataListener;
    }

    public void setHistoryListener(HistoryListener historyListener) {
        mHistoryListener = historyListener;
    }

    public void setStatusPaymentListener(StatusPaymentListener statusPaymentListener) {
        mStatusPaymentListener = statusPaymentListener;
    }

    public void setAddressListListener(AddressListListener addressListListener) {
        mAddressListListener = addressListListener;
    }

    public void setSwitchDefaultListener(SwitchDefaultListener switchDefaultListener) {
        mSwitchDefaultListener = switchDefaultListener;
    }

    public void setToleranceListener(ToleranceListener toleranceListener) {
        mToleranceListener = toleranceListener;
    }

    public void setFindAreaListener(FindAreaListener findAreaListener) {
        mFindAreaListener = findAreaListener;
    }

    /**
     * Returns once mRequestHandler exists too, so that queueHttp may follow start() and
     * getLooper() at once.
     */
    @Override
    public Looper getLooper() {
        Looper looper = super.getLooper();
        synchronized (this) {
            // The isAlive check ends the wait if the thread has already finished without ever
            // preparing its looper.
            while (mRequestHandler == null && isAlive()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return looper;
    }

    @Override
    protected synchronized void onLooperPrepared() {
        // Built on this thread's looper, so handleMessage and every network call run off the
        // caller's thread.
        mRequestHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_REQUEST) {
                    Bundle data = msg.getData();
                    if (data != null) {

                        String url = data.getString(KEY_URL);
                        String response;
                        boolean isRequestUrl;
                        String parsedData = data.getString(KEY_DATA);
                        // A message without an action key reads as 0 and is handled as action 0.
                        int action = data.getInt(KEY_ACTION);

                        // Codes 0 to 13 are sent as GET with parsedData appended to the URL; 14
                        // and above go as POST with parsedData as the body.
                        if (action < 14) {
                            response = httpParse.updateRequest(parsedData, url, "GET");
                        } else {
                            response = httpParse.updateRequest(parsedData, url, "POST");
                        }
                        // Read straight after the call, before the next request on this thread
                        // overwrites it.
                        isRequestUrl = httpParse.isRequestUrl;

                        Log.i(TAG, response + " Action " + action);
                        handleRequest(response, action, isRequestUrl);
                    }
                }
            }
        };
        // Wakes any thread blocked in getLooper. The method is synchronized, so this notify holds
        // the same monitor as that wait.
        notifyAll();
    }

    @Override
    public boolean quit() {
        // The flag is set before quitting so that Runnables already posted to the response Handler
        // see it and skip their listeners.
        mHasQuit = true;
        return super.quit();
    }

    /**
     * Packs one request into a Message for the worker thread, where requests run one at a time in
     * the order queued. A null url is logged and dropped.
     */
    public void queueHttp(String url, String parsedData, int action) {
        Log.i(TAG, "Got a URL: " + url + " Action " + action);
        if (url == null) {
            return;
        } else {
            try {
                Message message = new Message();
                message.what = MESSAGE_REQUEST;

                Bundle bundle = new Bundle();
                bundle.putString(KEY_URL, url);
                bundle.putString(KEY_DATA, parsedData);
                bundle.putInt(KEY_ACTION, action);

                message.setData(bundle);

                // If the looper is not yet prepared, mRequestHandler is still null. The resulting
                // exception is caught and logged, and that request is not sent.
                mRequestHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }


    /**
     * Drops requests that have not started; a request already running still completes and posts
     * its result.
     */
    public void clearQueue() {
        mRequestHandler.removeMessages(MESSAGE_REQUEST);
    }

    /**
     * Runs on the worker thread and only posts work; every listener call happens on the response
     * Handler's thread. An action above 14 matches no branch, so its result is discarded. The
     * listener for each branch must have been set beforehand, because none is null-checked.
     */
    private void handleRequest(final String result, final int action, final boolean isRequestUrl) {
        if (action == 0) {
            // Actions 0, 2 and 9 each have a sentinel body that goes to the shared empty listener
            // instead of their own listener.
            if (result.equals("No Device")) {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mEmptyHandlerListener.onEmptyHandler(isRequestUrl);
                    }
                });
            } else {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mMainHandlerListener.onMainHandler(result, isRequestUrl);
                    }
                });
            }
        } else if (action == 1) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    try {
                        // The body is parsed as an int: "4" arrives as 4, while a non-numeric body
                        // such as "Socket Closed" arrives as -1.
                        mNewMailHandlerListener.onNewMailHandler(Integer.parseInt(result), isRequestUrl);
                    } catch (NumberFormatException e) {
                        mNewMailHandlerListener.onNewMailHandler(-1, isRequestUrl);
                    }
                }
            });
        } else if (action == 2) {
            if (result.equals("No Mailbox")) {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mEmptyHandlerListener.onEmptyHandler(isRequestUrl);
                    }
                });
            } else {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mMailboxListener.onMailboxHandler(result, isRequestUrl);
                    }
                });
            }

        } else if (action == 3) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mChangePasswordListener.onChangePasswordHandler(result, isRequestUrl);
                }
            });
        } else if (action == 4) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mCustomerListListener.onCustomerListHandler(result, isRequestUrl);
                }
            });
        } else if (action == 5) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    try {
                        // Same int convention as action 1: -1 stands for any body that is not a
                        // number.
                        mStatusListener.onStatusHandler(Integer.parseInt(result), isRequestUrl);
                    } catch (NumberFormatException e) {
                        mStatusListener.onStatusHandler(-1, isRequestUrl);
                    }
                }
            });
        } else if (action == 6) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mUpdateStatusListener.onUpdateStatusHandler(result, isRequestUrl);
                }
            });
        } else if (action == 7) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mDeleteMessagesListener.onDeleteMessagesHandler(result, isRequestUrl);
                }
            });
        } else if (action == 8) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mAmpsDataListener.onAmpsDataHandler(result, isRequestUrl);
                }
            });
        } else if (action == 9) {
            if (result.equals("No history")) {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mEmptyHandlerListener.onEmptyHandler(isRequestUrl);
                    }
                });
            } else {
                mResponseHandler.post(new Runnable() {
                    public void run() {
                        if (mHasQuit) {
                            return;
                        }
                        mHistoryListener.onHistoryHandler(result, isRequestUrl);
                    }
                });
            }
        } else if (action == 10) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    try {
                        // Same int convention again, with -1 for a non-numeric body.
                        mStatusPaymentListener.onStatusPaymentHandler(Integer.parseInt(result), isRequestUrl);
                    } catch (NumberFormatException e) {
                        mStatusPaymentListener.onStatusPaymentHandler(-1, isRequestUrl);
                    }
                }
            });
        } else if (action == 11) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mAddressListListener.onAddressListHandler(result, isRequestUrl);
                }
            });
        } else if (action == 12) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mSwitchDefaultListener.onSwitchDefaultHandler(result, isRequestUrl);
                }
            });
        } else if (action == 13) {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mToleranceListener.onToleranceHandler(result, isRequestUrl);
                }
            });
        } else if (action == 14) {
            // The only action in this chain that is sent as POST, given the threshold in
            // handleMessage.
            mResponseHandler.post(new Runnable() {
                public void run() {
                    if (mHasQuit) {
                        return;
                    }
                    mFindAreaListener.onFindAreaHandler(result, isRequestUrl);
                }
            });
        }
    }


}
