package com.weldano.playrtc.datachannel;

import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * Sends data over a WebRTC DataChannel and forwards its receive events.
 * 
 * <PRE>
 * datachannel의 구조체는 header와 fragment로 구성된다.
 * HEADER	|PACKET_ID(double)|HEADER_TYPE(int)|TOTAL_SIZE(double)|DATA_TYPE(int:0-text,1-binary)|FILE_NAME|MIME_TYPE|FRAG_COUNT|FRAG_INDEX|FRAG_SIZE|
 * BODY		|fragment |
 * 
 * *FILE_NAME, MIME_TYPE은 String을 256 byte로 저장한다.
 * </PRE>
 */
public class DataChannelSender implements DataChannelReceiver.Listener {

	private static final String logTag = DataChannelSender.class
			.getSimpleName();

	/**
	 * States reported to the listener; any DataChannel state other than OPEN, CLOSING or CLOSED is
	 * reported as CONNECTING.
	 */
	public enum ChannelState {
		NONE, CONNECTING, OPEN, CLOSING, CLOSED
	};

	/**
	 * Carries the data for one error callback from the calling thread to the EventHandler.
	 */
	private final class CallbackMessage {
		public DataChannelListener listener = null;
		public String peerId = "";
		public long requestId = 0;
		public String label = "";
		public long extraLongOne = 0;
		public long extraLongTwo = 0;
		public int code = -1;
		public String message = null;
		public PlayRTCSendDataObserver observer = null;
	};

	/**
	 * One queued send; kind is 1 for text, 2 for a byte array, 3 for a file and 4 for a stream,
	 * and picks the payload method in the send loop.
	 */
	private final class SendRequest {
		public int kind = 1;
		public long requestId = 0;
		public long totalBytes = 0;

		public String text = null;
		public byte[] bytes = null;
		public File file = null;
		public InputStream stream = null;
		public String streamName = null;
		public String mimeType = null;
		public PlayRTCSendDataObserver observer = null;
		public final long startTime = System.currentTimeMillis();

		/** Bytes per second since this request was queued. */
		final long speed(long sent) {
			return sent * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
		}
	};

	/**
	 * Delivers posted error callbacks on the thread whose Looper it was created on.
	 */
	static final class EventHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep the listener reachable; if it was
		 * collected, the message is dropped.
		 */
		private WeakReference listenerRef = null;

		public final void setListener(DataChannelListener listener) {
			listenerRef = new WeakReference(listener);
		}

		@Override
		public final void handleMessage(Message msg) {
			DataChannelListener listener = (DataChannelListener) listenerRef
					.get();
			CallbackMessage cbm = (CallbackMessage) msg.obj;

			switch (msg.what) {
			// postCallback always posts what 1, so this is the only case.
			case 1:
				// error
				if (null != listener) {
					// Exceptions thrown by the listener are swallowed so they do not reach the
					// handler's thread.
					try {
						listener.onSendError(cbm.peerId, cbm.label,
								cbm.requestId, cbm.code, cbm.message,
								cbm.observer);
					} catch (Exception e) {
					}
				}
				break;
			}
		}
	}

	private PlayRTCEnvironment session = null;

	private String channelLabel = "datachannel";

	private DataChannel dataChannel = null;
	private String remoteId = null;
	private WebRTCPeer.PeerType sdpRole = WebRTCPeer.PeerType.OFFER;
	private DataChannelReceiver channelObserver = null;
	private DataChannelListener listener = null;

	private EventHandler eventHandler = null;

	/** Thread for sending*/
	private Thread sendThread = null;
	/** Is flag of thread send*/
	private volatile boolean sendStopped = true;
	/**
	 * Also used as the lock for queue access and for the stop flag in close().
	 */
	LinkedList sendQueue = new LinkedList();

	private long bytesSent = 0;
	/**
	 * Polling interval while the channel still holds buffered bytes.
	 */
	private long bufferWaitMs = 20;

	/**
	 * Constructor
	 * 
	 * <PRE>
	 * 원격 장비와 DataChannel을 open하기 위한 class
	 * 원격에서 DataChannel open신호가 오면 생성된다.
	 * </PRE>
	 * 
	 * @param session		session
	 * @param role			peer role
	 * @param remoteId		to peer id
	 * @param dataChannel	webrtc object
	 * @param channelLabel	datachannel label
	 */
	public DataChannelSender(PlayRTCEnvironment session,
			WebRTCPeer.PeerType role, final String remoteId,
			DataChannel dataChannel, String channelLabel) {
		this.session = session;

		this.remoteId = remoteId;
		this.sdpRole = role;

		this.dataChannel = dataChannel;
		this.channelLabel = channelLabel;

		registerObserver(dataChannel, channelLabel);
		// The no-argument Handler binds to the constructing thread's Looper, so this thread must
		// have one.
		eventHandler = new EventHandler();
	}

	/**
	 * Constructor
	 * 
	 * <PRE>
	 * 원격 장비와 DataChannel을 open하기 위한 class
	 * 로컬에서 DataChanenl 생성 후 open신호를 보내면 생성된다.
	 * </PRE>
	 * 
	 * @param session	session
	 * @param pc		webrtc object
	 * @param role		peerType
	 * @param remoteId	peerId
	 * @param channelLabel channel label
	 * @param unordered	webrtc sctp sender option
	 */
	// Constructor used to create a new data channel.
	public DataChannelSender(PlayRTCEnvironment session, PeerConnection pc,
			WebRTCPeer.PeerType role, final String remoteId,
			String channelLabel, boolean unordered) {
		this.session = session;

		this.remoteId = remoteId;
		this.sdpRole = role;
		this.channelLabel = channelLabel;

		DataChannel.Init init = new DataChannel.Init();
		// Unordered mode sends without retransmission; ordered mode allows up to three
		// retransmits.
		if (unordered) {
			init.ordered = false;
			init.maxRetransmits = 0;
			init.maxRetransmitTimeMs = -1;
			init.id = -1;
		} else {
			init.ordered = true;
			init.id = 1;
			init.maxRetransmits = 3;
		}
		// The channel is created here, so this constructor only serves the side that opens it.
		DataChannel dataChannel = pc.createDataChannel(channelLabel, init);

		registerObserver(dataChannel, channelLabel);

		this.dataChannel = dataChannel;
		eventHandler = new EventHandler();
	}

	/**
	 * mimetype을 가져오는 함수. 
	 * 
	 * @param extension 확장명
	 * @return	mimetype으로 변환된 string
	 */
	private static String getMimeType(String extension) {
		String type = "";
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// 3ga is mapped by hand; every other extension goes to MimeTypeMap, which can return
			// null for an unknown extension.
			if (extension.toLowerCase(Locale.ENGLISH).equals("3ga")) {
				type = "audio/3gpp";
			} else {
				type = mime.getMimeTypeFromExtension(extension);
			}
		}
		return type;
	}

	/**
	 * An interrupt only ends the sleep early; the caught exception has already cleared the
	 * thread's interrupt status.
	 */
	private static void sleepQuietly(long msWait) {
		try {
			Thread.sleep(msWait);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors are delivered 100 ms later on the handler's thread, never on the caller's. Codes used
	 * here: 3001 channel not open, 3010 send failed or bad mime type, 3020 file or stream problem,
	 * 0 file read error.
	 */
	private void postCallback(long requestId, int code, String message,
			PlayRTCSendDataObserver observer) {
		final int state_type = 1;
		Message msg = eventHandler.obtainMessage(state_type);

		CallbackMessage cbm = new CallbackMessage();
		cbm.listener = this.listener;
		cbm.peerId = this.remoteId;
		cbm.requestId = requestId;
		cbm.label = this.channelLabel;
		cbm.code = code;
		cbm.message = message;
		cbm.observer = observer;
		msg.obj = cbm;

		eventHandler.sendMessageDelayed(msg, 100);
	}

	/**
	 * packetheader를 buffer에 기록한다.
	 * Header는 block단위에 따라 달라진다(block:0 fragment:1)
	 * 
	 * @param msg		직렬화시킬 buffer
	 * @param header	직렬화에 사용될 packetheader
	 */
	private static void writeHeader(ByteBuffer msg, PacketHeader header) {
		/*				BASE   BLOCK	 FRAGMENT
		 * packetId			8	O		O
		 * headerType		4	O		O
		 * totalSize		8	O		-
		 * dataType			4	O		-
		 * fileName			256	O		-
		 * mimeType			256	O		-
		 * fragCount		4	O		-
		 * fragIndex		4	O		O
		 * fragSize			4	O		O
		 */
		msg.putDouble(header.getPacketId() * 1.0);

		int headerType = header.getHeaderType();
		msg.putInt(headerType & 0xffffffff);

		// Only the first fragment of a block (type 0) carries total size, data type and fragment
		// count. Later fragments carry a 20-byte header.
		if (headerType == 0) {
			msg.putDouble(header.getTotalSize() * 1.0);
			msg.putInt(header.getDataType() & 0xffffffff);

			// File name and mime type are written only for data type 1, so a text block header is
			// 36 bytes, not 548.
			if (header.getDataType() == 1) {
				// filename 255 + 1
				byte[] name_bs = new byte[256];
				Arrays.fill(name_bs, (byte) 0);

				// Each name is stored as two bytes per char in a zero-filled 256-byte field, so only
				// its first 128 chars are sent.
				if (header.getFileName() != null
						&& !header.getFileName().isEmpty()) {
					byte[] fn = toUtf16Bytes(header.getFileName());
					System.arraycopy(fn, 0, name_bs, 0, Math.min(fn.length, name_bs.length));
				}
				msg.put(name_bs, 0, name_bs.length);

				// mime 255 + 1
				byte[] mime_bs = new byte[256];
				Arrays.fill(mime_bs, (byte) 0);

				if (header.getMimeType() != null
						&& !header.getMimeType().isEmpty()) {
					byte[] mime = toUtf16Bytes(header.getMimeType());
					System.arraycopy(mime, 0, mime_bs, 0, Math.min(mime.length, mime_bs.length));
				}
				msg.put(mime_bs, 0, mime_bs.length);
			}
			msg.putInt(header.getFragCount() & 0xffffffff);
		}
		msg.putInt(header.getFragIndex() & 0xffffffff);
		msg.putInt(header.getFragSize() & 0xffffffff);
	}

	private void registerObserver(DataChannel dataChannel, String channelLabel) {
		// Registers only once per instance; a second call is ignored.
		if (null == this.channelObserver) {
			this.channelObserver = new DataChannelReceiver(dataChannel,
					channelLabel, this);
			dataChannel.registerObserver(this.channelObserver);
		}
	}

	/**
	 * Datachannel 전송을 위해 block size에 맞춘 fragment들을 만든다.
	 * 
	 * @param requestId	요청 id
	 * @param totalSize	buffer size
	 * @param useFileInfo 	fleName, mimeType사용 유무
	 * @param fileName		사용시 file name
	 * @param mimeType		사용시 mime type
	 * @return	fragment 배열
	 */
	private static PacketHeader[] buildFragments(long requestId,
			long totalSize, boolean useFileInfo, String fileName, String mimeType) {
		// header plus payload make at most 8192 bytes per packet
		long firstFragSize = useFileInfo ? 7644 : 8156;

		int fragsCount = 0;
		long fragmentLastSize = 0;

		// Example for 20000 bytes of text (first fragment 8156): 20000 - 8156 = 11844, which is
		// one full 8172 fragment plus 3672, giving 3 fragments of 8156, 8172 and 3672. A total of
		// zero still gives one fragment of size 0.
		if (totalSize < firstFragSize) {
			fragmentLastSize = totalSize;
			fragsCount = 1;
		} else {
			// Later fragments carry 8172 bytes, which is 8192 minus the 20-byte fragment header.
			fragmentLastSize = ((totalSize - firstFragSize) % 8172L);
			fragsCount = ((int) ((totalSize - firstFragSize) / 8172L) + 1)
					+ ((fragmentLastSize > 0) ? 1 : 0);
		}

		PacketHeader[] frags = new PacketHeader[fragsCount];
		for (int r = 0; r < fragsCount; r++) {
			frags[r] = new PacketHeader();
			frags[r].setPacketId(requestId);
			frags[r].setFragIndex(r);
			frags[r].setFragCount(fragsCount);

			if (r == 0) {
				frags[r].setHeaderType(0);
				frags[r].setTotalSize(totalSize);
				frags[r].setDataType(useFileInfo ? 1 : 0);
				if (useFileInfo && fileName != null && !fileName.isEmpty()) {
					frags[r].setFileName(fileName);
				}
				if (useFileInfo && mimeType != null && !mimeType.isEmpty()) {
					frags[r].setMimeType(mimeType);
				}
				frags[r].setFragCount(fragsCount);
			} else {
				frags[r].setHeaderType(1);
				frags[r].setTotalSize(totalSize);
				frags[r].setDataType(useFileInfo ? 1 : 0);
				if (useFileInfo && fileName != null && !fileName.isEmpty()) {
					frags[r].setFileName(fileName);
				}
				if (useFileInfo && mimeType != null && !mimeType.isEmpty()) {
					frags[r].setMimeType(mimeType);
				}
			}

			frags[r].setFragIndex(r);

			// A zero remainder means the last fragment is full, so it takes the full later size, or
			// the whole total (7644/8156 or 0) when it is the only one.
			if (r == fragsCount - 1) {
				if (fragmentLastSize > 0) {
					frags[r].setFragSize((int) fragmentLastSize);
				} else {
					if (r == 0) {
						frags[r].setFragSize((int) totalSize);
					} else {
						frags[r].setFragSize(8172);
					}
				}
			} else {
				if (r == 0) {
					frags[r].setFragSize((int) (firstFragSize));
				} else {
					frags[r].setFragSize(8172);
				}
			}
		}
		return frags;
	}

	private static PacketHeader[] buildFragmentsForBytes(long requestId,
			byte[] data, boolean useFileInfo, String mimeType) {
		return buildFragments(requestId, data.length, useFileInfo, null,
				mimeType);
	}

	public final String getChannelLabel() {
		return this.channelLabel;
	}

	public final void setListener(final DataChannelListener listener) {
		this.listener = listener;
		this.eventHandler.setListener(listener);
	}

	// header bytes: block header with file info, block header, fragment header
	private static int headerSize(int headerType, int dataType) {
		// 548 = 8+4+8+4+256+256+4+4+4; 36 is the same without the two name fields; 20 = 8+4+4+4.
		// These must match what writeHeader emits.
		return (headerType == 0) ? ((dataType == 1) ? 548
				: 36)
				: 20;
	}

	private static byte[] toUtf16Bytes(String text) {
		int len = text.length();
		ByteBuffer buf = ByteBuffer.allocate(len * 2);

		for (int c = 0; c < len; ++c) {
			// ByteBuffer defaults to big-endian, so each char becomes two bytes, high byte first.
			buf.putShort((short) text.charAt(c)); // to UTF-16BE
		}

		byte[] serialized = new byte[buf.limit()];
		((Buffer) buf).flip();
		buf.get(serialized);

		return serialized;
	}

	/**
	 * Sends text as a block without file info, with each char encoded as two bytes. Stops at the
	 * next fragment once sendStopped is set or the thread is interrupted.
	 */
	private boolean sendTextPayload(final SendRequest request) {
		long requestId = request.requestId;
		String text = request.text;

		PlayRTCLogger.debugTo((byte) 3, logTag,
				"sendTextData id[%s] len[%d] [%s]", new Object[] {
						String.valueOf(requestId), text.length(), text });

		// UTF-16 BE
		int len = text.length();
		ByteBuffer buf = ByteBuffer.allocate(len * 2);

		for (int c = 0; c < len; ++c) {
			buf.putShort((short) text.charAt(c)); // to UTF-16BE
		}

		byte[] messageBytes = new byte[buf.limit()];
		((Buffer) buf).flip();
		buf.get(messageBytes);

		long totalSize = messageBytes.length;
		PacketHeader[] frags = buildFragmentsForBytes(requestId, messageBytes,
				false, null);
		int frags_length = frags.length;

		long sendMsgSize = 0;
		int totalSent = 0;
		this.bytesSent = 0;
		int r = 0;
		for (; r < frags_length; r++) {
			if (sendStopped) {
				break;
			}
			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			PacketHeader frag = frags[r];

			PlayRTCLogger
					.debugTo((byte) 3, logTag,
							"FragmentHeader[%d] %s", new Object[] { r,
									frag.describe() });

			final int headerSize = DataChannelSender.headerSize(
					frag.getHeaderType(), frag.getDataType());

			sendMsgSize = frag.getFragSize();
			// Progress is counted by fragment size before the send, so a failed send has already
			// been added.
			this.bytesSent += sendMsgSize;

			ByteBuffer msg = ByteBuffer.allocate(headerSize
					+ frag.getFragSize());

			DataChannelSender.writeHeader(msg, frag);
			msg.put(messageBytes, totalSent, frag.getFragSize());
			totalSent += frag.getFragSize();

			((Buffer) msg).position(0);

			// Note: 'false' below is about binary vs text (the receiver reads later
			//       fragments of a text block as text only then), not java NIO 'flip' mode
			DataChannel.Buffer buffer = new DataChannel.Buffer(msg, false);

			// Waits until the channel has drained completely, so at most one fragment is buffered
			// in the channel at a time; close() ends the wait, so it never waits on a stuck buffer.
			while (!sendStopped && dataChannel.bufferedAmount() > 0) {
				sleepQuietly(this.bufferWaitMs);
			}

			if (!dataChannel.send(buffer)) {
				PlayRTCLogger.error(logTag, "datachannel send. fail...");
				postCallback(requestId, 3010, "send fail", request.observer);
				return false;
			}

			request.totalBytes = totalSize;
			this.listener.onSendProgress(remoteId, channelLabel, requestId,
					totalSize, totalSent, request.speed(totalSent), request.observer);
		}
		return (r == frags_length);
	}

	/**
	 * Reads the file fragment by fragment; the stream is closed on every path after it opened. A
	 * missing file is reported as 3020.
	 */
	private boolean sendFilePayload(final SendRequest request) {
		long requestId = request.requestId;
		File file = request.file;
		String filename = file.getName();
		String mimetype = request.mimeType;

		InputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			PlayRTCLogger.error(logTag, "datachannel send. file not found...");
			postCallback(requestId, 3020, "file not found", request.observer);
			return false;
		}

		final long totalSize = file.length();
		request.totalBytes = totalSize;
		PacketHeader[] frags = buildFragments(requestId, totalSize, true,
				filename, mimetype);

		int frags_length = frags.length;

		boolean succeed = false;
		this.bytesSent = 0;
		int r = 0;
		for (; r < frags_length; r++) {
			if (sendStopped) {
				break;
			}
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			PacketHeader frag = frags[r];

			final int headerSize = DataChannelSender.headerSize(
					frag.getHeaderType(), frag.getDataType());
			final int size = frag.getFragSize() + headerSize;

			ByteBuffer msg = ByteBuffer.allocate(size);
			DataChannelSender.writeHeader(msg, frag);

			byte[] tmpBytes = new byte[size];
			int readed = 0;

			try {
				readed = fis.read(tmpBytes, 0, frag.getFragSize());
			} catch (IOException e) {
				PlayRTCLogger.error(logTag, "file read-tream %s",
						e.getLocalizedMessage());
				// A read failure is reported with code 0 and the exception text.
				postCallback(requestId, 0, e.getLocalizedMessage(), request.observer);
				try {
					fis.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return false;
			}

			msg.put(tmpBytes, 0, readed);

			((Buffer) msg).position(0);

			// Note: 'true' below is about binary vs text,
			//       not java NIO 'flip' mode
			DataChannel.Buffer buffer = new DataChannel.Buffer(msg, true);

			while (!sendStopped && dataChannel.bufferedAmount() > 0) {
				sleepQuietly(this.bufferWaitMs);
			}

			if (!dataChannel.send(buffer)) {
				postCallback(requestId, 3010, "send fail", request.observer);
				// Setting r to -1 makes the final r == frags_length check false, because there is
				// always at least one fragment.
				r = -1;
				break;
			}

			this.bytesSent += readed;
			this.listener.onSendProgress(remoteId, channelLabel, requestId,
					totalSize, this.bytesSent, request.speed(this.bytesSent), request.observer);
		}

		// close the file after send
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		succeed = (r == frags_length);
		return succeed;
	}

	/**
	 * The stream is never closed here; it stays with whoever passed it in.
	 */
	private boolean sendStreamPayload(final SendRequest request) {
		long requestId = request.requestId;
		InputStream fis = request.stream;
		String streamName = request.streamName;
		String mimetype = request.mimeType;
		boolean succeed = false;

		if (fis != null) {
			int totalSize = 0;
			try {
				// The stream is read to its end first, because available() counts only the bytes
				// readable without blocking; the size read fixes the fragment plan.
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = fis.read(chunk)) != -1;) {
					all.write(chunk, 0, n);
				}
				totalSize = all.size();
				fis = new ByteArrayInputStream(all.toByteArray());
			} catch (IOException e) {
				postCallback(requestId, 3020, "filestream is not available", request.observer);
				return false;	
			}
			request.totalBytes = totalSize;
			PacketHeader[] frags = buildFragments(requestId, totalSize, true,
					streamName, mimetype);

			int frags_length = frags.length;

			this.bytesSent = 0;
			int r = 0;
			for (; r < frags_length; r++) {
				if (sendStopped) {
					break;
				}
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				PacketHeader frag = frags[r];
				final int headerSize = DataChannelSender.headerSize(
						frag.getHeaderType(), frag.getDataType());
				final int size = frag.getFragSize() + headerSize;
				ByteBuffer msg = ByteBuffer.allocate(size);
				DataChannelSender.writeHeader(msg, frag);
				int readed = 0;
				try {
					byte[] tmpBytes = new byte[frag.getFragSize()];
					readed = fis.read(tmpBytes, 0, frag.getFragSize());
					msg.put(tmpBytes, 0, readed);
				} catch (IOException e) {
					PlayRTCLogger.error(logTag, "file read-tream %s", e.getLocalizedMessage());
					postCallback(requestId, 3020, e.getLocalizedMessage(), request.observer);
					return false;
				}
				((Buffer) msg).position(0);
				DataChannel.Buffer buffer = new DataChannel.Buffer(msg, true);
				while (!sendStopped && dataChannel.bufferedAmount() > 0) {
					sleepQuietly(this.bufferWaitMs);
				}
				if (dataChannel != null && dataChannel.send(buffer)) {
					this.bytesSent = this.bytesSent + readed;
					this.listener.onSendProgress(remoteId, channelLabel,
							requestId, totalSize, this.bytesSent, request.speed(this.bytesSent), request.observer);
				} else {
					PlayRTCLogger.error(logTag, "datachannel send. fail...");
					postCallback(requestId, 3010, "send fail", request.observer);
					r = -1;
					break;
				}
			}
			succeed = (r == frags_length);
		} else {
			PlayRTCLogger.error(logTag, "InputStream is null...");
			postCallback(requestId, 3020, "InputStream is null", request.observer);
		}
		return succeed;
	}

	public final boolean sendTextData(long requestId, String message,
			PlayRTCSendDataObserver observer) {
		PlayRTCLogger.debugTo((byte) 3, logTag,
				"sendTextData id[%s] len[%d] [%s]", new Object[] {
						String.valueOf(requestId), message.length(), message });
		boolean succeed = false;
		// Fails fast with 3001 unless the channel exists and is OPEN. Otherwise the request is
		// queued and sent later on the send thread in FIFO order.
		if (dataChannel == null
				|| channelObserver.getState() != DataChannel.State.OPEN) {
			PlayRTCLogger.debug(logTag, "data-channel not opened...");
			postCallback(requestId, 3001, "data-channel not opened", observer);
		} else {
			SendRequest req = new SendRequest();
			req.kind = 1;
			req.requestId = requestId;
			req.text = message;
			req.observer = observer;

			synchronized (sendQueue) {
				sendQueue.add(req);
			}

			// Starts a thread only when none is running; a running loop picks up this request from
			// the queue.
			if (sendThread == null) {
				// start sending-loop 
				startSendLoop();
			}

			succeed = true;
		}

		return succeed;
	}

	public final boolean sendByteData(long requestId, byte[] buffer,
			String mimeType, PlayRTCSendDataObserver observer) {
		PlayRTCLogger.debugTo((byte) 3, logTag,
				"sendByteData id[%s] len[%s] mimeType[%s]", new Object[] {
						String.valueOf(requestId), "" + buffer.length, mimeType });

		boolean succeed = false;
		// The limit is the 256-byte header field at two bytes per char, which is checked before the
		// channel state.
		if(mimeType != null && mimeType.length() > 128){
			PlayRTCLogger.error(logTag, "datachannel send. mimeType invalid param...");
			postCallback(requestId, 3010, "send fail", observer);
		} else if (dataChannel == null || channelObserver.getState() != DataChannel.State.OPEN) {
			PlayRTCLogger.error(logTag, "channel not opened...");
			postCallback(requestId, 3001, "channel not opened", observer);
		} else {

			SendRequest req = new SendRequest();
			req.kind = 2;
			req.requestId = requestId;
			req.bytes = buffer;
			req.mimeType = (mimeType != null) ? mimeType : "";
			req.observer = observer;

			synchronized (sendQueue) {
				sendQueue.add(req);
			}

			if (sendThread == null) {
				// start sending-loop 
				startSendLoop();
			}
			succeed = true;
		}
		return succeed;
	}

	public final boolean sendFileData(long requestId, File file,
			PlayRTCSendDataObserver observer) {
		PlayRTCLogger.debugTo((byte) 3, logTag,
				"sendFileData id[%s] f[%s]", new Object[] {
						String.valueOf(requestId), file.getAbsoluteFile() });

		boolean succeed = false;
		String filename = file.getName();
		if (dataChannel == null
				|| channelObserver.getState() != DataChannel.State.OPEN) {
			PlayRTCLogger.error(logTag, "channel not opened...");
			postCallback(requestId, 3001, "channel not opened", observer);
		} else {
			String mimetype = "";
			// The text after the last dot is the extension. A name without a dot, or an unknown
			// extension, gives an empty or null mime type.
			int mimeIndex = filename.lastIndexOf(".");
			if (mimeIndex != -1) {
				mimetype = DataChannelSender.getMimeType(filename
						.substring(mimeIndex + 1));
			}

			SendRequest req = new SendRequest();
			req.kind = 3;
			req.requestId = requestId;
			req.file = file;
			req.mimeType = mimetype;
			req.observer = observer;

			synchronized (sendQueue) {
				sendQueue.add(req);
			}

			if (sendThread == null) {
				//start sending-loop 
				startSendLoop();
			}

			succeed = true;
		}
		return succeed;
	}

	public final boolean sendStreamData(long requestId, InputStream is,
			String file_name, PlayRTCSendDataObserver observer) {
		PlayRTCLogger.debugTo((byte) 3, logTag,
				"sendFileData id[%s] InputStream[%s]", new Object[] {
						String.valueOf(requestId), file_name });

		boolean succeed = false;
		// A null stream is rejected before the channel state is checked.
		if (is == null) {
			PlayRTCLogger.error(logTag, "InputStream is null...");
			postCallback(requestId, 3020, "InputStream is null", observer);
		} else if (dataChannel == null
				|| channelObserver.getState() != DataChannel.State.OPEN) {
			PlayRTCLogger.error(logTag, "channel not opened...");
			postCallback(requestId, 3001, "channel not opened", observer);
		} else {
			String mimetype = "";
			int mimeIndex = file_name.lastIndexOf(".");
			if (mimeIndex != -1) {
				mimetype = DataChannelSender.getMimeType(file_name
						.substring(mimeIndex + 1));
			}

			SendRequest req = new SendRequest();
			req.kind = 4;
			req.requestId = requestId;
			req.stream = is;
			req.streamName = file_name;
			req.mimeType = mimetype;
			req.observer = observer;

			synchronized (sendQueue) {
				sendQueue.add(req);
			}

			if (sendThread == null) {
				// start sending-loop 
				startSendLoop();
			}

			succeed = true;
		}

		return succeed;
	}

	/**
	 * Sends a byte array as a block with file info (data type 1) but no file name, so the first
	 * fragment holds 7644 bytes.
	 */
	public final boolean sendBytesPayload(final SendRequest request) {
		long requestId = request.requestId;
		byte[] buffer = request.bytes;
		String mimeType = request.mimeType;
		boolean succeed = false;

		if(mimeType != null && mimeType.length() > 128){
			PlayRTCLogger.error(logTag, "datachannel send. mimeType invalid param...");
			postCallback(requestId, 3010, "send fail", request.observer);
			return false;
		}

		long totalSize = buffer.length;
		PacketHeader[] frags = buildFragmentsForBytes(requestId, buffer, true,
				mimeType);
		int frags_length = frags.length;

		long sendMsgSize = 0;
		int totalSent = 0;
		this.bytesSent = 0;
		int r = 0;
		for (; r < frags_length; r++) {
			if (sendStopped) {
				break;
			}

			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			PacketHeader frag = frags[r];
			final int headerSize = DataChannelSender.headerSize(
					frag.getHeaderType(), frag.getDataType());

			sendMsgSize = frag.getFragSize();
			this.bytesSent += sendMsgSize;

			ByteBuffer msg = ByteBuffer.allocate(headerSize
					+ frag.getFragSize());

			DataChannelSender.writeHeader(msg, frag);
			msg.put(buffer, totalSent, frag.getFragSize());
			totalSent += frag.getFragSize();
			((Buffer) msg).position(0);

			// Note: 'true' below is about binary vs text,
			//       not java NIO 'flip' mode
			DataChannel.Buffer buf = new DataChannel.Buffer(msg, true);

			while (!sendStopped && dataChannel.bufferedAmount() > 0) {
				sleepQuietly(this.bufferWaitMs);
			}

			if (!dataChannel.send(buf)) {
				PlayRTCLogger.error(logTag, "datachannel send. fail...");
				postCallback(requestId, 3010, "send fail", request.observer);
				return false;
			}

			request.totalBytes = totalSize;
			this.listener.onSendProgress(this.remoteId, this.channelLabel,
					requestId, totalSize, this.bytesSent, request.speed(this.bytesSent), request.observer);
		}
		succeed = (r == frags_length);

		return succeed;
	}

	/**
	 * datachannel로 보낼 buffer들을 큐에 넣은후 loop를 돌면서 Send를 시도한다.
	 */
	private synchronized void startSendLoop() {
		// A new thread is created only when none exists or the previous loop has stopped.
		if (sendThread == null || sendStopped) {
			sendThread = new Thread(new Runnable() {
				public final void run() {
					while (!sendStopped) {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}

						if (dataChannel == null) {
							continue;
						}
						// The loop waits here, without sleeping, until the channel reports OPEN.
						if (channelObserver.getState() != DataChannel.State.OPEN) {
							// wait until the channel is open
							continue;
						}

						SendRequest req;
						synchronized (sendQueue) {
							req = (SendRequest) sendQueue.poll();
						}
						// An empty queue ends the loop and clears sendThread, so the next send
						// call starts a new thread.
						if (req == null) {
							break;
						}
						// onSendStarted
						listener.onSendStarted(remoteId, channelLabel,
								req.requestId);

						// Return values of the payload methods are ignored: onSendComplete follows
						// even a failed send, and the failure arrives separately through the
						// posted error.
						if (req.kind == 1) {
							// DataTypeText
							sendTextPayload(req);
						} else if (req.kind == 2) {
							// DataTypeBytes
							sendBytesPayload(req);
						} else if (req.kind == 3) {
							// DataTypeFile
							sendFilePayload(req);
						} else if (req.kind == 4) {
							// DataTypeStream
							sendStreamPayload(req);
						}

						// onSendComplete
						listener.onSendComplete(remoteId, channelLabel,
								req.requestId, req.totalBytes, req.observer);

						// pause before the next queued request
						sleepQuietly(400);
					}

					// Clears the thread reference so that startSendLoop and the send methods will
					// create a new thread, and starts one for a request queued after the last poll.
					synchronized (sendQueue) {
						sendStopped = true;
						sendThread = null;
						if (sendQueue.size() > 0) {
							startSendLoop();
						}
					}
				}
			});

			sendStopped = false;
			sendThread.start();
		}
	}

	public final WebRTCPeer.PeerType getRole() {
		return sdpRole;
	}

	@Override
	public final void onError(String label, long requestId, int code,
			String message) {
		if (null != listener) {
			listener.onReceiveErrorEvent(remoteId, label, requestId, code,
					message);
		}
	}

	@Override
	public final void onBlockHeader(String label, long requestId,
			BlockInfo headerInfo) {
		if (null != listener) {
			listener.onReceiveHeaderEvent(remoteId, label, requestId, headerInfo);
		}
	}

	@Override
	public final void onTextFragment(String label, long requestId,
			int fragIndex, int fragSize, String fragment) {
		if (null != listener) {
			listener.onTextReceivedEvent(remoteId, label, requestId,
					fragIndex, fragSize, fragment);
		}
	}

	@Override
	public final void onBinaryFragment(String label, long requestId, 
			int fragIndex, int fragSize, byte[] fragment) {
		if (null != listener) {
			listener.onBytesReceivedEvent(remoteId, label, requestId,
					fragIndex, fragSize, fragment);
		}
	}

	@Override
	public final void onBlockComplete(String label, long requestId) {
		if (null != listener) {
			listener.onReceiveCompleteEvent(remoteId, label, requestId);
		}
	}

	@Override
	public final void onChannelState(String label, DataChannel.State state) {
		if (null != listener) {

			ChannelState cstate = ChannelState.CONNECTING;
			if (state == DataChannel.State.OPEN) {
				cstate = ChannelState.OPEN;
			} else if (state == DataChannel.State.CLOSING) {
				cstate = ChannelState.CLOSING;
			} else if (state == DataChannel.State.CLOSED) {
				cstate = ChannelState.CLOSED;
			}
			listener.onStateChanged(remoteId, label, cstate);

			// Restarts the loop when the channel opens with requests still queued, so they are
			// sent instead of waiting for another send call.
			synchronized (sendQueue) {
				if (state == DataChannel.State.OPEN && sendQueue.size() > 0) {
					startSendLoop();//send old messages
				}
			}
		}
	}

	/**
	 * Stops any running loop at its next fragment or request, waits for it to end, and drops queued
	 * requests without a callback.
	 */
	public final void close() {
		Thread thread;
		synchronized (sendQueue) {
			sendStopped = true;
			sendQueue.clear();
			thread = sendThread;
		}
		// Waits until a running loop has left its fragment, so it never uses the channel released
		// below; the interrupt ends its pause between requests early.
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// After this, dataChannel is null, so every send call reports 3001.
		if (dataChannel != null) {
			this.dataChannel.unregisterObserver();
			this.dataChannel.dispose();
			this.dataChannel = null;
			this.channelObserver = null;
		}
	}

}
