/*
 * Wraps a native QUIC push/pull library for one connection per instance. The native libraries are
 * loaded once per process, and start, config, create and release reach their native methods under
 * one per-instance lock. create hands native code a WeakReference to the instance. Native code
 * then reports events through the static NotifyMsg, which dereferences that reference to find the
 * instance to update. NotifyMsg parses each event's JSON bytes into fields, builds a
 * brace-delimited summary string and passes it to listeners; the listeners are static fields, so
 * all instances share them. release sends an end notification of its own if native code has not
 * sent one, then calls native release once.
 */
package com.dorviria.quic;

import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The int constants are the event types native code passes as NotifyMsg's type, plus status and
 * error codes; the String constants are the JSON keys NotifyMsg reads from the event bytes.
 */
public class QuicSdk
{
	// 数据推流类型
	public static final int TYPE_LIVE_DATA				= 0x0;
	// 网络线路开始
	public static final int TYPE_LIVE_BEGIN				= 0XFFF0;
	// 网络线路正常结束
	public static final int TYPE_LIVE_END				= 0xFFF1;	
	// 首次连接服务器成功
	public static final int TYPE_LIVE_INTER				= 0XFFF2;
	// 报告通讯鉴权成功
	public static final int TYPE_LIVE_AUTH				= 0xFFF3;  
	// 网络线路关闭错误
	public static final int TYPE_LIVE_CLOSE				= 0xFFF4;	
	// 动态网络带宽调整
	public static final int TYPE_LIVE_SPEED				= 0xFFF5;	
	// 数据通道发送速度
	public static final int TYPE_LIVE_UPLOAD			= 0xFFF6;	
	// 网络线路建立信息
	public static final int TYPE_LIVE_PARAMS			= 0xFFF7;    
	// 网络线路对应连接ID
	public static final int TYPE_LIVE_CONNECTION_ID		= 0xFFF8;    
	// 网络连接对应流ID
	public static final int TYPE_LIVE_STREAM_ID			= 0xFFF9;    
	// 观看播放信息
	public static final int TYPE_LIVE_WATCH				= 0xFFFA;    
	// 最后一条信息
	public static final int TYPE_LIVE_LAST				= 0XFFFB;    
	// 运行提示信息
	public static final int MSG_TYPE_INFO				= 0XFFFB;    
	// 网络线路错误
	public static final int TYPE_LIVE_SEND_ERROR		= 0xFFFC;	
	// 开始建立网络线路
	public static final int TYPE_LIVE_START_CONN		= 0xFFFD;	
	// 网络线路建立成功
	public static final int TYPE_LIVE_CONNECT_SUCCESS	= 0xFFFE;	
	// 连接信息字符串
	public static final java.lang.String SERVER_PORT			= "ServerPort";
	public static final java.lang.String SERVER_IP				= "ServerIp";
	public static final java.lang.String AGENt_PORT				= "AgentPort";
	
	public static final java.lang.String SERVER_ANNOTATION		= "GquicServer_annotation";
	public static final java.lang.String SERVER					= "GquicServer";
	
	public static final java.lang.String CONN_DELAY_ANNOTATION	= "ConnDelay_annotation";
	/**
	 * Read with getLong in the TYPE_LIVE_BEGIN case and stored in mTimeCost.
	 */
	public static final java.lang.String CONN_DELAY				= "ConnDelay";
	
	public static final java.lang.String TIME_STAMP_ANNOTATION	= "TimeStamp_annotation";
	public static final java.lang.String TIME_STAMP				= "TimeStamp";
	
	// 动态调整带宽信息
	public static final java.lang.String AUTH					= "Auth";
	public static final java.lang.String STATUS					= "Status";
	public static final java.lang.String STATUS_STR				= "StatusStr";
	public static final java.lang.String SEND_TOTAL				= "SendTotal";
	/**
	 * JSONObject lookups are exact and case-sensitive, so each key string here must match the
	 * native JSON spelling character for character, as with the lowercase "direction" below.
	 */
	public static final java.lang.String BANDWITH				= "Bandwith";
	public static final java.lang.String DIRECTION				= "direction";
	
	// 观看播放信息
	public static final java.lang.String BUFFER_LEN				= "BufferLen";
	public static final java.lang.String INFLIGHT				= "Inflight";
	public static final java.lang.String RESEND					= "Resend";
	public static final java.lang.String DELAY					= "Delay";
	public static final java.lang.String LASTSPEED				= "LastSpeed";
	public static final java.lang.String STREAMID				= "StreamId";
	public static final java.lang.String CONNECTIONID			= "ConnectionId";
	/**
	 * In the TYPE_LIVE_UPLOAD case this key's value is parsed into mSendSize, which getReceiveSize
	 * returns.
	 */
	public static final java.lang.String SEND_SPEED				= "SendSpeed";
	public static final java.lang.String SEND_SPEED_ANNOTATION	= "SendSpeed_annotation";
	// 信息错误码 : 1.quic 正式错误码; 2.pblive error.h   3.pbpull error.h
	public static final int PROXY_STATUS_SERVER_INIT_SUCCESS 			= 1;
	public static final int PROXY_STATUS_SERVER_WORKING_BEGIN			= 2;
	public static final int PROXY_STATUS_SERVER_WORKING_END				= 3;
	public static final int PROXY_STATUS_CREATE_CLIENT_STREAM_SUCCESS 	= 4;
	public static final int PROXY_STATUS_CONNECT_SUCCESS 				= 5;
	public static final int PROXY_STATUS_TCP_READ_FIRST_FRAME 			= 6;
	public static final int PROXY_STATUS_CLEAN_SESSION_BEGIN	 		= 7;
	public static final int PROXY_STATUS_CLEAN_SESSION_END	 	     	= 8;
	public static final int PROXY_STATUS_SERVER_CREATE_SUCCESS			= 9;
	
	// pblive quic error code
	public static final int SDK_ERROR_CONNECT_TIMEOUT					= 300;
	public static final int SDK_ERROR_RESET_BY_PEER						= 301;
	public static final int SDK_ERROR_RECV_FIN							= 302;
	public static final int SDK_ERROR_CLOSE_BY_PEER						= 303;
	public static final int SDK_ERROR_WRITE_CLOSE						= 304;
	// pbproxy error code
	public static final int PROXY_ERROR_TCP_BIND_FAIL			   		= 201;
	public static final int PROXY_ERROR_SCHEDULE_FAIL			   		= 202;
	public static final int PROXY_ERROR_CREATE_CLIENT_FAIL		   		= 203;
	public static final int PROXY_ERROR_CLIENT_INIT_FAIL		   		= 204;
	public static final int PROXY_ERROR_CLIENT_CONNECT_FAIL		   		= 205;
	public static final int PROXY_ERROR_CLIENT_CONNECT_TIMEOUT	   		= 206;
	public static final int PROXY_ERROR_STREAM_CREATE_FAIL		   		= 207;
	public static final int PROXY_ERROR_INVALID_INPUT			   		= 208;
	public static final int PROXY_ERROR_SOCKET_FAIL				   		= 209;
	public static final int PROXY_ERROR_CREATE_EVENT_FAIL		   		= 210;
	public static final int PROXY_ERROR_CREATE_QUIC				   		= 211;
	// TCP 读写错误
	public static final int PROXY_ERROR_TCP_READ				   		= 0;
	public static final int PROXY_ERROR_TCP_WRITE				   		= 0;
	// QUIC错误码
	public static final int QUIC_NO_ERROR			   			   		= 0;
	public static final int QUIC_INTERNAL_ERROR	   			   			= 1;
	public static final int QUIC_STREAM_DATA_AFTER_TERMINATION 			= 2;
	public static final int QUIC_INVALID_PACKET_HEADER 			   		= 3;
	public static final int QUIC_INVALID_FRAME_DATA 		   	   		= 4;
	public static final int QUIC_MISSING_PAYLOAD               	   		= 48;
	public static final int QUIC_INVALID_FEC_DATA 					   	= 5;
	public static final int QUIC_INVALID_STREAM_DATA           	   		= 46;
	public static final int QUIC_OVERLAPPING_STREAM_DATA       	   		= 87;
	public static final int QUIC_UNENCRYPTED_STREAM_DATA       	   		= 61;
	public static final int QUIC_ATTEMPT_TO_SEND_UNENCRYPTED_STREAM_DATA = 88;
	public static final int QUIC_MAYBE_CORRUPTED_MEMORY        			= 89;
	public static final int QUIC_UNENCRYPTED_FEC_DATA          			= 77;
	public static final int QUIC_INVALID_RST_STREAM_DATA       			= 6;
	public static final int QUIC_INVALID_CONNECTION_CLOSE_DATA 	   		= 7;
	public static final int QUIC_INVALID_GOAWAY_DATA           	   		= 8;
	public static final int QUIC_INVALID_WINDOW_UPDATE_DATA    			= 57;
	public static final int QUIC_INVALID_BLOCKED_DATA          			= 58;
	public static final int QUIC_INVALID_STOP_WAITING_DATA     			= 60;
	public static final int QUIC_INVALID_PATH_CLOSE_DATA       			= 78;
	public static final int QUIC_INVALID_ACK_DATA              			= 9;
	public static final int QUIC_INVALID_VERSION_NEGOTIATION_PACKET     = 10;
	public static final int QUIC_INVALID_PUBLIC_RST_PACKET     			= 11;
	public static final int QUIC_DECRYPTION_FAILURE            			= 12;
	public static final int QUIC_ENCRYPTION_FAILURE            			= 13;
	public static final int QUIC_PACKET_TOO_LARGE              			= 14;
	public static final int QUIC_PEER_GOING_AWAY               			= 16;
	public static final int QUIC_INVALID_STREAM_ID             			= 17;
	public static final int QUIC_INVALID_PRIORITY              			= 49;
	public static final int QUIC_TOO_MANY_OPEN_STREAMS         			= 18;
	public static final int QUIC_TOO_MANY_AVAILABLE_STREAMS    			= 76;
	public static final int QUIC_PUBLIC_RESET                  			= 19;
	public static final int QUIC_INVALID_VERSION               		    = 20;
	public static final int QUIC_INVALID_HEADER_ID             			= 22;
	public static final int QUIC_INVALID_NEGOTIATED_VALUE      			= 23;
	public static final int QUIC_DECOMPRESSION_FAILURE         			= 24;
	public static final int QUIC_NETWORK_IDLE_TIMEOUT          			= 25;
	public static final int QUIC_HANDSHAKE_TIMEOUT             			= 67;
	public static final int QUIC_ERROR_MIGRATING_ADDRESS       			= 26;
	public static final int QUIC_ERROR_MIGRATING_PORT          			= 86;
	public static final int QUIC_PACKET_WRITE_ERROR            			= 27;
	public static final int QUIC_PACKET_READ_ERROR             			= 51;
	public static final int QUIC_EMPTY_STREAM_FRAME_NO_FIN     			= 50;
	public static final int QUIC_INVALID_HEADERS_STREAM_DATA       		= 56;
	public static final int QUIC_HEADERS_STREAM_DATA_DECOMPRESS_FAILURE = 97;
	
	public static final int QUIC_FLOW_CONTROL_RECEIVED_TOO_MUCH_DATA 	= 59;
	public static final int QUIC_FLOW_CONTROL_SENT_TOO_MUCH_DATA 		= 63;
	public static final int QUIC_FLOW_CONTROL_INVALID_WINDOW 			= 64;
	
	public static final int QUIC_CONNECTION_IP_POOLED 					= 62;
	
	public static final int QUIC_TOO_MANY_OUTSTANDING_SENT_PACKETS     = 68;
	public static final int QUIC_TOO_MANY_OUTSTANDING_RECEIVED_PACKETS 	= 69;
	public static final int QUIC_CONNECTION_CANCELLED                  	= 70;
	public static final int QUIC_BAD_PACKET_LOSS_RATE                  	= 71;
	
	public static final int QUIC_PUBLIC_RESETS_POST_HANDSHAKE          	= 73;
	
	public static final int QUIC_FAILED_TO_SERIALIZE_PACKET            = 75;
	
	public static final int QUIC_TOO_MANY_RTOS                         	= 85;
	                                                             
	public static final int QUIC_HANDSHAKE_FAILED                       = 28;
	public static final int QUIC_CRYPTO_TAGS_OUT_OF_ORDER               = 29;
	public static final int QUIC_CRYPTO_TOO_MANY_ENTRIES                = 30;
	public static final int QUIC_CRYPTO_INVALID_VALUE_LENGTH            = 31;
	public static final int QUIC_CRYPTO_MESSAGE_AFTER_HANDSHAKE_COMPLETE= 32;
	public static final int QUIC_INVALID_CRYPTO_MESSAGE_TYPE            = 33;
	public static final int QUIC_INVALID_CRYPTO_MESSAGE_PARAMETER       = 34;
	public static final int QUIC_INVALID_CHANNEL_ID_SIGNATURE           = 52;
	public static final int QUIC_CRYPTO_MESSAGE_PARAMETER_NOT_FOUND     = 35;
	public static final int QUIC_CRYPTO_MESSAGE_PARAMETER_NO_OVERLAP    = 36;
	public static final int QUIC_CRYPTO_MESSAGE_INDEX_NOT_FOUND         = 37;
	public static final int QUIC_UNSUPPORTED_PROOF_DEMAND               = 94;
	public static final int QUIC_CRYPTO_INTERNAL_ERROR                  = 38;
	public static final int QUIC_CRYPTO_VERSION_NOT_SUPPORTED           = 39;
	public static final int QUIC_CRYPTO_HANDSHAKE_STATELESS_REJECT      = 72;
	public static final int QUIC_CRYPTO_NO_SUPPORT                      = 40;
	public static final int QUIC_CRYPTO_TOO_MANY_REJECTS                = 41;
	public static final int QUIC_PROOF_INVALID                          = 42;
	public static final int QUIC_CRYPTO_DUPLICATE_TAG                   = 43;
	public static final int QUIC_CRYPTO_ENCRYPTION_LEVEL_INCORRECT      = 44;
	public static final int QUIC_CRYPTO_SERVER_CONFIG_EXPIRED           = 45;
	public static final int QUIC_CRYPTO_SYMMETRIC_KEY_SETUP_FAILED      = 53;
	public static final int QUIC_CRYPTO_MESSAGE_WHILE_VALIDATING_CLIENT_HELLO = 54;
	public static final int QUIC_CRYPTO_UPDATE_BEFORE_HANDSHAKE_COMPLETE = 65;
	public static final int QUIC_CRYPTO_CHLO_TOO_LARGE                  = 90;
	public static final int QUIC_VERSION_NEGOTIATION_MISMATCH           = 55;
	public static final int QUIC_BAD_MULTIPATH_FLAG                     = 79;
	public static final int QUIC_MULTIPATH_PATH_DOES_NOT_EXIST  		= 91;
	public static final int QUIC_MULTIPATH_PATH_NOT_ACTIVE    	        = 92;
	
	public static final int QUIC_IP_ADDRESS_CHANGED                     = 80;
	public static final int QUIC_CONNECTION_MIGRATION_NO_MIGRATABLE_STREAMS = 81;
	public static final int QUIC_CONNECTION_MIGRATION_TOO_MANY_CHANGES      = 82;
	public static final int QUIC_CONNECTION_MIGRATION_NO_NEW_NETWORK        = 83;
	public static final int QUIC_CONNECTION_MIGRATION_NON_MIGRATABLE_STREAM = 84;
	
	public static final int QUIC_TOO_MANY_FRAME_GAPS                    = 93;
	public static final int QUIC_STREAM_SEQUENCER_INVALID_STATE         = 95;
	public static final int QUIC_TOO_MANY_SESSIONS_ON_SERVER            = 96;
	
	// This value marks the end of the error code list
	public static final int QUIC_LAST_ERROR                             = 98;
	
	/**
	 * Together with 0, these two codes stop NotifyMsg from calling the error listener for a
	 * TYPE_LIVE_CLOSE event.
	 */
	public static final int QUIC_NORMAL_CLOSED 	= 306;
	public static final int QUIC_PUBLIC_CLOSED 	= 307;
	
	
	/**
	 * Volatile because NotifyMsg reads it without taking lock. Nothing resets it, so once release
	 * runs, start and config stay no-ops and NotifyMsg stops forwarding JSON and close errors for
	 * this instance.
	 */
	private volatile boolean isRelease = false;
	private boolean serverWorkStop = false;
	private Object lock = new Object();

	/**
	 * Static, so one flag covers every instance. It becomes true only after both libraries load,
	 * so after a failure the next constructor tries again.
	 */
	private static volatile boolean mIsLibLoaded = false;

	/**
	 * Synchronized on the class so that two constructors cannot load at the same time. A failure
	 * is caught as Error (where UnsatisfiedLinkError falls) or Exception, logged, and not
	 * rethrown, so construction still succeeds when the libraries are missing.
	 */
	private static void loadLibrariesOnce()
	{
		synchronized (QuicSdk.class)
		{
			if (!mIsLibLoaded)
			{
				try
				{
					Log.e("QuicSdk", "loadlib: begin...");
					// quicsdk is loaded before quicpush; if the second load throws, the flag stays
					// false even though the first library is already loaded.
					System.loadLibrary("quicsdk");
					System.loadLibrary("quicpush");
					mIsLibLoaded = true;
					Log.e("QuicSdk", "loadlib: sucess...");
					return;
				} catch (Error e)
				{
					mIsLibLoaded = false;
				} catch (Exception e)
				{
					mIsLibLoaded = false;
					
				} 
				Log.e("QuicSdk", "loadlib: failed");
			} else
			{
				Log.e("QuicSdk", "loadlib: repeat");
			}
		}
	}
	
	/**
	 * Only loads the libraries; native setup waits for start, config and create.
	 */
	public QuicSdk()
	{
		loadLibrariesOnce();
	}

	/**
	 * Returns silently once release has run; otherwise calls native start while holding lock.
	 */
	public void start()
	{
		Log.e("QuicSdk", "start: begin...");
		// All native entry points are serialized on lock, so start, config, create and release
		// never run at the same time on one instance.
		synchronized (lock)
		{
			if (isRelease)
			{
				return;
			}
			
			quicStart();
			Log.e("QuicSdk", "start: end...");
		}
	}
	
	/**
	 * type is passed to quicConfig as its init argument, which is why the log labels it init.
	 */
	public void config(String param,int type)
	{
		Log.e("QuicSdk", "config: begin...init="+type+",param="+param);
		synchronized (lock)
		{
			if (isRelease) 
			{
				return;
			}
			
			quicConfig(param, type);
			Log.e("QuicSdk", "config: end...");
		}
	}

	/**
	 * 创建 quic 连接, 远端端口为 8443 时为推流, 否则为拉流
	 */
	public void create(String ip, int port,int udp_port,String ip_remote,int port_remot,String qos)
	{
		Log.e("QuicSdk","create: begin..." + port_remot + "," + ip_remote + ";port="+port+",qos="+qos+ (port_remot == 8443?"---push":"---pull"));
		synchronized (lock)
		{
			try 
			{	
				// Resetting this flag means the next release reaches quicRelease.
				serverWorkStop =false;
				// Native code gets a WeakReference, so holding it does not keep this instance
				// alive; after collection NotifyMsg drops the instance's events. create does not
				// check isRelease.
				quicCreate(ip, port, udp_port, ip_remote, port_remot, qos, new WeakReference<QuicSdk>(this));
			} catch (Exception e) 
			{
				// Rethrown unchanged; the only effect of the catch is that the end log line is
				// skipped when creation fails.
				throw e;
			} catch (Error e)
			{
				throw e;
			}
			Log.e("QuicSdk", "create: end...");
		}
	}
	
	/**
	 * 释放连接, 只执行一次
	 */
	public void release()
	{
		Log.e("QuicSdk", "release: begin...");
		synchronized (lock)
		{
			try
			{
				// Second and later calls return here, so the end notification and quicRelease
				// happen at most once per instance.
				if (isRelease)
				{
					return;
				}
				// Set before the end notification, so NotifyMsg stops forwarding events while
				// release finishes.
				isRelease = true;
				try
				{
					// 尚未收到结束通知时补发结束通知
					if (logEnd == null) 
					{
						// Same "{millis}" format the TYPE_LIVE_END case builds, so listeners see
						// one shape whichever path sends the end.
						logEnd = "{" + System.currentTimeMillis() + "}";
    				
						if (notifyJsonListener != null) 
						{
							// Unlike native-delivered notifications, this one passes null as
							// jsonBytes, so a listener must accept a null third argument for
							// TYPE_LIVE_END.
							notifyJsonListener.onNotifyJson(TYPE_LIVE_END, logEnd, null);
						}
					}
				} finally
				{
					// serverWorkStop is only ever reset to false in create, so quicRelease is reached
					// on every first release after create, even when the listener throws.
					if (!serverWorkStop)
					{
						// In the finally block, native release still runs when the listener call
						// above throws.
						quicRelease();
					}
				}
				
			} catch (Exception e)
			{
				// Rethrown unchanged; the catch only skips the end log line.
				throw e;
			} catch (Error e)
			{
				throw e;
			}
			Log.e("QuicSdk", "release: end...");
		}
	}
	
	/** native code, 创建连接 */
	private native void quicCreate(String ip, int port,int udp_port,String ip_remote,int port_remot,String qos, Object weak_this);
	
	/** native code, 启动 */
	private native void quicStart();
	
	// native code, 释放
	private native void quicRelease();
	
	/** native code, 配置quic参数 */
	private native void quicConfig(String config,int init);

	/** native context */
	@SuppressWarnings("unused")
	private long      mNativeContext = 0;
	// 获取状态数据
	public long getBandWidth()
	{
		// Last Bandwith value from a TYPE_LIVE_SPEED event, or 0 before any arrives.
		return mBandwith;
	}

	public int getDirection()
	{
		// Last direction value from a TYPE_LIVE_SPEED event, or 0 before any.
		return mDirection;
	}

	public long getReceiveSize()
	{
		// Returns mSendSize, which holds the SendSpeed value from the latest TYPE_LIVE_UPLOAD
		// event.
		return mSendSize;
	}

	public long getSendSize()
	{
		// Returns mLastSpeed, the LastSpeed value from the latest TYPE_LIVE_UPLOAD event, widened
		// to long.
		return mLastSpeed;
	}
	
	/**
	 * Set when a TYPE_LIVE_PARAMS event arrives.
	 */
	private long mStartTime = 0;
	
	/**
	 * Filled by TYPE_LIVE_PARAMS and reused in logConnected; if TYPE_LIVE_BEGIN comes first, that
	 * summary holds "null" for the IP.
	 */
	private String mServerIp = null;
	private int mServerPort = 0;
	private int mAgentPort = 0;

	private long mTimeCost = 0;
	private long mConnectedTime = 0;
	
	/**
	 * Set on the first TYPE_LIVE_UPLOAD event only; 0 means no upload event yet.
	 */
	private long mFirstSendTime = 0;
	private long mBandwith = 0;
	private long NowBitrate = 0;
	private int mDirection = 0;
	private long mSendSize = 0;
	private long mBufferLen = 0;
	private long mInflight = 0;
	private int  mResend = 0;
	private int  mDelay = 0;
	private int  mLastSpeed = 0;
	private String mConnectionId = null;
	private String mStreamId = null;
	
	private long mCloseTime = 0;
	/**
	 * Filled from SendTotal in the TYPE_LIVE_CLOSE case.
	 */
	private long mSendSizeTotal = 0;
	/**
	 * Set to 0 in the TYPE_LIVE_CLOSE case, so logClosed always carries 0 in its second slot.
	 */
	private long mRecvSizeTotal = 0;
	private int mErrorCode = 0;
	private String mErrorDesc = null;
	/**
	 * null until an end notification is sent; release reads it to decide whether to send one
	 * itself.
	 */
	private String logEnd = null;
	private String logConnected = null;
	private String logStart = null;
	private String logWatch = null;
	private String logClosed = null;
	private String logQuic = null;
	private String logAdapt = null;
	
	/**
	 * Static, so a setter on any instance replaces the listener for all of them, and every
	 * instance's events go to the most recently set listener.
	 */
	static OnInfoListener infoListener;
	static OnErrorListener errorListener;
	static onNotifyJsonListener notifyJsonListener;
	/**
	 * Callback invoked when an info message is available.
	 *
	 */
	public interface OnInfoListener
	{
		/**
		 * type is TYPE_LIVE_LAST, msg is the native errorCode argument, and info is the event's
		 * raw JSON text.
		 */
		void onInfo(int type,int msg,String info);
	}
	/**
	 * Callback invoked when a connection error occurs.
	 *
	 */
	public interface OnErrorListener 
	{
		/**
		 * info is the logClosed summary, error is the native errorCode, and jsonBytes is the raw
		 * JSON byte array.
		 */
		void onError(int type,int error,String info, Object jsonBytes);
	}
	/**
	 * Callback invoked with the JSON notification of each message type.
	 *
	 */
	public interface onNotifyJsonListener  
	{
		/**
		 * info is the summary built for the type, or null for types that build none (connection
		 * ID, stream ID, unmatched types); jsonBytes is the raw bytes, or null when release sends
		 * the end.
		 */
		void onNotifyJson(int type,String info, Object jsonBytes);
	}
	/*
	 * 由 native 层回调, obj 为 JSON 格式的字节数组
	 */
	public static void NotifyMsg(Object weakThiz, int type, int errorCode, int size, Object obj)
	{
		// This is the WeakReference that create passed to quicCreate.
		if (weakThiz == null)
		{
			return;
		}
		QuicSdk sdk = (QuicSdk)((WeakReference)weakThiz).get();
		// The instance was collected, so the event is dropped.
		if (sdk == null) 
		{
			return;	
		}
		String info = null; 
		JSONObject j=null;
		// Local, separate from the field of the same name. It stays null for types that build no
		// summary, so the listener then gets null.
		String logQuic = null;
		try 
		{
			// An event without bytes is ignored entirely, including by the info listener.
			if (obj != null)  
			{
				// The String(byte[]) constructor decodes with the platform default charset.
				info = new String((byte[])obj);
				// Text that is not valid JSON, or a missing key read later with get, throws
				// JSONException to the catch below. Fields set before the failing key keep their
				// new values, and no listener call follows.
				j = new JSONObject(info);
				switch (type) {
				case TYPE_LIVE_PARAMS:

					sdk.mStartTime = System.currentTimeMillis();
					
					sdk.mAgentPort = j.getInt(AGENt_PORT);
					sdk.mServerPort = j.getInt(SERVER_PORT);
					sdk.mServerIp = j.getString(SERVER_IP);
					// Produces "{serverIp,serverPort,agentPort,startMillis}".
					sdk.logStart = "{"+ sdk.mServerIp+","+sdk.mServerPort +"," + sdk.mAgentPort + ","+sdk.mStartTime+ "}";
					logQuic = sdk.logStart;
					break;
				case TYPE_LIVE_UPLOAD:

					// 准备发送数据
					if (sdk.mFirstSendTime == 0) 
					{
						sdk.mFirstSendTime = System.currentTimeMillis();	
					}
					
					// These values come as JSON strings and are parsed here, unlike the SPEED and
					// CLOSE fields, which are read as numbers.
					sdk.mSendSize = Long.parseLong(j.getString(SEND_SPEED));
					sdk.mInflight = Long.parseLong(j.getString(INFLIGHT));
					sdk.mBufferLen = Long.parseLong(j.getString(BUFFER_LEN));
					sdk.mResend = Integer.parseInt(j.getString(RESEND));
					sdk.mDelay = Integer.parseInt(j.getString(DELAY));
					sdk.mLastSpeed = Integer.parseInt(j.getString(LASTSPEED));
					
					sdk.mConnectionId = j.getString(CONNECTIONID);
					sdk.mStreamId = j.getString(STREAMID);
					
					sdk.NowBitrate = Long.parseLong(j.getString("NowBitrate"));			
					// Field order: current bitrate, send speed, buffer length, inflight, resend,
					// delay, current millis, last speed, stream ID, connection ID.
					sdk.logWatch = "{"	+ sdk.NowBitrate + "," + sdk.mSendSize + "," + sdk.mBufferLen
										+ "," + sdk.mInflight + "," + sdk.mResend + "," + sdk.mDelay + "," + System.currentTimeMillis()
										+ "," + sdk.mLastSpeed + "," + sdk.mStreamId + "," + sdk.mConnectionId + "}";
					logQuic = sdk.logWatch;
					break;		
				case TYPE_LIVE_SPEED:

					sdk.mBandwith = j.getLong(BANDWITH);
					sdk.mDirection = j.getInt(DIRECTION);
					sdk.logAdapt = "{"+ sdk.mBandwith+","+ sdk.mDirection +"}";
					logQuic = sdk.logAdapt;
					break;		
				case TYPE_LIVE_CLOSE:    
					   
					sdk.mCloseTime = System.currentTimeMillis();
					
					// The JSON Status goes into mErrorCode, but the listener test below uses the
					// native errorCode argument, which can differ.
					sdk.mErrorCode = j.getInt(STATUS);
					sdk.mErrorDesc = j.getString(STATUS_STR);
					
					sdk.mSendSizeTotal = j.getLong(SEND_TOTAL);
					sdk.mRecvSizeTotal = 0;
					sdk.logClosed = "{"+ sdk.mSendSizeTotal +"," + sdk.mRecvSizeTotal + "," + sdk.mErrorCode + ","+ sdk.mErrorDesc + "," + sdk.mCloseTime + "}";
					logQuic = sdk.logClosed;
					Log.e("QuicSdk", "onError: type:" + type + "; error:" + errorCode + "; info:" + info);
					// The error listener fires only for a nonzero code, before release, and not
					// for 306 or 307. For example, errorCode 303 reaches onError, while 306 is
					// only logged.
					if (errorListener != null && errorCode != 0 && !sdk.isRelease && errorCode != QUIC_NORMAL_CLOSED && errorCode != QUIC_PUBLIC_CLOSED) 
					{
						errorListener.onError(type, errorCode, logQuic, obj);
					}   
					break;	
				case TYPE_LIVE_END:
					// Recording the end here stops release from sending a second end notification.
					sdk.logEnd = "{"+System.currentTimeMillis()+"}";
					logQuic =  sdk.logEnd;
					break;
				case TYPE_LIVE_CONNECTION_ID:
					sdk.mConnectionId = j.getString(CONNECTIONID);
					break;
				case TYPE_LIVE_STREAM_ID:
					sdk.mStreamId = j.getString(STREAMID);
					break;
				case TYPE_LIVE_BEGIN:
					sdk.mConnectedTime = System.currentTimeMillis();
					sdk.mTimeCost = j.getLong(CONN_DELAY);
					// Produces "{serverIp,connDelay,connectedMillis}", with the IP taken from the
					// earlier TYPE_LIVE_PARAMS event.
					sdk.logConnected = "{"+sdk.mServerIp+","+sdk.mTimeCost+","+sdk.mConnectedTime+"}";
					logQuic = sdk.logConnected;
					break;
				// MSG_TYPE_INFO has the same value, so info messages also land here; they go to
				// the info listener with the raw JSON and are excluded from the JSON listener
				// below.
				case  TYPE_LIVE_LAST:
					Log.e("QuicSdk", "onInfo: type:" + type + "; msg:" + errorCode + "; info:" + info);
					if (infoListener != null) 
					{
						infoListener.onInfo(type, errorCode, info);
					}
					break;
				default:
					break;
				}
				// Every type other than TYPE_LIVE_LAST reaches the JSON listener before release,
				// so a close event can reach both the error and JSON listeners.
				if (type != TYPE_LIVE_LAST && notifyJsonListener != null && !sdk.isRelease) 
				{
					notifyJsonListener.onNotifyJson(type, logQuic, obj);
				}
			}
		} catch (JSONException e) 
		{
			info = null;
			j = null;
			e.printStackTrace();
		}
		
	}
	
	public void setOnInfoCompleteListener(OnInfoListener listener) 
	{
		// Assigns the shared static field; null stops info callbacks for all instances.
		infoListener = listener;
	}
	
	public void setOnErrorCompleteListener(OnErrorListener listener) 
	{
		// Assigns the shared static field; null stops error callbacks for all instances.
		errorListener = listener;
	}
	
	public void setOnNotifyJsonCompleteListener(onNotifyJsonListener listener) 
	{
		// Assigns the shared static field; null stops JSON notifications, including the one
		// release sends.
		notifyJsonListener = listener;
	}
}
