/*
 * Records call history in Realm from SDK call events. The singleton registers an SDK listener, and
 * each callback turns its session into a message for a single background HandlerThread, which
 * applies every change in a Realm transaction and notifies CallLogListeners. Because messages run
 * in order on that one looper, the Realm instance and the session-to-log-id map are touched only
 * there, and an ADD for a session is handled before START or STOP messages sent for it later.
 * registerListener must be called for events to arrive; unregisterListener stops them and closes
 * the Realm, which reopens lazily on the next message.
 */
package com.cyvabex.calllog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcCallExt;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.DebugLog;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CallLogManager {
	
	/**
	 * Callbacks run on the handler thread, not on the thread that raised the SDK event.
	 */
	public interface CallLogListener {

		void onCallLogAdded(CallLog callLog);

		void onCallLogChanged(CallLog callLog);

	}
	
	/**
	 * Iterated by the handler thread on every notification; callers add listeners through
	 * getListeners.
	 */
	protected List<CallLogListener> listeners = new ArrayList<CallLogListener>();
	/**
	 * When false, SDK codes 1203 and 1406 map to reason 6.
	 */
	private boolean callLogEnabled = false;

	private final CallLogHandler handler;
	
	private static volatile CallLogManager instance;
	
	/**
	 * Starts the worker thread that owns all Realm access for this instance.
	 */
	private CallLogManager() {
        HandlerThread thread = new HandlerThread("CallLogManager");
        thread.start();
        handler = new CallLogHandler(thread.getLooper());
	}
	
	public List<CallLogListener> getListeners() {
		return listeners;
	}
	
    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * other threads.
     */
    public static CallLogManager getInstance() {
        if(instance == null){
            synchronized (CallLogManager.class) {
                if(instance == null){
                    instance = new CallLogManager();
                }
            }
        }
        return instance;
    }

	public void setCallLogEnabled(boolean callLogEnabled) {
		this.callLogEnabled = callLogEnabled;
	}
	
	public void registerListener() {
		AccountHelper.addListener(sdkListener);
	}
	
	public void unregisterListener() {
		AccountHelper.removeListener(sdkListener);
		// Queued behind earlier messages, so pending writes finish before the Realm is closed.
		handler.sendEmptyMessage(MsgType.CLOSE_REALM);
	}
	
	public void onNewCall(int sessionId) {
		createCallLog(sessionId, true, 0);
	}
	
	/**
	 * Adds a log with incoming false and no server call id, then queues marking that peer's logs
	 * read.
	 */
	public void onCallEnded(int sessionId) {
		createCallLog(sessionId, false, 0);
		markCallPeerRead(sessionId);
	}

	/**
	 * Builds an unmanaged CallLog on the calling thread from the SDK's view of the session and
	 * hands it to the handler together with the session id. Both callers pass state 0, and the log
	 * is created already read. Account type and id come from the peer URI in the same way
	 * markAccountRead later matches them. Type is 1 for a video call and 0 otherwise.
	 */
	private void createCallLog(final int sessionId, final boolean incoming, final int state) {
		CallLog callLog = new CallLog();
		if (incoming)
			callLog.setCallId(MtcCallExt.Mtc_CallGetServerCallId(sessionId));
		callLog.setTimestamp(System.currentTimeMillis());

		String peerUri = MtcCall.Mtc_CallGetPeerUri(sessionId);
		callLog.setAccountType(MtcUser.Mtc_UserGetIdTypeX(peerUri));
		callLog.setAccountId(MtcUser.Mtc_UserGetId(peerUri));
		callLog.setIncoming(incoming);
		callLog.setState(state);
		callLog.setType(MtcCall.Mtc_CallHasVideo(sessionId) ? 1 : 0);
		callLog.setName(MtcCall.Mtc_CallGetPeerDisplayName(sessionId));
		callLog.setRead(true);

		log("newCall: " + callLog);
		Message msg = Message.obtain(handler);
		msg.what = MsgType.ADD_CALL_LOG;
		msg.arg1 = sessionId;
		msg.obj = callLog;
		handler.sendMessage(msg);
	}
	
	/**
	 * The server call id is read now, on the calling thread, and stored on the session's log when
	 * the handler runs startTalking.
	 */
	public void onCallIdAssigned(int sessionId) {
		String callId = MtcCallExt.Mtc_CallGetServerCallId(sessionId);
		Message msg = Message.obtain(handler);
		msg.what = MsgType.START_TALKING;
		msg.arg1 = sessionId;
		msg.obj = callId;
		handler.sendMessage(msg);
		markCallPeerRead(sessionId);
	}
	
	/**
	 * Example: code 1100 is stored as reason 3, which CallLogFormatter shows as no answer, and an
	 * unlisted code becomes 0, shown as canceled. Only stopTalking uses the mapped reason, keeping
	 * it on outgoing calls that never reached talking.
	 */
	public void onCallStateChanged(int sessionId, int reason) {
		String callId = MtcCallExt.Mtc_CallGetServerCallId(sessionId);

		// Map the SDK's termination code to the failure reason kept in the call log
		switch (reason) {
		case 1001:
			reason = 1;
			break;

		case 1002:
			reason = 2;
			break;

		case 1100:
			reason = 3;
			break;

		case 1101:
			reason = 5;
			break;

		case 1102:
			reason = 4;
			break;

		// With call logging disabled these codes give 6, which makes stopTalking delete a log that
		// never reached talking; with it enabled they give 0.
		case 1203:
		case 1406:
			if (!callLogEnabled)
				reason = 6;
			else
				reason = 0;
			break;

		default:
			reason = 0;
		}

		Message msg = Message.obtain(handler);
		msg.what = MsgType.STOP_TALKING;
		msg.arg1 = sessionId;
		msg.arg2 = reason;
		msg.obj = callId;
		handler.sendMessage(msg);
	}
	
	public void markPeerRead(String peerUri) {
		handler.sendMessage(Message.obtain(handler, MsgType.MARK_ACCOUNT_READ, peerUri));
	}

	void markCallPeerRead(int sessionId) {
		markPeerRead(MtcCall.Mtc_CallGetPeerUri(sessionId));
	}

	private static void log(String msg) {
		DebugLog.logInfo("CallLogManager", msg);
	}

	/**
	 * Forwards each SDK call event to the matching public method of the manager.
	 */
	private final AccountHelper.SDKListener sdkListener = new AccountHelper.SDKListener() {

		@Override
		public void onCallStarted(int sessionId, String peerUri) {
			getInstance().onNewCall(sessionId);
		}

		@Override
		public void onCallEnded(int sessionId) {
			getInstance().onCallEnded(sessionId);
		}

		@Override
		public void onCallIdAssigned(int sessionId) {
			getInstance().onCallIdAssigned(sessionId);
		}

		@Override
		public void onCallStateChanged(int sessionId, int reason) {
			getInstance().onCallStateChanged(sessionId, reason);
		}
	};

	/**
	 * Message codes for CallLogHandler; each one is dispatched to a single handler method.
	 */
	private static final class MsgType {

		static final int ADD_CALL_LOG	   		= 1000;
		static final int START_TALKING			= 1001;
		static final int STOP_TALKING	   		= 1002;
		static final int MARK_ALL_READ	   		= 1004;
		static final int DELETE_UNGROUPED_LOGS	= 1005;
		static final int DELETE_GROUPED_LOGS	= 1006;
        static final int SET_LOG_CODE	   		= 1007;
        static final int MARK_ACCOUNT_READ   	= 1008;
        static final int DECLINE_OR_DISMISS_SECOND_CALL = 1009;


		static final int IMPORT_CALL_LOGS 		= 2000;


		static final int CLOSE_REALM	   		= 9999;

	}

	/**
	 * Runs on the CallLogManager thread, and its Realm and session map are confined to that
	 * thread.
	 */
	private static final class CallLogHandler extends Handler {

        /**
         * Maps live SDK session ids to the record id of the log created for them; stopTalking
         * removes the entry.
         */
        private final SparseIntArray sessionToLogId = new SparseIntArray();
        private Realm realm;

        CallLogHandler(Looper looper) {
            super(looper);
        }

        /**
         * Type checks on obj silently drop malformed add, start, stop, decline and import
         * messages.
         */
        @Override
        public void handleMessage(Message msg) {
        	log("handleMessage: what=" + msg.what);
            switch (msg.what) {
            case MsgType.ADD_CALL_LOG:
            	if (msg.obj instanceof CallLog)
            		addCallLog(msg.arg1, (CallLog) msg.obj);
            	break;

            case MsgType.START_TALKING:
            	if (msg.obj instanceof String) {
            		int sessionId = msg.arg1;
            		String callId = (String) msg.obj;
            		startTalking(sessionId, callId);
            	}
            	break;

            case MsgType.STOP_TALKING:
            	if (msg.obj instanceof String) {
            		int sessionId = msg.arg1;
            		int reason = msg.arg2;
            		String callId = (String) msg.obj;
            		stopTalking(sessionId, callId, reason);
            	}
            	break;

            case MsgType.DECLINE_OR_DISMISS_SECOND_CALL:
                if (msg.obj instanceof String) {
                    int sessionId = msg.arg1;
                    String callId = (String) msg.obj;
                    declineOrDismissSecondCall(sessionId, callId);
                }
				break;

	        case MsgType.MARK_ALL_READ:
		        markAllRead();
		        break;

            case MsgType.MARK_ACCOUNT_READ:
                markAccountRead((String) msg.obj);
                break;

	        case MsgType.DELETE_UNGROUPED_LOGS:
		        deleteUngroupedLogs();
		        break;

	        case MsgType.DELETE_GROUPED_LOGS:
		        deleteGroupedLogs();
		        break;

            case MsgType.SET_LOG_CODE:
                setLogCode(msg.arg1, msg.arg2);
                break;
            case MsgType.IMPORT_CALL_LOGS:
            	if (msg.obj instanceof ArrayList)
            		importCallLogs((ArrayList<CallLog>) msg.obj);
            	break;

	        case MsgType.CLOSE_REALM:
		        closeRealm();
		        break;
            }
        }

        private void closeRealm() {
	        if (null != realm) {
		        realm.close();
		        realm = null;
	        }
        }

        /**
         * Opens lazily, so the first message after closeRealm gets a fresh instance.
         */
        private Realm getRealm() {
            if (realm == null) {
                realm = RealmProvider.getRealm();
            }
            return realm;
        }

        private void markLogRead(CallLog callLog) {
			callLog.setRead(true);
        }

        /**
         * A log with a non-empty call id that already exists in the database is skipped, and
         * listeners are not told. Otherwise the transaction assigns the next record id and, unless
         * the session id is MtcConstants.INVALIDID, maps the session to it so later START and STOP
         * messages can find the log. A second log for the same session replaces that mapping.
         * Listeners get the unmanaged object passed in, not copyToRealm's managed copy, after the
         * commit.
         */
        private void addCallLog(final int sessionId, final CallLog callLog) {
        	log("addCallLog: sessionId=" + sessionId + ", " + callLog);
        	if (!TextUtils.isEmpty(callLog.getCallId())) {
	            CallLog logInDb = getRealm()
			            .where(CallLog.class)
			            .equalTo("callId", callLog.getCallId())
					.findFirst();
	            if (null != logInDb) {
		            log("addCallLog: skipped");
		            return;
	            }
            }
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    int logId = nextLogId(realm);
                    callLog.setRecordId(logId);
                    log("addCallLog: get new id: " + logId);
                    if (sessionId != (int) MtcConstants.INVALIDID) {
	                    log("addCallLog: put session-id in map: [" + sessionId + "] => " + logId);
	                    sessionToLogId.append(sessionId, logId);
                    }
					if (!callLog.isRead())
						markLogRead(callLog);
                    realm.copyToRealm(callLog);
                }
            });
	        log("addCallLog: DONE sessionId=" + sessionId + ", " + callLog);
    		for (CallLogListener l : CallLogManager.getInstance().getListeners()) {
    			if (l != null)
    				l.onCallLogAdded(callLog);
    		}
        }

		/**
		 * Called from inside open transactions in this class, so listeners run before the change
		 * commits.
		 */
		private void notifyCallLogChanged(final CallLog callLog) {
			for (CallLogListener l : CallLogManager.getInstance().getListeners()) {
				if (l != null)
					l.onCallLogChanged(callLog);
			}
		}

        /**
         * Marks the session's log as talking (state 4) with the server call id and a start time.
         * The mapping stays in place so stopTalking can still find the log, and a missing mapping
         * or log only writes a log line.
         */
        private void startTalking(final int sessionId, final String callId) {
        	log("startTalking: sessionId=" + sessionId + ", callId=" + callId);
            getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					int logId = sessionToLogId.get(sessionId, 0);

		            if (logId > 0) {
			            CallLog log = realm.where(CallLog.class)
					            .equalTo("id", logId)
					            .findFirst();
						if (null != log) {
							log.setCallId(callId);
				            log.setStartTime(System.currentTimeMillis());
				            // 4: talking
				            log.setState(4);
						} else
			            	CallLogManager.log("startTalking: start talking but not found call log");
		            }
		            else
		            	CallLogManager.log("startTalking: start talking but not found id by session");
				}
			});
        }

        /**
         * Removes the session mapping first. A log that was talking then gets an end time and
         * state 1, which the formatter shows as a duration. Otherwise reason 6 deletes it, an
         * incoming log becomes state 3 and notifies listeners, and an outgoing log becomes state 2
         * and keeps the reason. Example: an outgoing call that ends with SDK code 1002 before
         * talking is stored as state 2, reason 2, and shown as busy.
         */
        private void stopTalking(final int sessionId, final String callId, final int reason) {
        	log("stopTalking: sessionId=" + sessionId + ", callId=" + callId + ", reason=" + reason);
            getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					int logId = sessionToLogId.get(sessionId, 0);
					if (logId > 0) {
						sessionToLogId.delete(sessionId);
						CallLog log = realm.where(CallLog.class)
								.equalTo("id", logId)
								.findFirst();
						if (null != log) {
							int oldState = log.getState();

							log.setCallId(callId);
				            if (oldState == 4) {
				                log.setEndTime(System.currentTimeMillis());
				                log.setState(1);
				            } else if (reason == 6) {
								log.deleteFromRealm();
				            } else if (log.isIncoming()) {
								log.setState(3);
								notifyCallLogChanged(log);
								markLogRead(log);
							} else {
				                log.setState(2);
					            log.setReason(reason);
							}
						}
						else
							CallLogManager.log("stopTalking: stop talking but not found call log");
					}
					else
						CallLogManager.log("stopTalking: stop talking but not found id by session");
				}
			});
        }

        /**
         * Marks the session's log state 3 and read and notifies listeners, but leaves the session
         * mapping in place.
         */
        private void declineOrDismissSecondCall(final int sessionId, final String callId) {
            CallLogManager.log("startTalking: sessionId=" + sessionId + ", callId=" + callId);
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    int logId = sessionToLogId.get(sessionId, 0);
                    if (logId > 0) {
                        CallLog log = realm.where(CallLog.class)
                                .equalTo("id", logId)
                                .findFirst();
                        if (null != log) {
                            log.setState(3);
                            notifyCallLogChanged(log);
							markLogRead(log);
                        }
                        else
                            CallLogManager.log("declineOrDismissSecondCall: decline or dismiss call but not found call log");
                    }
                    else
                        CallLogManager.log("declineOrDismissSecondCall: decline or dismiss call but not found id by session");
                }
            });
        }

	    private void markAllRead() {
		    getRealm().executeTransaction(new Realm.Transaction() {
			    @Override
			    public void execute(Realm realm) {
					Iterator<CallLog> iterCallLog = realm.where(CallLog.class)
							.equalTo("read", false)
							.findAll()
							.iterator();
					while (iterCallLog.hasNext()) {
						CallLog callLog = iterCallLog.next();
						callLog.setRead(true);
					}
			    }
		    });
	    }

        /**
         * Matches on the account type and id derived from the peer URI, the same derivation
         * createCallLog uses, so only that peer's unread logs change.
         */
        private void markAccountRead(final String peerUri) {
            getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					Iterator<CallLog> iterCallLog = realm.where(CallLog.class)
							.equalTo("read", false)
							.equalTo("accountType", MtcUser.Mtc_UserGetIdTypeX(peerUri))
							.equalTo("accountId", MtcUser.Mtc_UserGetId(peerUri))
							.findAll()
							.iterator();
					while (iterCallLog.hasNext()) {
						CallLog callLog = iterCallLog.next();
						callLog.setRead(true);
					}
				}
			});
        }

	    /**
	     * Deletes every log whose groupId is 0; deleteGroupedLogs removes all the others.
	     */
	    private void deleteUngroupedLogs() {
		    getRealm().executeTransaction(new Realm.Transaction() {
			    @Override
			    public void execute(Realm realm) {
				    realm.where(CallLog.class)
		                    .equalTo("groupId", 0)
				            .findAll()
				            .deleteAllFromRealm();
			    }
		    });
	    }

	    private void deleteGroupedLogs() {
		    getRealm().executeTransaction(new Realm.Transaction() {
			    @Override
			    public void execute(Realm realm) {
				    realm.where(CallLog.class)
						    .notEqualTo("groupId", 0)
						    .findAll()
						    .deleteAllFromRealm();
			    }
		    });
	    }
        /**
         * The id arrives in arg1 and the priority in arg2.
         */
        private void setLogCode(final int id, final int priority) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    CallLog callLog = realm.where(CallLog.class)
                            .equalTo("id", id)
                            .findFirst();
                    callLog.setPriority(priority);
                }
            });
        }

		/**
		 * Sorts the caller's list in place by ascending timestamp, so the ids assigned in one
		 * transaction increase with time. Example: with a highest stored id of 7, three logs get
		 * 8, 9 and 10. No session mapping is made and listeners are not notified.
		 */
		private void importCallLogs(final ArrayList<CallLog> logs) {
			Collections.sort(logs, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByTimestamp((CallLog) o1, (CallLog) o2);
				}

				public int compareByTimestamp(CallLog left, CallLog right) {
					return Long.signum(left.getTimestamp() - right.getTimestamp());
				}
			});

			getRealm().executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					int id = nextLogId(realm);
					for (CallLog item : logs) {
						item.setRecordId(id);
						log("doImport: " + item);
						++id;
					}
					realm.copyToRealm(logs);
				}
			});
		}

        // Highest stored id plus one
        private int nextLogId(Realm realm) {
            Number n = realm.where(CallLog.class).max("id");
            // max returns null on an empty table, which gives a first id of 1.
            int id = (null == n) ? 0 : n.intValue();
            return id + 1;
        }


    }

}
