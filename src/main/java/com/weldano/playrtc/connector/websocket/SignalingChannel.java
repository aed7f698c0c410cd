/*
 * Runs the client side of a WebSocket signaling protocol. It opens a SecureWebSocket, sends JSON
 * requests built by MessageBuilder (connect, reconnect, ready, accept, reject, sdp, candidate,
 * user data, health check, delete and disconnect), and turns server messages back into
 * ChannelListener callbacks. Incoming text arrives in socketListener.onMessage, where it is parsed
 * and dispatched on its command and commandType fields. Results go to the listener through
 * ThreadUtils posts rather than direct calls. These paths share mutable state: the socket, the
 * listener, the assigned userId, the pending reconnect message and the current ChannelEvent stage
 * that error callbacks report. Callers must call open before connect or any send method, because
 * those use the socket without checking it.
 */
package com.weldano.playrtc.connector.websocket;

import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.connector.channel.ChannelAdapter;
import com.weldano.playrtc.connector.channel.ChannelListener;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.PlayRTCLogger;
import com.weldano.playrtc.util.net.websocket.SecureWebSocket;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 을 이용해서 신호를 주고받는 클래스
 */


public class SignalingChannel implements ChannelAdapter {
    private static final String TAG = SignalingChannel.class.getSimpleName();

    /**
     * Current connection. open creates it, reconnect replaces it, and only disposeChannel sets it
     * back to null. Methods that send through it without a null check rely on open having run and
     * disposeChannel not having run since.
     */
    private SecureWebSocket socket = null;
    /**
     * Builds every outgoing request and parses every incoming message. connect and the connect and
     * reconnect replies push the channel id, token, project id and user id into it, so requests
     * built later carry them.
     */
    private MessageBuilder messageBuilder = null;

    /**
     * Serialized reconnect request waiting for the new socket to open. A non-null value tells the
     * next onOpen that this is a reconnect: it sends this text and clears the field instead of
     * reporting onChannelOpen.
     */
    private String pendingReconnectMessage = null;
    /**
     * Receiver of all channel callbacks. close sets it to null, so every posted Runnable checks it
     * again when it runs instead of trusting the check made at posting time.
     */
    private ChannelListener listener = null;

    /**
     * Peer id the server assigns in a connect or reconnect reply. A close request naming any other
     * id is ignored. sendSdp and sendCandidate pass this value as the sender, and it stays null
     * until such a reply has been handled.
     */
    private String userId = null;
    /**
     * Kept from connect together with channelId and token; the same values are also set on
     * messageBuilder, which is where outgoing requests pick them up.
     */
    private String projectId = null;
    private String channelId = null;
    /**
     * Token from connect. It is passed explicitly to the static MessageBuilder.buildSdp and
     * buildCandidate, which cannot read the builder instance's copy.
     */
    private String token = null;
    private boolean connecting = false;
    private boolean closing = false;
    /**
     * Signaling server address stored by open; reconnect reuses it to build a replacement socket.
     */
    private String url = null;

    /**
     * Stage the channel was last in, updated by each request method and each handled message.
     * notifyError hands it to the listener, so an error is reported together with the step that
     * produced it.
     */
    private ChannelEvent state = ChannelEvent.NONE;

    /**
     * Only the builder is created here; no socket exists until open is called.
     */
    public SignalingChannel() {
        messageBuilder = new MessageBuilder();
    }

    /**
     * Replaces the receiver. Passing null silences later callbacks the same way close does,
     * because every posted Runnable checks the field when it runs.
     */
    @Override
    public final void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * Reports an error synchronously on the calling thread, unlike the success callbacks, which
     * are posted. It does nothing when no listener is set. Most channel-level errors pass an empty
     * peer id.
     */
    private void notifyError(ChannelError error, String peerId) {
        if (this.listener != null) {
            this.listener.onChannelError(peerId, this.state, error);
        }
    }

    /**
     * A single listener shared by the socket from open and every socket made by reconnect. All of
     * them therefore report through the same handlers and update the same fields.
     */
    private SecureWebSocket.Listener socketListener = new SecureWebSocket.Listener() {
        // Called when a socket finishes opening. Whether pendingReconnectMessage is set decides if
        // this counts as the first connection or as a reconnection.
        @Override
        public final void onOpen() {
            PlayRTCLogger.debug(TAG, "WebSocketListener onConnect");

            // 최초연결
            if (pendingReconnectMessage == null) {
                // On a first open, the listener is told through the UI-thread helper with a delay
                // argument of 10. No connect request is sent here, so the listener side has to
                // call connect itself.
                if (listener != null) {
                    ThreadUtils.runOnUiThreadDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onChannelOpen();
                                    }
                                }
                            }, 10
                    );
                }
            }
            // 재접속
            else {
                PlayRTCLogger.debug(TAG, "WebsocketClient.Listener onReConnect");
                // On a reconnect, the saved request goes out with delay 100 and onChannelOpen is
                // not raised. The Runnable reads pendingReconnectMessage when it runs and clears
                // it only after sending. A later onOpen with no new reconnect call therefore takes
                // the first-open path.
                ThreadUtils.runOnUiThreadDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                // socket is read when the Runnable runs, so the request goes out
                                // on whichever socket is current at that moment.
                                socket.send(pendingReconnectMessage);
                                pendingReconnectMessage = null;
                            }
                        }, 100
                );
            }
        }

        // Every branch, including the fallback, reports SOCKET_ERROR with an empty peer id and the
        // current stage; the numeric code is not passed on. Example: code 40003 and code 7 both
        // produce onChannelError("", state, SOCKET_ERROR).
        @Override
        public final void onError(int code) {

            if (code == 40001) {
                notifyError(ChannelError.SOCKET_ERROR, "");
            } else if (code == 40002) {
                notifyError(ChannelError.SOCKET_ERROR, "");
            } else if (code == 40003) {
                notifyError(ChannelError.SOCKET_ERROR, "");
            } else if (code == 40004) {
                notifyError(ChannelError.SOCKET_ERROR, "");
            } else {
                notifyError(ChannelError.SOCKET_ERROR, "");
            }
        }

        // Logs the close code and reason, then posts onNetworkDisconnect with delay 0. state and
        // the socket field are left as they are, so reconnect still finds a non-null socket to
        // test.
        @Override
        public final void onClose(int code, String reason) {
            PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener onDisconnect code[%d] reason[%s]",
                    new Object[]{code, reason});

            ThreadUtils.runOnUiThreadDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (listener != null) {
                                if (listener != null) {
                                    listener.onNetworkDisconnect();
                                }
                            }
                        }
                    }, 0
            );

        }

        // Entry point for every server message. It parses the text, reads the command and
        // commandType fields, and dispatches on the command. Each branch handles only one
        // commandType: res for the connect, reconnect, ready and others replies, and req for the
        // rest. A message with the other type, or an unknown command, is dropped without any
        // callback.
        @Override
        public final void onMessage(String message) {
            JSONObject json = null;
            String event = null;
            String commandType = null;

            try {

                json = messageBuilder.parse(message);
                event = messageBuilder.getString(json, "command");
                commandType = messageBuilder.getString(json, "commandType");

            } catch (JSONException e) {
                // If parsing or reading either field throws JSONException, the raw text is logged,
                // MESSAGE_SYNTAX is reported and handling stops before any state change.
                PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener onMessage[%s]", new Object[]{message});
                PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                notifyError(ChannelError.MESSAGE_SYNTAX, "");
                return;
            }
            // ****************************************************************
            // connect res - 접속
            // ****************************************************************
            if (event.equals("connect")) {
                // Reply to this client's connect request.
                if (commandType.equals("res")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_CONNECT[%s]", new Object[]{message});
                    // state is set before any field is read, so a failure below is reported with
                    // ON_CONNECT.
                    state = ChannelEvent.ON_CONNECT;

                    String id = null;
                    String desc = null;
                    JSONObject selfData = null;
                    JSONObject[] others = null;

                    try {
                        // The code field selects the path. Only "20001" reads the assigned id and
                        // the peer list; any other value is looked up in the error table below.
                        String code = messageBuilder.getText(json, "code");

                        if (code.equals("20001")) {
                            // The assigned id is stored in both userId and the builder before
                            // onChannelConnect is posted, so requests the listener makes from that
                            // callback already carry it.
                            id = messageBuilder.getId(json, "id");
                            userId = id;
                            messageBuilder.setUserId(userId);

                            // 기존 peers 가져오기
                            others = messageBuilder.getOthers(json);

                            // data 처리
                            selfData = messageBuilder.getSelf(json);

                            if (null != listener) {
                                final JSONObject[] o = others;
                                // Posted with runOnUiThread, which takes no delay argument. The
                                // Runnable reads the userId field at run time, while the peer
                                // array is captured in the final local o.
                                ThreadUtils.runOnUiThread
                                        (
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        if (null != listener) {
                                                            listener.onChannelConnect(userId, o);
                                                        }
                                                    }
                                                }
                                        );
                            }

                        } else {
                            // desc is read only on this path and feeds only the log line; the
                            // listener receives the mapped enum and no description.
                            desc = messageBuilder.getText(json, "desc");
                            // error starts as NONE, so a code missing from the table still reaches
                            // notifyError, carrying NONE. Example: code "50300" leaves error NONE
                            // and errorString empty, and the listener receives onChannelError("",
                            // ON_CONNECT, NONE).
                            ChannelError error = ChannelError.NONE;
                            String errorString = "";

                            // Both 40001 and 40401 become MESSAGE_SYNTAX; only the logged
                            // errorString tells them apart. The same table is repeated in the
                            // reconnect, ready and others handlers.
                            if (code.equals("40001")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "MESSAGE_SYNTAX_ERROR";
                            } else if (code.equals("40101")) {
                                error = ChannelError.PROJECTID_INVALID;
                                errorString = "PROJECTID_INVALID";
                            } else if (code.equals("40102")) {
                                error = ChannelError.TOKEN_INVALID;
                                errorString = "TOKEN_INVALID";
                            } else if (code.equals("40103")) {
                                error = ChannelError.TOKEN_EXPIRED;
                                errorString = "TOKEN_EXPIRED";
                            } else if (code.equals("40104")) {
                                error = ChannelError.CHANNELID_INVALID;
                                errorString = "CHANNELID_INVALID";
                            } else if (code.equals("40105")) {
                                error = ChannelError.PEERID_INVALID;
                                errorString = "PEERID_INVALID";
                            } else if (code.equals("40106")) {
                                error = ChannelError.STATUS_INVALID;
                                errorString = "STATUS_INVALID";
                            } else if (code.equals("40401")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "UNKNOWN_URI";
                            } else if (code.equals("90012")) {
                                error = ChannelError.REGISTRATION_PEER_ALREADY;
                                errorString = "REGISTRATION_PEER_ALREADY";
                            }
                            PlayRTCLogger.debugTo((byte) 3, TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", new Object[]{"", code, desc});
                            PlayRTCLogger.debugTo((byte) 3, TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", new Object[]{"", error, errorString});

                            // The error is delivered synchronously with an empty peer id, unlike
                            // the posted success callback above.
                            notifyError(error, "");
                        }

                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
        // ****************************************************************
        // on_connect req - 다른 피어가 입장함
        // ****************************************************************
        else if (event.equals("on_connect")) {
            if (commandType.equals("req")) {
                PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONCONNECT[%s]", new Object[]{message});
                // Another peer joined: state becomes ON_PEER_CONNECT and the peer list goes to
                // onConnectPeer.
                state = ChannelEvent.ON_PEER_CONNECT;

                JSONObject[] others = null;
                try {
                    others = messageBuilder.getOthers(json);
                    // A null peer array is treated as malformed input. MESSAGE_SYNTAX is reported,
                    // and the return also skips the acknowledgement below.
                    if (others == null) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", "others");
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                        return;
                    }

                    if (null != listener) {
                        // Copied into a final local because an anonymous Runnable can only capture
                        // final or effectively final locals. The same pattern is used for every
                        // value posted below.
                        final JSONObject[] o = others;
                        ThreadUtils.runOnUiThread
                                (
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (null != listener) {
                                                    listener.onConnectPeer(o);
                                                }
                                            }
                                        }
                                );
                    }
                } catch (JSONException e) {
                    PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                    notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    return;
                }

                // Acknowledgement sent back for the notice, reached only after the peer list was
                // read and was not null. It is sent even when no listener is set, since only the
                // listener call is conditional. A JSONException while building it produces no log
                // and no callback.
                JSONObject resMessage = null;
                try {
                    resMessage = messageBuilder.buildEvent("on_connect");
                    socket.send(resMessage.toString());
                } catch (JSONException e) {
                }
            }
        }

            // ****************************************************************
            // reconnect res - 채널에 재접속
            // ****************************************************************
            else if (event.equals("reconnect")) {
                if (commandType.equals("res")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_RECONNECT[%s]", new Object[]{message});

                    String code = null;
                    String desc = null;

                    // Reply to the reconnect request sent from onOpen. When the code is "20001",
                    // userId is replaced with the id in the reply and the current peers go to
                    // onReconnect.
                    state = ChannelEvent.ON_RECONNECT;
                    try {
                        code = messageBuilder.getText(json, "code");
                        desc = messageBuilder.getText(json, "desc");
                        if (code.equals("20001")) {
                            String id = null;
                            JSONObject[] others = null;

                            // As on connect, the id is stored in userId and in the builder, so any
                            // later close request is matched against this new value.
                            id = messageBuilder.getId(json, "id");
                            userId = id;
                            messageBuilder.setUserId(userId);

                            others = messageBuilder.getOthers(json);

                            PlayRTCLogger.debugTo((byte) 3, TAG, "userId[%s] others[%s]", new Object[]{userId, others});
                            if (listener != null) {
                                final JSONObject[] o = others;
                                ThreadUtils.runOnUiThreadDelayed
                                        (
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        if (listener != null) {
                                                            listener.onReconnect(o);
                                                        }
                                                    }
                                                }, 0
                                        );
                            }

                        } else {
                            // Same code-to-error table as the connect reply; an unlisted code is
                            // reported as NONE with stage ON_RECONNECT.
                            ChannelError error = ChannelError.NONE;
                            String errorString = "";

                            if (code.equals("40001")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "MESSAGE_SYNTAX_ERROR";
                            } else if (code.equals("40101")) {
                                error = ChannelError.PROJECTID_INVALID;
                                errorString = "PROJECTID_INVALID";
                            } else if (code.equals("40102")) {
                                error = ChannelError.TOKEN_INVALID;
                                errorString = "TOKEN_INVALID";
                            } else if (code.equals("40103")) {
                                error = ChannelError.TOKEN_EXPIRED;
                                errorString = "TOKEN_EXPIRED";
                            } else if (code.equals("40104")) {
                                error = ChannelError.CHANNELID_INVALID;
                                errorString = "CHANNELID_INVALID";
                            } else if (code.equals("40105")) {
                                error = ChannelError.PEERID_INVALID;
                                errorString = "PEERID_INVALID";
                            } else if (code.equals("40106")) {
                                error = ChannelError.STATUS_INVALID;
                                errorString = "STATUS_INVALID";
                            } else if (code.equals("40401")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "UNKNOWN_URI";
                            } else if (code.equals("90012")) {
                                error = ChannelError.REGISTRATION_PEER_ALREADY;
                                errorString = "REGISTRATION_PEER_ALREADY";
                            }

                            PlayRTCLogger.debugTo((byte) 3, TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", new Object[]{"", code, desc});
                            PlayRTCLogger.debugTo((byte) 3, TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", new Object[]{"", error, errorString});

                            notifyError(error, "");
                        }

                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
            // ****************************************************************
            // on_reconnect req - 다른 피어가 재접속함
            // ****************************************************************
            else if (event.equals("on_reconnect")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONRECONNECT[%s]", new Object[]{message});
                    // A peer came back. Its single entry, read with getOther rather than
                    // getOthers, goes to onReconnectPeer. An on_reconnect acknowledgement then
                    // follows, unless reading the entry threw.
                    state = ChannelEvent.ON_RECONNECT_PEER;

                    JSONObject other = null;
                    try {
                        other = messageBuilder.getOther(json);
                        PlayRTCLogger.debugTo((byte) 3, TAG, "other[%s]", new Object[]{other});

                        if (listener != null) {
                            final JSONObject o = other;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onReconnectPeer(o);
                                            }
                                        }
                                    }, 0
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_ONRECONNECT MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                        return;
                    }

                    JSONObject resMessage = null;
                    try {
                        resMessage = messageBuilder.buildEvent("on_reconnect");
                        socket.send(resMessage.toString());
                    } catch (JSONException e) {
                    }
                }
            }
            // ****************************************************************
            // ready res - 상대 피어의 수락/거절 응답
            // ****************************************************************
            else if (event.equals("ready")) {
                // Answer to a ready request this client made. Status "yes" counts as accepted; any
                // other status value counts as rejected.
                if (commandType.equals("res")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_RUREADY[%s]", new Object[]{message});
                    // PEER_READY is set first, so an error while reading the reply is reported
                    // with it. A readable "20001" reply then overwrites it with the accepted or
                    // rejected stage.
                    state = ChannelEvent.PEER_READY;

                    String code = null;
                    String desc = null;

                    try {
                        code = messageBuilder.getText(json, "code");
                        desc = messageBuilder.getText(json, "desc");

                        if (code.equals("20001")) {
                            String status = null;
                            String targetId = null;

                            status = messageBuilder.getValue(json, "status");
                            targetId = messageBuilder.getValue(json, "targetId");

                            // Example: status "yes" sets PEER_PARTNER_ACCEPTED and posts
                            // onRingAccepted(targetId). Status "no", or any other text, sets
                            // PEER_PARTNER_REJECTED and posts onRingRejected(targetId). The state
                            // is set even when no listener is present.
                            boolean isAccept = status.equals("yes");
                            PlayRTCLogger.debugTo((byte) 3, TAG, "status[%s] targetId[%s]", new Object[]{status, targetId});

                            if (isAccept) {
                                state = ChannelEvent.PEER_PARTNER_ACCEPTED;
                            } else {
                                state = ChannelEvent.PEER_PARTNER_REJECTED;
                            }

                            if (listener != null) {
                                final String t = targetId;

                                // Tests status a second time; the result always matches isAccept.
                                if (status.equals("yes")) {
                                    ThreadUtils.runOnUiThreadDelayed(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (listener != null) {
                                                        listener.onRingAccepted(t);
                                                    }
                                                }
                                            }, 0
                                    );

                                } else {
                                    ThreadUtils.runOnUiThreadDelayed
                                            (
                                                    new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            if (listener != null) {
                                                                listener.onRingRejected(t);
                                                            }
                                                        }
                                                    }, 0
                                            );
                                }
                            }
                        } else {
                            // Same error table as the connect reply, reported with stage
                            // PEER_READY.
                            ChannelError error = ChannelError.NONE;
                            String errorString = "";

                            if (code.equals("40001")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "MESSAGE_SYNTAX_ERROR";
                            } else if (code.equals("40101")) {
                                error = ChannelError.PROJECTID_INVALID;
                                errorString = "PROJECTID_INVALID";
                            } else if (code.equals("40102")) {
                                error = ChannelError.TOKEN_INVALID;
                                errorString = "TOKEN_INVALID";
                            } else if (code.equals("40103")) {
                                error = ChannelError.TOKEN_EXPIRED;
                                errorString = "TOKEN_EXPIRED";
                            } else if (code.equals("40104")) {
                                error = ChannelError.CHANNELID_INVALID;
                                errorString = "CHANNELID_INVALID";
                            } else if (code.equals("40105")) {
                                error = ChannelError.PEERID_INVALID;
                                errorString = "PEERID_INVALID";
                            } else if (code.equals("40106")) {
                                error = ChannelError.STATUS_INVALID;
                                errorString = "STATUS_INVALID";
                            } else if (code.equals("40401")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "UNKNOWN_URI";
                            } else if (code.equals("90012")) {
                                error = ChannelError.REGISTRATION_PEER_ALREADY;
                                errorString = "REGISTRATION_PEER_ALREADY";
                            }
                            PlayRTCLogger.debugTo((byte) 3, TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", new Object[]{"", code, desc});
                            PlayRTCLogger.debugTo((byte) 3, TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", new Object[]{"", error, errorString});
                            notifyError(error, "");
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_RUREADY MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
            // ****************************************************************
            // on_ready req - 다른 피어가 연결을 요청함
            // ****************************************************************
            else if (event.equals("on_ready")) {
                // Another peer asks this client to connect, and the request's targetId is
                // forwarded unchanged to onChannelReady. No reply is sent from here; accept and
                // reject build the response message.
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONRUREADY[%s]", new Object[]{message});
                    state = ChannelEvent.ON_PEER_READY;

                    try {
                        String targetId = null;
                        targetId = messageBuilder.getValue(json, "targetId");
                        PlayRTCLogger.debugTo((byte) 3, TAG, "targetId[%s]", new Object[]{targetId});

                        if (listener != null) {
                            final String t = targetId;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onChannelReady(t);
                                            }
                                        }
                                    }, 0
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_ONRUREADY MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
            // ****************************************************************
            // others res - 다른 참여자의 peers 받음
            // ****************************************************************
            else if (event.equals("others")) {
                if (commandType.equals("res")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_OTHERS[%s]", new Object[]{message});
                    try {
                        // Reply listing the other participants. Unlike most replies, state is set
                        // inside the try. For "20001" the array is posted to onOtherPeers.
                        state = ChannelEvent.PEER_OTHER;
                        JSONObject[] others = null;
                        final String code = messageBuilder.getText(json, "code");
                        String desc = messageBuilder.getText(json, "desc");

                        if (code.equals("20001")) {
                            others = messageBuilder.getOthers(json);

                            if (listener != null) {
                                final JSONObject[] o = others;
                                ThreadUtils.runOnUiThreadDelayed(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (listener != null) {
                                                    listener.onOtherPeers(o);
                                                }
                                            }
                                        }, 0
                                );
                            }
                        } else {
                            // Same error table, reported with stage PEER_OTHER.
                            ChannelError error = ChannelError.NONE;
                            String errorString = "";

                            if (code.equals("40001")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "MESSAGE_SYNTAX_ERROR";
                            } else if (code.equals("40101")) {
                                error = ChannelError.PROJECTID_INVALID;
                                errorString = "PROJECTID_INVALID";
                            } else if (code.equals("40102")) {
                                error = ChannelError.TOKEN_INVALID;
                                errorString = "TOKEN_INVALID";
                            } else if (code.equals("40103")) {
                                error = ChannelError.TOKEN_EXPIRED;
                                errorString = "TOKEN_EXPIRED";
                            } else if (code.equals("40104")) {
                                error = ChannelError.CHANNELID_INVALID;
                                errorString = "CHANNELID_INVALID";
                            } else if (code.equals("40105")) {
                                error = ChannelError.PEERID_INVALID;
                                errorString = "PEERID_INVALID";
                            } else if (code.equals("40106")) {
                                error = ChannelError.STATUS_INVALID;
                                errorString = "STATUS_INVALID";
                            } else if (code.equals("40401")) {
                                error = ChannelError.MESSAGE_SYNTAX;
                                errorString = "UNKNOWN_URI";
                            } else if (code.equals("90012")) {
                                error = ChannelError.REGISTRATION_PEER_ALREADY;
                                errorString = "REGISTRATION_PEER_ALREADY";
                            }
                            PlayRTCLogger.debugTo((byte) 3, TAG, "resErrorCode peerId[%s] code[%s] desc[%s]", new Object[]{"", code, desc});
                            PlayRTCLogger.debugTo((byte) 3, TAG, "sendMessageDelayed :: EVENT_HANDLER_ERROR peerId[%s] code[%s] desc[%s]", new Object[]{"", error, errorString});
                            notifyError(error, "");
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_OTHERS MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
            // ****************************************************************
            // sdp req - 상대 sdp 수신
            // ****************************************************************
            else if (event.equals("sdp")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_SDP[%s]", new Object[]{message});
                    try {
                        // Remote session description: the sdp object and the sender id are read
                        // and posted to onSdpReceived with delay 0. If any read throws
                        // JSONException, MESSAGE_SYNTAX is reported and no sdp callback is posted.
                        state = ChannelEvent.RECV_SDP;
                        JSONObject sdp = null;
                        String type = null;
                        String peerId = null;

                        sdp = messageBuilder.getSdp(json);
                        type = messageBuilder.getValue(json, "type");
                        // The sender comes from the id field via getPeerId, the same field name
                        // the connect reply reads via getId.
                        peerId = messageBuilder.getPeerId(json, "id");
                        if (listener != null) {
                            final String i = peerId;
                            final JSONObject s = sdp;
                            if (listener != null) {
                                ThreadUtils.runOnUiThreadDelayed(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (listener != null) {
                                                    listener.onSdpReceived(i, s);
                                                }
                                            }
                                        }, 0
                                );
                            }
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_SDP MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }
            // ****************************************************************
            // candidate req - 상대 candidate 수신
            // ****************************************************************
            else if (event.equals("candidate")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debug(TAG, "WebSocketListener COMMAND_CANDIDATE COMMAND_TYPE_REQ");
                    try {
                        // Remote candidate, handled like sdp but forwarded to onCandidateReceived.
                        // The candidate is turned into text for the log before any callback is
                        // posted.
                        state = ChannelEvent.RECV_CANDIDATE;

                        JSONObject candidate = null;
                        String peerId = null;

                        candidate = messageBuilder.getCandidate(json);
                        peerId = messageBuilder.getPeerId(json, "id");
                        PlayRTCLogger.debugTo((byte) 3, TAG, "peerId[%s] candidate[%s]", new Object[]{peerId, candidate.toString()});

                        if (listener != null) {
                            final String p = peerId;
                            final JSONObject c = candidate;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onCandidateReceived(p, c);
                                            }
                                        }
                                    }, 0
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException COMMAND_CANDIDATE MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }

                }
            }

            // ****************************************************************
            // close req - 접속종료 요청
            // ****************************************************************
            else if (event.equals("close")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_CLOSE[%s]", new Object[]{message});
                    // The server asks to close. state becomes ON_CLOSE even when the request names
                    // another id and is then only logged as a warning.
                    state = ChannelEvent.ON_CLOSE;
                    String id = null;

                    try {
                        // Only a request whose id equals this client's userId is acted on.
                        id = messageBuilder.getId(json, "id");
                        // 본인아니면 무시
                        if (!userId.equals(id)) {
                            PlayRTCLogger.warn(TAG, "COMMAND_CLOSE Invalid userId[%s] targetId[%s]", userId, id);
                        } else {
                            JSONObject reqMessage = null;

                            try {
                                reqMessage = messageBuilder.buildEvent("close");
                                final JSONObject m = reqMessage;
                                // For a matching id, a close message is posted to go out after
                                // delay 50, and onChannelClose is posted with the same delay. The
                                // Runnable checks socket because disposeChannel may have set it to
                                // null before the Runnable runs.
                                ThreadUtils.runOnUiThreadDelayed(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (socket != null) {
                                                    socket.send(m.toString());
                                                }
                                            }
                                        }, 50
                                );

                            } catch (JSONException e) {
                                PlayRTCLogger.error(TAG, "websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                            }

                            if (listener != null) {
                                ThreadUtils.runOnUiThreadDelayed(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (listener != null) {
                                                    listener.onChannelClose();
                                                }
                                            }
                                        }, 50
                                );
                            }
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }

            // ****************************************************************
            // on_close req - 다른 피어의 접속 종료됨
            // ****************************************************************
            else if (event.equals("on_close")) {
                if (commandType.equals("req")) {
                    // Another peer left: targetId goes to onChannelDisconnected after delay 10.
                    // Unlike on_connect and on_p2pclose, no acknowledgement is sent back.
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONCLOSE[%s]", new Object[]{message});

                    try {
                        state = ChannelEvent.ON_CLOSE;
                        String targetId = null;
                        targetId = messageBuilder.getValue(json, "targetId");
                        PlayRTCLogger.debugTo((byte) 3, TAG, "targetId[%s]", new Object[]{targetId});

                        if (listener != null) {
                            final String t = targetId;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onChannelDisconnected(t);
                                            }
                                        }
                                    }, 10
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "");
                    }
                }
            }

            // ****************************************************************
            // on_userdefined req - 다른 피어로 부터 사용자정의 데이터 수신
            // ****************************************************************
            else if (event.equals("on_userdefined")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONUSERDEFINED[%s]", new Object[]{message});
                    // User-defined payload from another peer. The sender id and the data string
                    // are read and passed on unchanged, and then an on_userdefined acknowledgement
                    // is sent.
                    state = ChannelEvent.ON_USER_DEFINED;
                    String targetId = null;
                    String userData = null;

                    try {
                        targetId = messageBuilder.getValue(json, "targetId");
                        userData = messageBuilder.getValue(json, "userData");

                        if (listener != null) {
                            final String t = targetId;
                            final String d = userData;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onUserDefined(t, d);
                                            }
                                        }
                                    }, 10
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        // This handler and on_p2pclose report read failures with the peer id
                        // "server" rather than the empty string used elsewhere. Both return before
                        // sending the acknowledgement.
                        notifyError(ChannelError.MESSAGE_SYNTAX, "server");
                        return;
                    }

                    // Sent whether or not a listener exists; a build failure here is dropped
                    // without a log.
                    JSONObject resMessage = null;
                    try {
                        resMessage = messageBuilder.buildEvent("on_userdefined");
                        socket.send(resMessage.toString());
                    } catch (JSONException e) {
                    }
                }
            }

            // ****************************************************************
            // on_p2pclose req - 다른 피어의 peer close
            // ****************************************************************
            else if (event.equals("on_p2pclose")) {
                if (commandType.equals("req")) {
                    PlayRTCLogger.debugTo((byte) 3, TAG, "WebSocketListener COMMAND_ONP2PCLOSE[%s]", new Object[]{message});
                    // Another peer closed its peer connection. The stage becomes PEER_ON_CLOSE,
                    // targetId is passed to onPeerClose after delay 10, and an on_p2pclose
                    // acknowledgement follows.
                    state = ChannelEvent.PEER_ON_CLOSE;
                    String targetId = null;

                    try {
                        targetId = messageBuilder.getValue(json, "targetId");
                        PlayRTCLogger.debugTo((byte) 3, TAG, "targetId[%s]", new Object[]{targetId});

                        if (listener != null) {
                            final String t = targetId;
                            ThreadUtils.runOnUiThreadDelayed(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onPeerClose(t);

                                            }
                                        }
                                    }, 10
                            );
                        }
                    } catch (JSONException e) {
                        PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
                        notifyError(ChannelError.MESSAGE_SYNTAX, "server");
                        return;
                    }

                    JSONObject resMessage = null;
                    try {
                        resMessage = messageBuilder.buildEvent("on_p2pclose");
                        socket.send(resMessage.toString());
                    } catch (JSONException e) {
                    }
                }
            }
            // health check 메시지
            else if (event.equals("health")) {
                // Health messages are only logged: commandType is not checked, state does not
                // change and nothing is sent back.
                PlayRTCLogger.debug(TAG, "WebsocketClient onMessage COMMAND_HEALTHCHECK....");
            }

        }
    };


    // =================================================================================================
    // 시그널링 채널 열기
    // =================================================================================================
    @Override
    public final void open(String url) {
        // Sets stage OPEN, creates a socket bound to socketListener, starts connecting, and keeps
        // url so reconnect can rebuild the socket. Success shows up later as onOpen, not as a
        // return value.
        state = ChannelEvent.OPEN;
        PlayRTCLogger.debugTo((byte) 3, TAG, "open[%s]...", new Object[]{url});

        // URI.create throws IllegalArgumentException on a malformed url; the exception reaches the
        // caller before this.url is updated.
        socket = new SecureWebSocket(URI.create(url), socketListener);

        // 시그널 서버에 연결 시도
        socket.connect();
        // Stored after the connect call returns; reconnect reads it to build a replacement socket.
        this.url = url;
    }

    /**
     * Rebuilds the connection using the url from open. It returns true only when a socket exists,
     * that socket reports not connected, and the reconnect request could be built. Otherwise it
     * returns false, and MESSAGE_SYNTAX is reported only when building failed. Example: with a
     * connected socket it returns false and changes nothing.
     */
    @Override
    public final boolean reconnect(SDKEnvInfo data) {
        boolean r = false;
        // A reconnect with no prior open does nothing and returns false, because there is no
        // socket yet.
        if (null != socket) {
            if (!socket.isConnected()) {
                state = ChannelEvent.RECONNECT;
                try {
                    // re connect message
                    JSONObject reconnectMessage = messageBuilder.buildReconnect(data);
                    // The request is built and stored before the new socket exists, because the
                    // new socket's onOpen reads pendingReconnectMessage to choose the reconnect
                    // path and send the request.
                    pendingReconnectMessage = reconnectMessage.toString();

                    // The new socket shares socketListener, and the field now points to it instead
                    // of the previous socket.
                    socket = new SecureWebSocket(URI.create(url), socketListener);
                    socket.connect();

                    // true means the new socket was asked to connect, not that it succeeded; the
                    // reconnect reply arrives later in onMessage.
                    r = true;
                } catch (JSONException e) {
                    notifyError(ChannelError.MESSAGE_SYNTAX, "");
                }
            }
            // 접속중이면 무시
        }

        return r;
    }

    /**
     * Sends the connect request over the already opened socket. The channel id, token and project
     * id are kept in fields and set on the builder before buildConnect runs. It returns false only
     * if building the message throws JSONException. true means the text was handed to socket.send;
     * the outcome arrives later as a connect reply in onMessage.
     */
    @Override
    public final boolean connect(String c, String t, String p, SDKEnvInfo data) {

        PlayRTCLogger.debugTo((byte) 3, TAG, "connect channelId[%s]...", new Object[]{c});

        boolean r = true;
        connecting = true;
        state = ChannelEvent.CONNECT;
        channelId = c;
        token = t;
        projectId = p;
        messageBuilder.setChannelId(channelId);
        messageBuilder.setToken(token);
        messageBuilder.setProjectId(projectId);

        try {
            JSONObject reqMessage = null;
            reqMessage = messageBuilder.buildConnect(data);

            // socket is not null-checked, so open must have been called first and disposeChannel
            // not since.
            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "websocket.send JSONException[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // 시그널링 채널 닫기
    // =================================================================================================
    @Override
    public final boolean close() {
        // Only detaches the listener and marks stage CLOSE; the socket stays open. Callbacks
        // already posted find listener null when they run and do nothing. Releasing the socket is
        // done by disposeChannel.
        PlayRTCLogger.debug(TAG, "close");
        listener = null;

        state = ChannelEvent.CLOSE;

        return true;
    }

    // 채널 회수
    @Override
    public final boolean disposeChannel() {
        // Releases the socket. Its listener is cleared before close so socketListener is detached
        // first, and then the field is set to null. A second call finds no socket and still
        // returns true; this method always returns true.
        PlayRTCLogger.debug(TAG, "disposeChannel");

        if (socket != null) {
            state = ChannelEvent.CLOSE;

            socket.clearListener();
            socket.close();
            socket = null;
        }

        return true;
    }

    /**
     * Asks the server to delete the channel. With a socket, only the request is sent, and this
     * method posts no close callback. Without a socket, or if the request cannot be built,
     * onChannelClose is posted after delay 100 so the caller still sees the channel close. It
     * returns false only when building fails and no listener is set.
     */
    @Override
    public final boolean deleteChannel() {
        PlayRTCLogger.debug(TAG, "deleteChannel");

        try {
            closing = true;
            state = ChannelEvent.ON_CLOSE;
            final JSONObject m = messageBuilder.buildDeleteChannel();
            if (socket != null) {
                socket.send(m.toString());
            } else {
                if (listener != null) {
                    ThreadUtils.runOnUiThreadDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    if (listener != null) {
                                        listener.onChannelClose();
                                    }
                                }
                            }, 100
                    );
                }
            }
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException deleteChannel MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            if (listener != null) {
                ThreadUtils.runOnUiThreadDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                if (listener != null) {
                                    listener.onChannelClose();
                                }
                            }
                        }, 100
                );
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Same flow as deleteChannel, for a disconnect request naming peerId. The request is sent when
     * a socket exists; otherwise, or if building fails, onChannelClose is posted after delay 100.
     * It returns false only for a build failure with no listener.
     */
    @Override
    public final boolean disconnectChannel(String peerId) {
        PlayRTCLogger.debug(TAG, "disconnectChannel");

        try {
            closing = true;
            state = ChannelEvent.ON_CLOSE;
            final JSONObject m = messageBuilder.buildDisconnect(peerId);


            if (socket != null) {
                socket.send(m.toString());
            } else {
                if (listener != null) {
                    ThreadUtils.runOnUiThreadDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    if (listener != null) {
                                        listener.onChannelClose();
                                    }
                                }
                            }, 100
                    );
                }
            }
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException disconnectChannel MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            if (listener != null) {
                ThreadUtils.runOnUiThreadDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                if (listener != null) {
                                    listener.onChannelClose();
                                }
                            }
                        }, 100
                );
            } else {
                return false;
            }
        }

        return true;
    }

    // =================================================================================================
    // sdp 보내기
    // =================================================================================================
    @Override
    public final boolean sendSdp(String peerId, String sdpType, JSONObject sdp) {
        // Sends a local session description to peerId, using this instance's token and userId as
        // credentials and sender. It returns false only when the message cannot be built. The
        // socket must be non-null.
        boolean r = true;
        state = ChannelEvent.SEND_SDP;

        PlayRTCLogger.debugTo((byte) 3, TAG, "sendSdp peerId[%s] sdpType[%s]...", new Object[]{peerId, sdpType});

        try {
            JSONObject reqMessage = null;
            // buildSdp is called through the class, so token and userId are passed in explicitly.
            // Until a connect or reconnect reply has been handled, userId is still null here.
            reqMessage = MessageBuilder.buildSdp(token, userId, peerId, sdpType, sdp);

            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // candidate 보내기
    // =================================================================================================
    @Override
    public final boolean sendCandidate(String peerId, JSONObject candidate) {
        // Same pattern as sendSdp, for one candidate. The stage becomes SEND_CANDIDATE even if
        // building fails.
        boolean r = true;

        state = ChannelEvent.SEND_CANDIDATE;
        PlayRTCLogger.debugTo((byte) 3, TAG, "sendCandidate peerId[%s]...", new Object[]{peerId});
        try {
            JSONObject reqMessage = null;
            reqMessage = MessageBuilder.buildCandidate(token, userId, peerId, candidate);
            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // 사용자 정보 보내기
    // =================================================================================================
    @Override
    public final boolean sendUserDefined(String[] id, String data) {
        // Sends data to all the peers in id through one message. On a build failure, one
        // MESSAGE_SYNTAX error is reported per target id. Example: ids {"a","b"} that fail to
        // build produce two onChannelError calls, with peer ids a and b. An empty array reports
        // nothing but still returns false.
        boolean r = true;

        PlayRTCLogger.debugTo((byte) 3, TAG, "userdefined peerIds[%s] data[%s]", new Object[]{id, data});
        state = ChannelEvent.USER_DEFINED;
        try {
            JSONObject reqMessage = null;

            // Unlike sdp and candidate, this uses the builder instance, which already holds the
            // ids set by connect and by the connect reply.
            reqMessage = messageBuilder.buildUserDefined(id, data);
            socket.send(reqMessage.toString());

        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException peerIds[%s] MESSAGE_SYNTAX[%s]", id, e.getLocalizedMessage());

            for (int i = 0; i < id.length; i++) {
                notifyError(ChannelError.MESSAGE_SYNTAX, id[i]);
            }

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // ready 보내기
    // =================================================================================================
    @Override
    public final boolean ready(String id) {
        // Asks the peer with this id to get ready. Its answer comes back as a ready reply in
        // onMessage, which then reports accept or reject to the listener.
        boolean r = true;
        PlayRTCLogger.debugTo((byte) 3, TAG, "ready peerId[%s]", new Object[]{id});
        state = ChannelEvent.PEER_READY;

        try {
            JSONObject reqMessage = null;
            reqMessage = messageBuilder.buildReady(id);

            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // accept 보내기
    // =================================================================================================
    @Override
    public final boolean accept(String id) {
        // Answers a peer's on_ready request by sending buildPeerResponse with true; reject sends
        // the same kind of message with false.
        boolean r = true;
        PlayRTCLogger.debugTo((byte) 3, TAG, "accept peerId[%s]", new Object[]{id});
        state = ChannelEvent.PEER_PARTNER_ACCEPTED;

        try {
            JSONObject reqMessage = null;
            reqMessage = messageBuilder.buildPeerResponse(id, true);

            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "websocket.send JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

    // =================================================================================================
    // health check
    // =================================================================================================
    @Override
    public final boolean sendHealthCheck() {
        // Sends a health message when a socket exists; with no socket it sends nothing and still
        // returns true. State is not changed, so errors keep the stage of the last real step. On a
        // build failure, the peer id slot carries the text sendHealthCheck Fail.
        boolean r = true;
        try {
            JSONObject m = messageBuilder.buildHealthCheck();
            if (socket != null) {
                socket.send(m.toString());
            }
        } catch (JSONException je) {
            PlayRTCLogger.error(TAG, "JSONException sendHealthCheck MESSAGE_SYNTAX[%s]", je.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "sendHealthCheck Fail");
            r = false;
        }
        return r;
    }

    // =================================================================================================
    // reject 보내기
    // =================================================================================================
    @Override
    public final boolean reject(String id) {
        // Same as accept but with the flag false, and the stage becomes PEER_PARTNER_REJECTED
        // before the message is built.
        boolean r = true;
        PlayRTCLogger.debugTo((byte) 3, TAG, "reject peerId[%s]", new Object[]{id});
        state = ChannelEvent.PEER_PARTNER_REJECTED;

        try {
            JSONObject reqMessage = null;
            reqMessage = messageBuilder.buildPeerResponse(id, false);

            socket.send(reqMessage.toString());
        } catch (JSONException e) {
            PlayRTCLogger.error(TAG, "JSONException MESSAGE_SYNTAX[%s]", e.getLocalizedMessage());
            notifyError(ChannelError.MESSAGE_SYNTAX, "");

            r = false;
        }

        return r;
    }

}
