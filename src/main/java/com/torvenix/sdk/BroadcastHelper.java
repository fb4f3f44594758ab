/*
 * An in-process broadcast bus. Receivers register intent filters, and sendBroadcast matches an
 * intent against the records stored under its action. Matching records are queued, and a Handler
 * on the main looper later calls onReceive for each of them. The action map, the receiver map and
 * the pending queue are all guarded by the mReceivers monitor. Delivery is asynchronous on the
 * main thread even when sendBroadcast is called from it. getInstance lazily creates one
 * process-wide instance.
 */
package com.torvenix.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public final class BroadcastHelper {

    /**
     * This is the only message code the handler acts on; any other code falls through to Handler's
     * default handling.
     */
    private static final int MSG_EXEC_PENDING_BROADCASTS = 1;

    private final Handler mHandler;
    private final Context mAppContext;
    /**
     * Holds the filters registered per receiver. Its monitor also serves as the lock for mActions
     * and mPendingBroadcasts.
     */
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> mReceivers
            = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();
    /**
     * Holds the records stored per action string. A filter with several actions puts the same
     * ReceiverRecord under each of them.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> mActions
            = new HashMap<String, ArrayList<ReceiverRecord>>();

    /**
     * Holds broadcasts that have been matched but not yet delivered. It is filled by sendBroadcast
     * and drained in one go by executePendingBroadcasts.
     */
    private final ArrayList<BroadcastRecord> mPendingBroadcasts
            = new ArrayList<BroadcastRecord>();

    private static final Object LOCK = new Object();

    private static BroadcastHelper sInstance;

    private BroadcastHelper(Context context) {
        mAppContext = context;
        // Bound to the main looper, so onReceive runs on the main thread whichever thread sent the
        // broadcast.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_EXEC_PENDING_BROADCASTS:
                        executePendingBroadcasts();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    public static BroadcastHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                // The application context is stored rather than the caller's. Only the first
                // caller's context is ever used.
                sInstance = new BroadcastHelper(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Registrations are not deduplicated. A receiver registered twice for the same action gets
     * each matching broadcast twice.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = mReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                mReceivers.put(receiver, filters);
            }
            filters.add(filter);
            // A filter with no actions is recorded in mReceivers but adds nothing to mActions, so
            // it can never match.
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> entries = mActions.get(action);
                if (entries == null) {
                    entries = new ArrayList<ReceiverRecord>(1);
                    mActions.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    /**
     * Queues the intent for each receiver whose filter matches it and has the main thread deliver
     * it. Returns false when no receiver matches.
     */
    public boolean sendBroadcast(Intent intent) {
        synchronized (mReceivers) {
            // Candidates are found by exact action string; full filter matching happens below.
            ArrayList<ReceiverRecord> entries = mActions.get(intent.getAction());
            if (entries == null) {
                return false;
            }
            ArrayList<ReceiverRecord> receivers = new ArrayList<ReceiverRecord>();
            for (ReceiverRecord entry : entries) {
                // IntentFilter.match returns a negative value on mismatch (action, type, scheme,
                // data or categories); the last argument is only a log tag.
                if (entry.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "BroadcastHelper") >= 0) {
                    receivers.add(entry);
                }
            }
            if (receivers.isEmpty()) {
                return false;
            }
            BroadcastRecord record = new BroadcastRecord();
            record.intent = intent;
            record.receivers = receivers;
            mPendingBroadcasts.add(record);
            // One queued message drains every record added before it runs, so further messages are
            // not stacked.
            if (!mHandler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
                mHandler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
            }
            return true;
        }
    }

    // Delivers queued broadcasts on the main thread until the queue is empty
    private void executePendingBroadcasts() {
        // Loops because receivers may send new broadcasts during delivery; those are picked up by
        // the next pass of this same call.
        while (true) {
            BroadcastRecord[] records;
            synchronized (mReceivers) {
                int count = mPendingBroadcasts.size();
                if (count <= 0) {
                    return;
                }
                // The queue is snapshotted and cleared under the lock, so receivers run without
                // holding it and other threads' sendBroadcast calls are not blocked.
                records = new BroadcastRecord[count];
                mPendingBroadcasts.toArray(records);
                mPendingBroadcasts.clear();
            }
            for (int i = 0; i < records.length; i++) {
                BroadcastRecord record = records[i];
                for (int j = 0; j < record.receivers.size(); j++) {
                    record.receivers.get(j).receiver.onReceive(mAppContext, record.intent);
                }
            }
        }
    }

    /**
     * Pairs one filter with the receiver that registered it; toString is only for debugging
     * output.
     */
    private static final class ReceiverRecord {

        final IntentFilter filter;
        final BroadcastReceiver receiver;

        ReceiverRecord(IntentFilter _filter, BroadcastReceiver _receiver) {
            filter = _filter;
            receiver = _receiver;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Holds one intent with the receivers chosen at send time, so later registrations do not
     * change who receives it.
     */
    private static final class BroadcastRecord {

        Intent intent;
        ArrayList<ReceiverRecord> receivers;
    }
}
