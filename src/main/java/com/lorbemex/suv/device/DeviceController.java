/*
 * Keeps one login session to a networked video device and supervises 64 live channels, 64 playback
 * channels and a single voice session shared by all instances, all through P2pClient calls. A task
 * scheduled every second does the supervision. checkChannels starts, adjusts or stops each live
 * stream from its peer, streamOpen, status and timestamps, and the tick then does the same for
 * playback and starts or stops voice from voiceEnabled. Client calls that block run on
 * DeviceManager.executor. The stream ids that starts return go into fixed 64-slot request tables,
 * so later stops and controls can find them by channel and session handle. Configuration fetches
 * and sets post Message objects to handler, which hands them to the P2PListener stored for the
 * channel in arg2. Nothing is started until login() has set DEVICE_STATUS_LOGINED.
 */
package com.lorbemex.suv.device;

import android.os.Handler;
import android.os.Message;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceBasicInfo;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.suv.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public final class DeviceController {
	/**
	 * Tag passed to FileLogger for this class's log lines.
	 */
	public static String TAG = "Hisee:Device";
	/**
	 * Static, so one voice session exists across all controllers; -1 means none, and sendVoiceData
	 * drops data while it is -1.
	 */
	static int voiceSessionId = -1;
	/**
	 * Static voice state shared by all controllers; each new controller resets it to STOPED in its
	 * constructor.
	 */
	static ChannelStatus voiceStatus;
	/**
	 * Date used by request type 11 in postRequest; the fields are read when the queued task runs,
	 * not when the request is posted.
	 */
	int searchYear;
	int searchMonth;
	int searchDay;
	/**
	 * Read and written only through the synchronized getDeviceStatus and setDeviceStatus.
	 */
	private DeviceStatus deviceStatus;
	/**
	 * The tick only stops voice when this equals the controller running it, and it is cleared once
	 * voice stops.
	 */
	public static DeviceController voiceDevice;
	/**
	 * One ChannelInfo per live channel number 0 to 63, filled by initChannels; checkChannels reads
	 * peer, streamOpen, status, startTime and endTime from it.
	 */
	public Vector<ChannelInfo> channels = new Vector<ChannelInfo>();
	/**
	 * Playback counterpart of channels, indexed the same way and scanned by the constructor's
	 * tick.
	 */
	Vector<ChannelInfo> playbackChannels = new Vector<ChannelInfo>();
	/**
	 * In a request slot, inUse 1 marks it taken, streamId holds the stream id the client returned
	 * and channel holds the channel number.
	 */
	private Vector<ChannelSlot> liveRequests = new Vector<ChannelSlot>();
	/**
	 * Same slot layout and rules as liveRequests, for playback stream ids.
	 */
	private Vector<ChannelSlot> playbackRequests = new Vector<ChannelSlot>();
	/**
	 * One listener per channel index, null until postRequest stores one; handler reads it by
	 * message arg2.
	 */
	private Vector<P2PListener> listeners = new Vector<P2PListener>();
	/**
	 * Below 0 while there is no login. Request slots match on their owner's sessionHandle, so
	 * slots are only found while the handle is unchanged.
	 */
	public int sessionHandle = -1;
	/**
	 * Number of live start or stop calls in flight, capped at 4 by reservePacketSlot and reset to
	 * 0 by login and logout.
	 */
	private int packetCount = 0;
	public boolean voiceEnabled = false;
	/**
	 * Counted from 1: the voice start passes voiceChannel - 1 to the client.
	 */
	public int voiceChannel = 0;
	public String deviceName;
	public String deviceAddress;
	String username;
	String password;
	public int port;
	/**
	 * Grows by one timestamped line on each successful connect and each logout.
	 */
	String logText = "";

	/**
	 * Stores the connection parameters, builds the 64-entry tables, then schedules the supervision
	 * tick with no initial delay.
	 */
	public DeviceController(String name, String address, String username,
			String password, int port) {
		setDeviceStatus(DeviceStatus.DEVICE_STATUS_INIT);
		voiceStatus = ChannelStatus.CH_STATUS_STOPED;
		deviceName = name;
		deviceAddress = address;
		this.username = username;
		this.password = password;
		this.port = port;
		// Must run before the tick is scheduled, since every scan calls get(0) to get(63) on these
		// vectors.
		initChannels();
		// Every second: supervise live channels, playback channels and the voice session.
		DeviceManager.scheduler.scheduleAtFixedRate(new Runnable() {
			public final void run() {
				checkChannels();
				final DeviceController controller = DeviceController.this;
				// Sampled once per tick, so every channel in this pass is judged against the same
				// time.
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// A playback channel with no peer but streamOpen set is stopped once more than 3 s
				// have passed since endTime. endTime is not refreshed here, so the stop is queued
				// every second, and the task skips it unless the channel is still STARTED.
				for (int i = 0; i < 64; i++) {
					final int channel = i;
					if (controller.playbackChannels.get(channel).peer == null) {
						if (controller.playbackChannels.get(channel).streamOpen == 0) {
							continue;
						} else if (currentTime
								- controller.playbackChannels.get(channel).endTime > 3000L) {
							System.out.println("device=" + controller.deviceName
									+ " ch=" + channel
									+ " 正常断开回放连接");
							DeviceManager.executor.execute(new Runnable() {
								public final void run() {
									// Login and status are checked again on the executor, because
									// either may have changed between queuing and running.
									if (controller.getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINED
											&& controller.playbackChannels.get(
													channel).status == ChannelStatus.CH_STATUS_STARTED) {
										controller
												.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STOPING);
										int result = P2pClient
												.Network_ClientStopPlayback(controller
														.findPlaybackStream(
																channel,
																controller));
										// The values 0, -7, -1 and -9 all count as stopped. Any
										// other value puts the status back to STARTED, so a later
										// tick queues the stop again.
										if (result == 0
												|| result == -7
												|| result == -1
												|| result == -9) {
											System.err.println("device = "
													+ controller.deviceName
													+ " ch ="
													+ channel
													+ " stopPlayvback success, ret = "
													+ result);
											controller
													.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STOPED);
											controller
													.playbackChannels.get(channel).streamOpen = 0;
											controller
													.playbackChannels.get(channel).errorCode = 0;
											controller.removePlaybackRequest(
													channel, controller);
										} else {
											controller
													.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STARTED);
										}
									}

								}
							});
						}
					} else {
						// streamOpen 1 marks a started stream. Within 15 s of startTime, a request
						// flagged by seekPending is sent as control command 10 at the stored start
						// time; after 15 s the stream is stopped.
						if (controller.playbackChannels.get(channel).streamOpen == 1) {
							if (currentTime
									- controller.playbackChannels.get(channel).startTime <= 15000L) {
								if(controller.playbackChannels.get(channel).seekPending){
									System.out.println("device=" + controller.deviceName
											+ " ch=" + channel
											+ " 录像回放跳转");
									DeviceManager.executor.execute(new Runnable() {
										public final void run() {
											// When the stream can no longer be controlled, the
											// pending seek and frameCount are dropped without
											// calling the client.
											if (controller.getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
												controller.playbackChannels.get(channel).seekPending = false;
												controller.playbackChannels.get(channel).frameCount = 0;
												logCaller();
												return;
											}
											if (controller.playbackChannels.get(channel).status != ChannelStatus.CH_STATUS_STARTED) {
												controller.playbackChannels.get(channel).seekPending = false;
												controller.playbackChannels.get(channel).frameCount = 0;
												logCaller();
												return;
											}
											// seekPending is cleared before the call, so a failed
											// control is only logged and not sent again.
											controller.playbackChannels.get(channel).seekPending = false;
											int result = P2pClient.Network_ClientPlaybackControl(
													controller.findPlaybackStream(channel, controller),
													10, 
													controller.playbackChannels.get(channel).playbackTime.startYear,
													controller.playbackChannels.get(channel).playbackTime.startMonth,
													controller.playbackChannels.get(channel).playbackTime.startDay,
													controller.playbackChannels.get(channel).playbackTime.startHour,
													controller.playbackChannels.get(channel).playbackTime.startMinute,
													controller.playbackChannels.get(channel).playbackTime.startSecond);
											if(result != 0){
												System.out.println("operation playback failed , ret =" + result);
											}
											// frameCount is reset after each seek attempt, whether
											// or not it succeeded.
											controller.playbackChannels.get(channel).frameCount = 0;
										}
									});
								}
							} else {
								System.out.println("device=" + controller.deviceName
										+ " ch=" + channel
										+ " 没有数据，断开回放连接");
								// Same stop sequence as the no-peer case above. Here startTime is
								// not refreshed, so the stop is queued again on every tick until
								// status leaves STARTED.
								DeviceManager.executor.execute(new Runnable() {
									public final void run() {
										if (controller.getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINED
												&& controller.playbackChannels
														.get(channel).status == ChannelStatus.CH_STATUS_STARTED) {
											controller.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STOPING);
											
											int result = P2pClient.Network_ClientStopPlayback(
													controller.findPlaybackStream(channel, controller));
											if (result == 0
													|| result == -7
													|| result == -1
													|| result == -9) {
												System.err.println("device = "
														+ controller.deviceName
														+ " ch ="
														+ channel
														+ " stopPlayvback success, ret = " + result);
												controller.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STOPED);
												controller.playbackChannels.get(channel).streamOpen = 0;
												controller.playbackChannels.get(channel).errorCode = 0;
												controller.removePlaybackRequest(channel, controller);
											} else {
												controller.setPlaybackStatus(channel, ChannelStatus.CH_STATUS_STARTED);
											}
										}
									}
								});
								continue;
							}
						}
						// Only a channel that has a peer and has not started (streamOpen 0) gets a
						// new playback start.
						if (controller.playbackChannels.get(channel).streamOpen != 0) {
							continue;
						}
						System.out.println("device=" + controller.deviceName
								+ " ch=" + channel
								+ " 开始连接");
						// startPlayback checks login and STOPED itself. While a start is in
						// progress, the extra starts queued by later ticks return at once.
						DeviceManager.executor.execute(new Runnable() {
							public final void run() {
								controller.startPlayback(channel);
							}
						});
					}
				}
				// While voice is enabled, each tick tries to start it. The task acts only when
				// logged in and voice is STOPED, and it marks STARTING first so later ticks skip
				// it; a failed start goes back to STOPED so a later tick tries again.
				if (controller.voiceEnabled) {
					DeviceManager.executor.execute(new Runnable() {
						public final void run() {
							if (controller.getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINED
									&& voiceStatus == ChannelStatus.CH_STATUS_STOPED) {
								voiceStatus = ChannelStatus.CH_STATUS_STARTING;
								System.out.println("device  " + controller.deviceName + "start voice");
								// Voice is started on the whole session; a non-negative result
								// becomes the shared voiceSessionId.
								int result = P2pClient.Network_ClientStartVoice(
												controller.sessionHandle,
												controller.voiceChannel - 1);
								if (result >= 0) {
									voiceSessionId = result;
									voiceStatus = ChannelStatus.CH_STATUS_STARTED;
									System.out.println("device=" + controller.deviceName + " start voice  success ,ret =" + result);
								} else {
									voiceStatus = ChannelStatus.CH_STATUS_STOPED;
								}
							}
						}
					});
				} else {
					// Stop only when a voice session exists and belongs to this controller, so one
					// controller does not end another's voice.
					if (voiceSessionId != -1 && voiceDevice == controller) {
						DeviceManager.executor.execute(new Runnable() {
							public final void run() {
								if (controller.getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINED) {
									// Only a STARTED session is stopped; STARTING or STOPING means
									// another task is already working on it.
									if (voiceStatus != ChannelStatus.CH_STATUS_STARTED) {
										return;
									}
									voiceStatus = ChannelStatus.CH_STATUS_STOPING;
									int result = P2pClient.Network_ClientStopVoice(voiceSessionId);
									if(result == 0){
										voiceDevice = null;
										voiceSessionId = -1;
									} else {
										voiceStatus = ChannelStatus.CH_STATUS_STARTED;
										return;
									}
								} else {
									// Without a login there is nothing to stop on the device, so
									// only the shared voice fields are cleared.
									System.out.println("stopVoice,but device not login");
									voiceSessionId = -1;
									voiceDevice = null;
								}
								// Reached after a successful stop or after the no-login branch; a
								// failed stop has already returned with STARTED.
								voiceStatus = ChannelStatus.CH_STATUS_STOPED;
							}
						});
					}
				}
			}
		}, 0L, 1L, TimeUnit.SECONDS);
	}

	/**
	 * Element 1 of a fresh stack trace is the method that called logCaller (for the tasks here,
	 * the anonymous run method). Its class, method and line go to FileLogger under errorPrint.
	 */
	public static void logCaller() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		FileLogger.logError("errorPrint", caller.getClassName() + 
				"  method :" + caller.getMethodName() + 
				"   Line:" + caller.getLineNumber());
	}

	/**
	 * Sends the key event on the executor and discards the client's result, so callers get no
	 * success or failure.
	 */
	public static void remoteControl(final int session, final int key,
			final int pressed) {
		DeviceManager.executor.execute(new Runnable() {
			public final void run() {
				P2pClient.Network_ClientRemoteControl(session, key, pressed);
			}
		});
	}

	/**
	 * Takes the first free slot of 64. When all are in use, nothing is recorded and findLiveStream
	 * later returns -1 for this channel.
	 */
	private synchronized void addLiveRequest(int streamId, int channel,
			DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).inUse == 0) {
				liveRequests.get(i).inUse = 1;
				liveRequests.get(i).streamId = streamId;
				liveRequests.get(i).endIndex = 0;
				liveRequests.get(i).channel = channel;
				liveRequests.get(i).owner = controller;
				return;
			}
		}
	}

	private synchronized void setLiveStatus(int channel, ChannelStatus status) {
		channels.get(channel).status = status;
	}

	/**
	 * Frees only the first slot matching both the channel and the owner's sessionHandle.
	 */
	private synchronized void removeLiveRequest(int liveChannel,
			DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).inUse == 1
					&& liveRequests.get(i).channel == liveChannel
					&& liveRequests.get(i).owner.sessionHandle == controller.sessionHandle) {
				liveRequests.get(i).inUse = 0;
				liveRequests.get(i).streamId = -1;
				liveRequests.get(i).endIndex = 0;
				liveRequests.get(i).channel = 0;
				return;
			}
		}
	}

	public static void sendVoiceData(final int encodeType,
			final byte[] buffer, final int length) {
		// Reads the shared id once into a local, so a stop that sets it to -1 after the check
		// cannot make this send to -1.
		int sessionId = voiceSessionId;
		if (sessionId == -1) {
			return;
		}
		P2pClient.Network_ClientSendVoiceData(sessionId, encodeType, buffer, length);
	}

	private synchronized void setDeviceStatus(DeviceStatus status) {
		this.deviceStatus = status;
	}

	/**
	 * Returns -1 when no slot matches, and that value is then passed straight to the client's stop
	 * or control call.
	 */
	private synchronized int findLiveStream(int liveChannel,
			DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).inUse == 1
					&& liveRequests.get(i).channel == liveChannel
					&& liveRequests.get(i).owner.sessionHandle == controller.sessionHandle) {
				return liveRequests.get(i).streamId;
			}
		}
		return -1;
	}

	/**
	 * First-free-slot insert, as in addLiveRequest; when all 64 are full the stream id is not
	 * kept.
	 */
	private synchronized void addPlaybackRequest(int streamId,
			int channel, DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (playbackRequests.get(i).inUse == 0) {
				playbackRequests.get(i).inUse = 1;
				playbackRequests.get(i).streamId = streamId;
				playbackRequests.get(i).endIndex = 0;
				playbackRequests.get(i).channel = channel;
				playbackRequests.get(i).owner = controller;
				return;
			}
		}
	}

	private synchronized void setPlaybackStatus(int channel, ChannelStatus status) {
		playbackChannels.get(channel).status = status;
	}

	/**
	 * Frees the first playback slot matching the channel and the owner's sessionHandle.
	 */
	final synchronized void removePlaybackRequest(int channel,
			DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (playbackRequests.get(i).inUse == 1
					&& playbackRequests.get(i).channel == channel
					&& playbackRequests.get(i).owner.sessionHandle == controller.sessionHandle) {
				playbackRequests.get(i).inUse = 0;
				playbackRequests.get(i).streamId = -1;
				playbackRequests.get(i).endIndex = 0;
				playbackRequests.get(i).channel = 0;
				return;
			}
		}
	}

	/**
	 * Gives -1 when no slot matches; the stop and seek calls then pass -1 to the client.
	 */
	final synchronized int findPlaybackStream(int playbackChannel,
			DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (playbackRequests.get(i).inUse == 1
					&& playbackRequests.get(i).channel == playbackChannel
					&& playbackRequests.get(i).owner.sessionHandle == controller.sessionHandle) {
				return playbackRequests.get(i).streamId;
			}
		}
		return -1;
	}

	/**
	 * Builds the timestamp that starts each logText line, in yyyy-MM-dd HH:mm:ss form.
	 */
	private static String currentTimestamp() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(calendar.getTime());
	}

	/**
	 * Synchronized, so only one queued start for a channel can pass the STOPED check and set
	 * STARTING. The lock is held through the client call, so this controller's other synchronized
	 * methods wait until it returns.
	 */
	final synchronized void startPlayback(int playbackChannel) {
		if (getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
			return;
		}
		if (playbackChannels.get(playbackChannel).status != ChannelStatus.CH_STATUS_STOPED) {
			return;
		}
		setPlaybackStatus(playbackChannel, ChannelStatus.CH_STATUS_STARTING);
		int result = P2pClient.Network_ClientStartPlaybackEx(
				sessionHandle, playbackChannel,  
				playbackChannels.get(playbackChannel).playbackTime.startYear,
				playbackChannels.get(playbackChannel).playbackTime.startMonth, 
				playbackChannels.get(playbackChannel).playbackTime.startDay, 
				playbackChannels.get(playbackChannel).playbackTime.startHour, 
				playbackChannels.get(playbackChannel).playbackTime.startMinute, 
				playbackChannels.get(playbackChannel).playbackTime.startSecond);
		// A non-negative result is the stream id. streamOpen 1 makes the scan treat the channel as
		// running.
		if (result >= 0) {
			System.out.println("device " + deviceName + " ch " + playbackChannel
					+ "  start playback success , ret = " + result);
			setPlaybackStatus(playbackChannel, ChannelStatus.CH_STATUS_STARTED);
			playbackChannels.get(playbackChannel).streamOpen = 1;
			addPlaybackRequest(result, playbackChannel, this);
			return;
		} else if (result == -1000) {
			setPlaybackStatus(playbackChannel, ChannelStatus.CH_STATUS_NO_RIGHT);
			return;
		} else if(result == -1001) { 
			setPlaybackStatus(playbackChannel, ChannelStatus.CH_STATUS_DISABLE);
			return;
		}
		System.out.println("device " + deviceName + " start live ch " + playbackChannel
				+ " failed ret =" + result + "_pDev = " + sessionHandle);
		// Any other failure goes back to STOPED, so the next tick queues another start.
		setPlaybackStatus(playbackChannel, ChannelStatus.CH_STATUS_STOPED);
	}

	/**
	 * Creates 64 entries in each vector plus 64 null listeners; every loop and index here assumes
	 * exactly these sizes.
	 */
	private synchronized void initChannels() {
		for (int i = 0; i < 64; i++) {
			ChannelInfo info = new ChannelInfo();
			ChannelSlot slot = new ChannelSlot();
			slot.owner = this;
			channels.add(info);
			liveRequests.add(slot);
			ChannelInfo playbackInfo = new ChannelInfo();
			ChannelSlot playbackSlot = new ChannelSlot();
			slot.owner = this;
			playbackChannels.add(playbackInfo);
			playbackRequests.add(playbackSlot);
			listeners.add(null);
		}

	}

	final synchronized DeviceStatus getDeviceStatus() {
		return deviceStatus;
	}

	// Returns true when four requests are already in flight; otherwise reserves one.
	private synchronized boolean reservePacketSlot() {
		if (packetCount >= 4) {
				return true;
		}
		packetCount++;
		FileLogger.logError(DeviceController.TAG, "device " + deviceName + 
				"plusPacketCount m_send_packet_count=" + packetCount);
		return false;
	}

	/**
	 * Called straight after the client call returns, whatever its result, so each slot reserved is
	 * given back once.
	 */
	private synchronized void releasePacketSlot() {
		packetCount--;
		FileLogger.logError(DeviceController.TAG, "device " + deviceName + 
				"minutePacketCount m_send_packet_count=" + packetCount);
	}

	private synchronized int getPacketCount() {
		return packetCount;
	}

	/**
	 * The whole scan holds this controller's lock. A full packet budget or a missing login ends
	 * the scan for this tick with return, while a wrong status only skips that channel.
	 */
	private void checkChannels() {
		synchronized (this) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			for (int i = 0; i < 64; i++) {
				if (channels.get(i).peer == null) {
					if (channels.get(i).streamOpen == 0) {
						continue;
					} else if (currentTime - channels.get(i).endTime > 3000L) {
						// endTime is moved to now before the checks, so the next stop try for this
						// channel waits past 3000 ms again. For example, a try at t=10000 ms means
						// the next one comes at the tick near t=14000.
						channels.get(i).endTime = currentTime;
						FileLogger.logInfo(DeviceController.TAG, "device " + deviceName 
								+ " ch=" + i + " 正常断开连接");
						// Checked again when the task runs, since the budget can fill between this
						// check and the executor.
						if (getPacketCount() >= 4) {
							FileLogger.logError(DeviceController.TAG, "device " + deviceName 
									+ " stop live ch " + i + " skip, send packet大于4, m_send_packet_count=" + packetCount);
							logCaller();
							return;
						}
						if (getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
							FileLogger.logError(DeviceController.TAG, "device " + deviceName 
									+ " stop live ch " + i + " skip, not login   _deviceStatus =" + getDeviceStatus());
							logCaller();
							return;
						}
						if (channels.get(i).status != ChannelStatus.CH_STATUS_STARTED) {
							FileLogger.logError(DeviceController.TAG, "device " + deviceName 
									+ " stop live ch " + i + " skip, status  =" + channels.get(i).status);
							logCaller();
							continue;
						}
						final int channel = i;
						final DeviceController controller = this;
						DeviceManager.executor.execute(new Runnable() {
							public final void run() {
								// If the budget filled in the meantime, the task does nothing:
								// status stays STARTED and streamOpen stays 1, so the stop is
								// retried after the next 3 s wait.
								if (reservePacketSlot()) {
									System.err.println("device " + controller.deviceName 
											+ " stop live ch: " + channel + " delay,  m_send_packet_count="
											+ controller.packetCount + "   return");
									return;
								}
								// STOPING during the call keeps other paths from acting on this
								// channel, since they require STARTED or STOPED.
								setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPING);
								System.err.println("device " + controller.deviceName 
										+ " stop live ch: " + channel + "start,  m_send_packet_count=" + packetCount);
								int result;
								result = P2pClient.Network_ClientStopLive(controller.findLiveStream(channel, controller));
								releasePacketSlot();
								if (result == 0 || result == -7 || result == -1
										|| result == -9) {
									System.err.println("device "
											+ controller.deviceName + " stop live ch: " + channel
											+ "success, ret = " + result + " m_send_packet_count=" + packetCount);
									setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPED);
									// Resetting streamOpen to 0 and freeing the slot returns the
									// channel to the no-peer branch, which then ignores it.
									channels.get(channel).streamOpen = 0;
									channels.get(channel).errorCode = 0;
									channels.get(channel).channelIndex = 0;
									removeLiveRequest(channel, controller);
								} else {
									System.err.println("device "
											+ controller.deviceName + " stop live ch: " + channel
											+ "fail, ret = " + result);
									// On failure the channel is marked started again with
									// streamOpen 1, so the next scan retries the stop.
									setLiveStatus(channel, ChannelStatus.CH_STATUS_STARTED);
									channels.get(channel).streamOpen = 1;
								}
							}
						});
					}
				} else {
					// Within 15 s of a start, a pending change flagged by controlPending is sent
					// with the stored controlCommand and controlValue. After 15 s the stream is stopped.
					if (channels.get(i).streamOpen == 1) {
						if (currentTime - channels.get(i).startTime <= 15000L) {
							if (channels.get(i).controlPending) {
								FileLogger.logInfo(DeviceController.TAG, "device " + deviceName 
										+ " ch=" + i + " 操作数据流");
								// controlPending is cleared before queuing, so the change is sent once
								// unless the call fails and sets it again.
								channels.get(i).controlPending = false;
								final int channel = i;
								final DeviceController controller = this;
								DeviceManager.executor.execute(new Runnable() {
											public final void run() {
												if (controller.getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
													FileLogger.logError(DeviceController.TAG, "device " 
																	+ controller.deviceName
																	+ " liveControl ch "
																	+ channel
																	+ " skip, not login   _deviceStatus ="
																	+ controller.getDeviceStatus());
													return;
												}
												if (controller.channels.get(channel).status != ChannelStatus.CH_STATUS_STARTED) {
													FileLogger.logError(DeviceController.TAG, "device " 
																	+ controller.deviceName
																	+ " liveControl ch "
																	+ channel
																	+ " skip, status  ="
																	+ controller.channels.get(channel).status);
													return;
												}
												int result = P2pClient.Network_ClientLiveControl(
																controller.findLiveStream(channel, controller),
																controller.channels.get(channel).controlCommand,
																controller.channels.get(channel).controlValue);
												// Unlike the stop calls, 0 and positive 7 count as
												// success here, and the stored command and value
												// are then cleared.
												if (result == 0 || result == 7) {
													FileLogger.logError(DeviceController.TAG, "device " 
																	+ controller.deviceName
																	+ " liveControl ch "
																	+ channel
																	+ " success  ret=" + result);
													controller.channels.get(channel).controlCommand = 0;
													controller.channels.get(channel).controlValue = 0;
												} else {
													// Setting controlPending again makes the next tick
													// inside the 15 s window resend the same command and
													// value.
													logCaller();
													controller.channels.get(channel).controlPending = true;
												}
											}
								});
							}
							continue;
						} else {
							// startTime is moved to now, so a stop that fails or is skipped is
							// tried again only after another 15 s window. For example, a start at
							// t=0 is stopped at about t=16000, and if that fails, again at about
							// t=32000.
							channels.get(i).startTime = currentTime;
							FileLogger.logInfo(DeviceController.TAG, "device " + deviceName
										+ " ch=" + i + " 没有数据，断开连接");
							// Same budget, login and status guards as the no-peer stop; the first
							// two end the whole scan.
							if (getPacketCount() >= 4) {
								FileLogger.logError(DeviceController.TAG, "device " + deviceName 
										+ " stop live ch " + i + " skip, send packet大于4, m_send_packet_count=" + packetCount);
								logCaller();
								return;
							}
							if (getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
								FileLogger.logError(DeviceController.TAG, "device " + deviceName 
										+ " stop live ch " + i + " skip, not login   _deviceStatus =" + getDeviceStatus());
								logCaller();
								return;
							}
							if (channels.get(i).status != ChannelStatus.CH_STATUS_STARTED) {
								FileLogger.logError(DeviceController.TAG, "device " + deviceName 
										+ " stop live ch " + i + " skip, status  =" + channels.get(i).status);
								logCaller();
								continue;
							}
							final int channel = i;
							final DeviceController controller = this;
							DeviceManager.executor.execute(new Runnable() {
								public final void run() {
									if (reservePacketSlot()) {
										System.err.println("device " + controller.deviceName 
												+ " stop live ch: " + channel + " delay,  m_send_packet_count=" + controller.packetCount + "   return");
										return;
									}
									setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPING);
									System.err.println("device " + controller.deviceName 
											+ " stop live ch: " + channel + "start,  m_send_packet_count=" + packetCount);
									int result = P2pClient.Network_ClientStopLive(controller.findLiveStream(channel, controller));
									releasePacketSlot();
									if (result == 0 || result == -7 || result == -1|| result == -9) {
										System.err.println("device "
												+ controller.deviceName + " stop live ch: " + channel
												+ "success, ret = " + result + " m_send_packet_count=" + controller.packetCount);
										setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPED);
										channels.get(channel).streamOpen = 0;
										channels.get(channel).errorCode = 0;
										channels.get(channel).channelIndex = 0;
										removeLiveRequest(channel, controller);
									} else {
										System.err.println("device "
												+ controller.deviceName + " stop live ch: " + channel
												+ "fail, ret = " + result);
										setLiveStatus(channel, ChannelStatus.CH_STATUS_STARTED);
										channels.get(channel).streamOpen = 1;
									}
								}
							});
							continue;
						}
					}
					// At this point streamOpen is never 1, so any value other than 0 leaves the
					// channel alone.
					if (channels.get(i).streamOpen != 0) {
						continue;
					}
					FileLogger.logInfo(DeviceController.TAG, "device " + deviceName
							+ " ch=" + i + " 开始连接");
					// A full budget ends the scan, so channels after this one wait for a later
					// tick.
					if (getPacketCount() >= 4) {
						FileLogger.logError(DeviceController.TAG, "device " + deviceName 
								+ " start live ch " + i + " skip, send packet大于, m_send_packet_count=" + packetCount);
						logCaller();
						return;
					}
					if (getDeviceStatus() != DeviceStatus.DEVICE_STATUS_LOGINED) {
						FileLogger.logError(DeviceController.TAG, "device " + deviceName 
								+ " start live ch " + i + " skip, not login   _deviceStatus =" + getDeviceStatus());
						return;
					}
					// Only STOPED channels start; NO_RIGHT, DISABLE and in-progress states are
					// left alone.
					if (channels.get(i).status != ChannelStatus.CH_STATUS_STOPED) {
						FileLogger.logError(DeviceController.TAG, "device " + deviceName 
								+ " start live ch " + i + " skip, status  =" + channels.get(i).status);
						continue;
					}
					final int channel = i;
					final DeviceController controller = this;
					// Marked STARTING before queuing, so a tick that comes before the task runs
					// does not queue a second start.
					setLiveStatus(channel, ChannelStatus.CH_STATUS_STARTING);
					DeviceManager.executor.execute(new Runnable() {
						public final void run() {
							// Channel 0 is requested from the device as 256.
							int liveChannel = channel;
							if (liveChannel == 0) {
								liveChannel = 256;
							}
							// The budget is checked on the executor as for the stops; when it is
							// full the channel goes back to STOPED so a later tick starts it.
							if (reservePacketSlot()) {
								System.err.println("device " + controller.deviceName 
										+ " start live ch " + channel + " delay  m_send_packet_count=" + controller.packetCount + "    return");
								controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPED);
								return;
							}
							// STARTING is set again after the slot is reserved, since the
							// budget-full path above may have reset it to STOPED.
							controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_STARTING);
							System.err.println("device " + controller.deviceName 
									+ " start live ch " + channel + " start  m_send_packet_count=" + controller.packetCount);
							// streamIndex from the channel's ChannelInfo is passed to the client
							// unchanged.
							int result = P2pClient.Network_ClientStartLive(controller.sessionHandle, liveChannel, controller.channels.get(channel).streamIndex);
							releasePacketSlot();
							// A non-negative result is the stream id. startTime is stamped here,
							// so the 15 s window counts from the successful start.
							if (result >= 0) {
								System.err.println("device "
										+ controller.deviceName + " start live ch " + channel
										+ " success ret =" + result + "  m_send_packet_count=" + controller.packetCount);
								controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_STARTED);
								controller.channels.get(channel).startTime = 
										Calendar.getInstance().getTimeInMillis();
								controller.channels.get(channel).streamOpen = 1;
								controller.addLiveRequest(result, channel, controller);
							} else if (result == -1000) {
								FileLogger.logError(DeviceController.TAG, "device "
										+ controller.deviceName + " start live ch " + channel    
										+ " failed eRetFailNoRight ret =" + result + "_pDev = " + controller.sessionHandle);
								// Like playback, NO_RIGHT and DISABLE stay until login or logout
								// resets the channel to STOPED.
								controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_NO_RIGHT);
							} else if (result == -1001) { 
								FileLogger.logError(DeviceController.TAG, "device " + controller.deviceName + 
										" start live ch " + channel + " failed eRetFailChannelDisabled ret =" + result + "_pDev = "
										+ controller.sessionHandle);
								controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_DISABLE);
							} else {
								FileLogger.logError(DeviceController.TAG, "device " + controller.deviceName + 
										" start live ch " + channel + " failed ret =" + result + "_pDev = "
										+ controller.sessionHandle);
								controller.setLiveStatus(channel, ChannelStatus.CH_STATUS_STOPED);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Records the listener for this channel, then fetches on the executor and posts to handler
	 * with what set to requestType and arg2 set to the channel. A channel of 0 or below shares
	 * listener slot 0, and one above 63 throws from Vector.set.
	 */
	public final void postRequest(int requestType, int liveChannel,
			P2PListener listener) {
		int listenerIndex = liveChannel;
		if (liveChannel <= 0) {
			listenerIndex = 0;
		}
		listeners.set(listenerIndex, listener); 
		final int what = requestType;
		final int channel = liveChannel;
		DeviceManager.executor.execute(new Runnable() {
			public final void run() {
				// Obtaining the message from handler makes sendToTarget deliver it to this
				// controller's handler.
				Message message = Message.obtain(handler);
				message.what = what;
				message.arg2 = channel;
				// Wait up to about ten seconds for a login session.
				int connectAttempt = 0;
				while (sessionHandle < 0) {
					// The count is checked before each sleep, so failure comes after 11 one-second
					// sleeps. It is sent with arg1 7 and no result object.
					if (connectAttempt > 10) {
						message.obj = null;
						message.arg1 = 7;
						message.sendToTarget();
						return;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException localInterruptedException) {
						localInterruptedException.printStackTrace();
					}
					connectAttempt++;
				}
				Object obj;
				// Types 1, 4 and unknown types send the message with obj left null. Types 9, 5,
				// 11, 2 and 19 send the client's result in obj and leave arg1 unset.
				switch (what) {
				case 1:
				case 4:
				default:
					break;
				case 3:
					System.out.println("获取设备基本信息 " + deviceName);
					obj = P2pClient.Network_ClientGetDeviceConfig(sessionHandle);
					message.obj = obj;
					// arg1 6 marks a non-null device config and 7 a null one; handler's case 3
					// treats only 6 as success.
					if (message.obj != null)
						message.arg1 = 6;
					else {
						message.arg1 = 7;
					}
					break;
				case 9:
					obj = P2pClient.Network_ClientGetDeviceExConfig(sessionHandle);
					message.obj = obj;
					break;
				case 5:
					obj = P2pClient.Network_ClientGetNetworkConfig(
							sessionHandle);
					message.obj = obj;
					break;
				case 11:
					System.out.println("搜索数据");
					// searchYear, searchMonth and searchDay are read now, on the executor, so they
					// must be set before this task runs.
					obj = P2pClient.Network_ClientGetDayRecTime(sessionHandle, channel,
							searchYear, searchMonth, searchDay);
					message.obj = obj;
					break;
				case 2:
					obj = P2pClient.Network_ClientGetChannelColorConfig(
							sessionHandle, channel);
					message.obj = obj;
					break;
				case 19:
					obj = P2pClient.Network_ClientGetChannelConfig(
							sessionHandle, channel);
					message.obj = obj;
					break;
				}
				message.sendToTarget();
			}
		});
	}

	/**
	 * Sends the disk setting and then the full standard config, and reports both as one result
	 * with what 10 to listener slot 0 (arg2 0).
	 */
	public final void setDeviceConfig(final DeviceExConfig deviceExConfig) {
		// disk_cfg is read on the calling thread before queuing; the whole deviceExConfig object
		// is read later by the task.
		final int diskConfig = deviceExConfig.disk_cfg;
		DeviceManager.executor.execute(new Runnable() {
			public final void run() {
				System.out.println("设置硬盘" + "---" + diskConfig + " " );
				Message message = Message.obtain(handler);
				message.what = 10;
				if (P2pClient.Network_ClientSetDiskConfig(sessionHandle, diskConfig) == 0) {
					message.arg1 = 1;
				} else {
					message.arg1 = 0;
				}
				int result = P2pClient.Network_ClientSetDeviceStandardConfig(sessionHandle, deviceExConfig);
				if (result == 0) {
					// arg1 ends as 1 only when both calls return 0. For example, disk 0 and
					// standard 0 give 1; disk 0 and standard failing give 0.
					message.arg1 = message.arg1 & 1;
				} else {
					message.arg1 &= 0;
				}
				message.arg2 = 0;
				message.sendToTarget();
			}
		});
	}

	/**
	 * Looks up by the stream id, not by channel number.
	 */
	final synchronized boolean hasLiveStream(int streamId) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).inUse == 1
					&& liveRequests.get(i).streamId == streamId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a stream id back to its live channel number, or -1 when no slot in use holds that id.
	 */
	final synchronized int getLiveChannel(int streamId) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).inUse == 1
					&& liveRequests.get(i).streamId == streamId) {
				return liveRequests.get(i).channel;
			}
		}
		return -1;
	}

	/**
	 * Queues a login only when not already logged in or logging in; the login itself runs on the
	 * executor.
	 */
	public final void login() {
		if (getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINED) {
			return;
		}
		if (getDeviceStatus() == DeviceStatus.DEVICE_STATUS_LOGINING) {
			return;
		}
		final DeviceController controller = this;
		DeviceManager.executor.execute(new Runnable() {
			public final void run() {
					// When an earlier session dropped, it is logged out first, and all channels,
					// request slots, the packet budget and voice state are reset, so the ticks
					// start fresh on the new session.
					if (sessionHandle >= 0 && getDeviceStatus() == DeviceStatus.DEVICE_STATUS_DISCONNECT) {
						int sessionId = sessionHandle;
						// The handle is set to -1 before the logout call, so postRequest tasks
						// wait for the new session instead of using the old one.
						sessionHandle = -1;
						P2pClient.Network_ClientLogout(sessionId);
						clearRequests(controller);
						for(int i=0;i<64;i++){
							channels.get(i).streamOpen = 0;
							channels.get(i).status = ChannelStatus.CH_STATUS_STOPED;
							channels.get(i).controlCommand = 0;
							channels.get(i).controlValue = 0;
							channels.get(i).controlPending = false;
							playbackChannels.get(i).streamOpen = 0;
							playbackChannels.get(i).status = ChannelStatus.CH_STATUS_STOPED;
						}
						packetCount = 0;
						if (voiceEnabled) {
							voiceSessionId = -1;
							voiceStatus = ChannelStatus.CH_STATUS_STOPED;
						}
					}
					String address = deviceAddress;
					// A P2P id (no dots) uses the address from a matching search result less than a
					// minute old.
					if(!address.contains(".")){
						// Only the first matching search entry counts, and only its age is
						// checked. A match that is 60000 ms or older still breaks the loop and
						// keeps deviceAddress.
						for(int ip=0;ip<DeviceManager.searchResults.size();ip++){
							if(DeviceManager.searchResults.get(ip).contains(address)){
								Calendar cal = Calendar.getInstance();
								// searchTimes is read at the same index as searchResults, so the
								// two lists are expected to stay aligned.
								long timeValue = cal.getTimeInMillis() - DeviceManager.searchTimes.get(ip);
								if(timeValue < 60000L){
									// The address is the third field of the entry when split on
									// ##.
									address =DeviceManager.searchResults.get(ip).split("##")[2];
								}
								break;
							}
						}
					}
					setDeviceStatus(DeviceStatus.DEVICE_STATUS_LOGINING);
					FileLogger.logInfo(DeviceController.TAG, "开始登录设备:"
							+deviceName+"  ip ="+address);
					sessionHandle = P2pClient.Network_ClientLogin(address, port,
							username, password);
					// Success resets the packet budget for the new session. Failure sets
					// DISCONNECT, so a later login() runs again and first clears this state.
					if (sessionHandle >= 0) {
						logText = logText + currentTimestamp() + " ..."
								+ deviceName + " ... connect success \n";
						setDeviceStatus(DeviceStatus.DEVICE_STATUS_LOGINED);
						FileLogger.logInfo(DeviceController.TAG, deviceAddress+"   登陆成功");
						packetCount = 0;
					} else {
						setDeviceStatus(DeviceStatus.DEVICE_STATUS_DISCONNECT);
						FileLogger.logError(DeviceController.TAG, deviceAddress+"   登陆失败");
					}
			}
		});
	}

	/**
	 * Queued on the executor. The channel reset below runs even when there is no session, so
	 * logout always returns every channel to STOPED.
	 */
	public final void logout() {
		DeviceManager.executor.execute(new Runnable() {
			public final void run() {
				if (sessionHandle >= 0) {
					FileLogger.logInfo(DeviceController.TAG,"device ("+deviceName+") start logout");
					int sessionId = sessionHandle;
					// Cleared before the logout call so other tasks stop using the session at
					// once.
					sessionHandle = -1;
					setDeviceStatus(DeviceStatus.DEVICE_STATUS_DISCONNECT);
					P2pClient.Network_ClientLogout(sessionId);
					packetCount = 0;
					if (voiceEnabled) {
						voiceSessionId = -1;
						voiceStatus = ChannelStatus.CH_STATUS_STOPED;
					}
					clearRequests(DeviceController.this);
				}
				for (int i = 0; i < 64; i++) {
					channels.get(i).streamOpen = 0;
					channels.get(i).status = ChannelStatus.CH_STATUS_STOPED;
					channels.get(i).controlCommand = 0;
					channels.get(i).controlValue = 0;
					channels.get(i).controlPending = false;
					playbackChannels.get(i).streamOpen = 0;
					playbackChannels.get(i).status = ChannelStatus.CH_STATUS_STOPED;
				}
				logText = logText + currentTimestamp() + " ..." + deviceName + " ... disconnect \n";
			}
		});
	}

	/**
	 * Looks up by playback stream id in slots that are in use, like hasLiveStream.
	 */
	final synchronized boolean hasPlaybackStream(int streamId) {
		for (int i = 0; i < 64; i++) {
			if (playbackRequests.get(i).inUse == 1
					&& playbackRequests.get(i).streamId == streamId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees the live slot and the playback slot at the same index whenever the live slot's owner
	 * has the given sessionHandle.
	 */
	private synchronized void clearRequests(DeviceController controller) {
		for (int i = 0; i < 64; i++) {
			if (liveRequests.get(i).owner.sessionHandle == controller.sessionHandle) {
				liveRequests.get(i).inUse = 0;
				liveRequests.get(i).streamId = -1;
				liveRequests.get(i).endIndex = 0;
				liveRequests.get(i).channel = 0;
				playbackRequests.get(i).inUse = 0;
				playbackRequests.get(i).streamId = -1;
				playbackRequests.get(i).endIndex = 0;
				playbackRequests.get(i).channel = 0;
			}
		}
	}

	/**
	 * The tick starts a channel only from STOPED and stops it only from STARTED; STARTING and
	 * STOPING mark calls in flight.
	 */
	public static enum ChannelStatus {
		CH_STATUS_STOPED, CH_STATUS_STOPING, CH_STATUS_STARTED, CH_STATUS_STARTING, CH_STATUS_NO_RIGHT, CH_STATUS_DISABLE;
	}
	
	enum DeviceStatus {
		DEVICE_STATUS_INIT, DEVICE_STATUS_LOGINING, DEVICE_STATUS_LOGINED, DEVICE_STATUS_DISCONNECT;
	}

	/**
	 * Gets the DeviceBasicInfo from a successful type 3 or type 14 message and is then set to
	 * null, so it fires at most once.
	 */
	DeviceConnection.ConnectionCallback loginCallback = null;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * creates the controller.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(Message message) {
			// The same mapping as postRequest: a channel of 0 or below uses listener slot 0.
			int channelIndex = message.arg2;
			if (channelIndex <= 0)
				channelIndex = 0;
			P2PListener listener = listeners.get(channelIndex);
			// Without a listener the message is dropped. A successful type 3 still reaches
			// loginCallback, so login info is not lost.
			if (listener == null) {
				FileLogger.logError(TAG,"listener is null,quit this message");
				if ((loginCallback != null) && (message.what == 3)
						&& (message.arg1 == 6)) {
					loginCallback
							.onDeviceInfo((DeviceBasicInfo) message.obj);
					loginCallback = null;
				}
				return;
			}
			switch (message.what) {
			case 2:
				listener.onColorConfig((ColorConfig) message.obj);
				break;
			case 11:
				listener.onVoiceData((byte[]) message.obj);
				break;
			case 4:
				break;
			case 19:
				listener.onChannelConfig((ChannelConfig) message.obj);
				break;
			case 9:
				listener.onDeviceConfig((DeviceExConfig) message.obj);
				break;
			case 1:
				break;
			case 12:
				break;
			case 14:
				DeviceBasicInfo deviceInfo = (DeviceBasicInfo) message.obj;
				if (deviceInfo == null) {
					return;
				}
				// The channel count is the sum of the digital and analog maximums; for example 4
				// digital and 4 analog report 8.
				int channelCount = deviceInfo.video_digital_cnt_max + deviceInfo.video_analog_cnt_max;
				if (loginCallback != null) {
					loginCallback.onDeviceInfo(deviceInfo);
				}
				loginCallback = null;
				listener.onResult(6, deviceInfo.mac, channelCount);
				break;
			case 16:
				break;
			case 5:
				listener.onNetworkConfig((NetworkConfig) message.obj);
				break;
			case 3:
				// arg1 6 is set by postRequest only when the device config is not null, so the
				// cast below has an object.
				if (message.arg1 == 6) {
					DeviceBasicInfo deviceInfo2 = (DeviceBasicInfo) message.obj;
					if (loginCallback != null) {
						loginCallback.onDeviceInfo(deviceInfo2);
					}
					loginCallback = null;
					int channelCount2 = deviceInfo2.video_digital_cnt_max + deviceInfo2.video_analog_cnt_max;
					listener.onResult(6, deviceInfo2.mac, channelCount2);
				} else {
					// Failure passes the arg1 code through, for example 7 from a null config or a
					// login timeout.
					listener.onResult(message.arg1, null, 0);
				}
				break;
			case 15:
				listener.onStopped();
				break;
			case 8:
				listener.onColorConfigSet(message.arg1);
				break;
			case 10:
				listener.onDeviceConfigSet(message.arg1);
				break;
			case 18:
				listener.onNetworkConfigSet(message.arg1);
				break;
			case 20:
				listener.onChannelConfigSet(message.arg1);
				break;
			case 21:
				listener.onDeviceTimeSet(message.arg1);
				break;
			}
			// obj is cleared so the message no longer holds the result object when it goes to the
			// base handler.
			message.obj = null;
			super.handleMessage(message);
		}
		
		
	};

}
