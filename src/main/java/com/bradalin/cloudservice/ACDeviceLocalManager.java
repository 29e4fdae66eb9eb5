/*
 * Manages devices on the local network. It finds them through AbleFind, sends control messages
 * over TCP, UDP or HTTP according to each found device's LAN mode, configures a device's
 * access-point Wi-Fi over broadcast UDP, and runs a subscription that listens for encrypted pushes
 * from devices. Found devices live in the shared static list ACConstant.deviceFinds, which
 * findDevice replaces and updateDevices and removeDevices edit. The subscribe and watch tasks run
 * on timers on one handler thread, while the blocking receive loop runs on a second one.
 * Registering a data receiver starts all three when none are running, and each one stops once the
 * subscribed flag is cleared.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACException;
import com.bradalin.service.ACWifiInfo;
import com.bradalin.service.Receiver;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LocalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 本地设备管理
 */
public class ACDeviceLocalManager {

  /**
   * Used both as the log tag and as the name of the timer handler thread.
   */
  public static final String TAG = ACDeviceLocalManager.class.getSimpleName();
  /**
   * Device-side UDP port that every request from sendDeviceByUdp and every link-quality query is
   * sent to.
   */
  private static final int DEVICE__UC_SECURE_RECEIVER = 6689;
  /**
   * Local port bound while collecting link-quality replies.
   */
  static final int MOBILE__STATUS_RECEIVER = 6691;
  /**
   * Local port bound for UDP control and access-point Wi-Fi exchanges, so replies from the device
   * are expected here.
   */
  private static final int MOBILE__UC_SECURE_RECEIVER = 6690;

  /**
   * Device port that receives the unencrypted subscribe broadcast.
   */
  static final int DEVICE__BC_PLAIN_RECEIVER = 7689;
  static final int MOBILE__BC_PLAIN_RECEIVER = 8689;

  private static final int MOBILE__BC_SECURE_RECEIVER = 8690; //设备状态与信息到手机端，AES加密接收端


  static final int REQUEST_FIND_DEVICE = 30; //查找设备 消息code
  static final int RESPONSE_FIND_DEVICE = 31; //查找设备 消息code
  @Deprecated
  static final int RESPONSE_DEVICE_LINK = 27;
  /**
   * Sent by the link-quality query; the first byte of the reply payload is read as the link
   * quality.
   */
  static final int REQUEST_DEVICE_STATUS = 3; //设备状态 消息code
  private static final int REQUEST_SUBSCRIBE_DEVICE = 41; //订阅设备 消息code

  /**
   * Written into the subscribe payload in whole seconds, so it is sent as 2.
   */
  static final long DEVICE_PUSH_INTERVAL_MS = 2000; //设备在线状态每隔2秒发到目标ip
  /**
   * Written into the subscribe payload in whole seconds, so it is sent as 60.
   */
  static final int DEVICE_REPORT_DURATION_MS = (int) TimeUnit.SECONDS.toMillis(60); //设备上报持续60秒
  /**
   * Also used by watchTask as the silence threshold that triggers an extra subscribe broadcast.
   */
  private static final long SUBSCRIBE_INTERVAL_MS = 5000L; //订阅每隔5秒发一次
  /**
   * Used both as the request code and as the msgCode a valid reply must carry.
   */
  private static final int REQUEST_GET_WIFI = 1;
  private static final int REQUEST_SET_WIFI = 2;
  private static final int PCT_STATE_CONNECT_CLOUD = 6;

  /**
   * Can be overridden with a system property, and sendDeviceByUdp treats this exact string as
   * meaning "accept a reply from any sender".
   */
  private static final String HOST_BROADCAST = System.getProperty("bradalin.broadcast.addr", "255.255.255.255");
  static final int DEFAULT_TIMEOUT_MS = 2 * 1000;
  static final int DEFAULT_INTERVAL_MS = 500;

  /**
   * Runs subscribeTask and watchTask one after another on a single looper, so those two never
   * overlap.
   */
  private final Handler hanlder;
  /**
   * Holds only the blocking receive loop, which keeps it from stalling the timer tasks on the
   * other thread.
   */
  private final Handler receiveDataHandler;
  /**
   * The current finder; it is replaced by every search and cancelled by stopFind.
   */
  private AbleFind ableFind;
  /**
   * Copy-on-write because updateDevices adds to it from the receive thread while watchTask
   * iterates it on the timer thread.
   */
  private List<LocalDeviceWatcher> deviceWatchers = new CopyOnWriteArrayList<LocalDeviceWatcher>();
  /**
   * Iterated on the receive thread while register and unregister can change it from other threads.
   */
  private List<AC.LocalDataReceiver> dataReceivers = new CopyOnWriteArrayList<AC.LocalDataReceiver>();
  /**
   * Observers are told when a device starts or stops being watched.
   */
  private List<AC.LocalDeviceObserver> deviceObservers = new ArrayList<AC.LocalDeviceObserver>();
  /**
   * Read by all three background loops on each pass; a false value makes each of them stop at its
   * next check.
   */
  private boolean subscribed;


  /**
   * Starts two handler threads that are never quit, so they live as long as this manager.
   */
  ACDeviceLocalManager() {
    HandlerThread handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    hanlder = new Handler(handlerThread.getLooper());

    //接收手机request之后本地设备回复的指令
    HandlerThread handlerThread1 = new HandlerThread("ReceiveLocalData");
    handlerThread1.start();
    receiveDataHandler =  new Handler(handlerThread1.getLooper());
  }

  /**
   * 设备控制，由小循环实现了
   */
  void sendToDevice(final String physicalDeviceId, final ACDeviceMsg msg, final int timeout_ms, final PayloadCallback<ACDeviceMsg> callback) {
    // Every result, success or failure, goes through this wrapper, which ties it to a LAN control
    // event for this device.
    final PayloadEventCallback<ACDeviceMsg> callbackWrapper = new PayloadEventCallback<ACDeviceMsg>(new ControlEvent("LAN", null, physicalDeviceId, msg), callback);
    if (!ACUtils.isWifiConnected()) { //if not connect wifi
      callbackWrapper.error(new ACException(ACException.NO_WIFI_CONNECTED, "no wifi connected"));
      return;
    }

    final LocalMessage message = new LocalMessage(msg.getCode(), msg.getContent());
    // Linear search of the shared discovery list; the first match is used and the method returns,
    // so findDevice must have filled the list first.
    for (ACDeviceFind find : ACConstant.deviceFinds) {
      if (find.getPhysicalDeviceId().equals(physicalDeviceId)) {
        try {
          // A mode of -1 from discovery means the device gave none, so the message's own mode is
          // used; otherwise the value indexes the enum, for example 1 selects values()[1].
          ACDeviceSecurityMode securityMode = find.getSecurityMode() == -1 ? msg.getSecurityMode() : ACDeviceSecurityMode.values()[find.getSecurityMode()];
          // A failed key lookup throws ACException, which is passed to the caller's callback
          // directly instead of through the wrapper.
          String aesKey = ((ACBindManager) AC.bindMgr()).getAESKey(find.getPhysicalDeviceId(), securityMode);
          send(find, aesKey, message, timeout_ms, new PayloadCallback<LocalMessage>() {
            @Override
            public void success(LocalMessage localMessage) {
              callbackWrapper.success(new ACDeviceMsg(localMessage.msgCode,localMessage.payload));
            }

            @Override
            public void error(ACException error) {
              callbackWrapper.error(error);
            }
          });
        } catch (ACException e) {
          callback.error(e);
        }
        return;
      }
    }
    // Reached only when no found device has this id.
    callbackWrapper.error(new ACException(ACException.ENTRY_EMPTY, "physicalDeviceId[" + physicalDeviceId + "] not found on local network"));
  }

  /**
   * Each call spawns a new thread because every transport blocks until a reply arrives or times
   * out; LAN mode 0 is TCP, 1 is UDP and 2 is HTTP, and any other value sends nothing.
   */
  private void send(final ACDeviceFind deviceFind, final String aesKey, final LocalMessage localMessage, final int timeout_ms, final PayloadCallback<LocalMessage> callback) {
    new Thread() {
      public void run() {
        switch (deviceFind.getLanMode()) {
          case 0: // tcp
        	  //发送tcp 到9689 是手机端到与设备端之间的通讯的端口是固定的，控制设备信息
            sendDeviceByTcp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, callback);
            break;
          case 1: // udp
            sendDeviceByUdp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, MOBILE__UC_SECURE_RECEIVER, callback);
            break;
          case 2: // http ,返回的数据也是加过密的数据
            sendDeviceByHttp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, callback);
            break;
          default:
            break;
        }
      }
    }.start();
  }

  void findDevice(final int timeout_ms, final int interval_ms, final PayloadCallback<List<ACDeviceFind>> callback) {
    // For example, 2000 ms with a 500 ms interval is accepted, while 800 ms with a 500 ms interval
    // throws.
    if (timeout_ms < interval_ms * 2) {
      throw new IllegalArgumentException("Timeout should be twice bigger than interval");
    }
    // Cancels any earlier search so only one finder feeds results at a time.
    stopFind();

    // A set collapses repeat answers from the same device, as decided by ACDeviceFind equality.
    final Set<ACDeviceFind> deviceSet = new HashSet<ACDeviceFind>();
    ableFind = new AbleFind(timeout_ms, interval_ms, new Receiver<ACDeviceFind>() {
      public void onReceive(ACDeviceFind sender) {
        deviceSet.add(sender);
      }
    });
    
    ableFind.execute(new VoidCallback() {
      public void success() {
        stopFind();
        // On completion the shared list is replaced with exactly this search's results.
        ACConstant.deviceFinds.clear();
        ACConstant.deviceFinds.addAll(deviceSet);
        callback.success(new ArrayList<ACDeviceFind>(deviceSet));
      }

      @Override
      public void error(ACException error) {
        // A failed search is treated like a finished one: the caller still gets a success callback
        // with whatever was found, which may be an empty list.
        stopFind();
        ACConstant.deviceFinds.clear();
        ACConstant.deviceFinds.addAll(deviceSet);
        callback.success(new ArrayList<ACDeviceFind>(deviceSet));
      }

    });
  }

  /**
   * Resolves with the first device the linking finder reports and stops the search there. If the
   * finder ends with an error, that error is forwarded; if it simply finishes, the search is only
   * stopped.
   */
  void findLinkingDevice(final int timeout_ms, final int interval_ms, final PayloadCallback<ACDeviceFind> callback) {
    stopFind();
    ableFind = new AbleLinkingFind(timeout_ms, interval_ms, new Receiver<ACDeviceFind>() {
      public void onReceive(ACDeviceFind sender) {
        stopFind();
        callback.success(sender);
      }
    });
    ableFind.execute(new VoidCallback() {
      public void success() {
        stopFind();
      }

      @Override
      public void error(ACException e) {
        stopFind();
        callback.error(e);
      }
    });
  }


  /**
   * Does nothing before the first search. The field is not cleared, so a later call cancels the
   * last finder again.
   */
  void stopFind() {
    if (ableFind != null) {
      ableFind.cancel();
    }
  }

  /**
   * Broadcasts the request without a key on a new thread. The reply payload holds a count byte,
   * then for each network a length byte, an RSSI byte and the SSID bytes; for example 01 04 3C
   * followed by four bytes yields one network whose SSID is 4 bytes long and whose RSSI is 60.
   */
  public void getWifiFromAP(final int timeout_ms, final PayloadCallback<List<ACWifiInfo>> callback) {
    new Thread(){
      @Override
      public void run() {
        sendDeviceByUdp(HOST_BROADCAST, new LocalMessage(REQUEST_GET_WIFI, null), null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new PayloadCallback<LocalMessage>() {
          @Override
          public void success(LocalMessage localMessage) {
            if(localMessage.msgCode != REQUEST_GET_WIFI){
              callback.error(new ACException(ACException.INTERNAL_ERROR, "Unknown response from AP"));
              return;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(localMessage.payload);
            int count = byteBuffer.get() & 0xFF;
            List<ACWifiInfo> wifiInfos = new ArrayList<ACWifiInfo>();
            for (int i = 0; i < count; i++) {
              int ssidLen = byteBuffer.get() & 0xFF;
              int rssi = byteBuffer.get() & 0xFF;
              byte[] ssidBytes = new byte[ssidLen];
              byteBuffer.get(ssidBytes);
              // Decoded with the platform default charset, and trim strips any leading or trailing
              // padding.
              String ssid = new String(ssidBytes).trim();
              wifiInfos.add(new ACWifiInfo(ssid, rssi));
            }
            callback.success(wifiInfos);
          }

          @Override
          public void error(ACException error) {
            callback.error(error);
          }
        });
      }
    }.start();

  }

  /**
   * Builds a 64-byte payload with the SSID in bytes 0–31 and the password in bytes 32–63; each is
   * cut to 32 bytes and zero-padded. Success requires a reply with code 2 and at least 4 bytes,
   * the first of which is 0.
   */
  public void setWifiToAP(final String ssid, final String password, final int timeout_ms, final VoidCallback callback) {
    final byte[] bytes = new byte[2 * 32];
    byte[] ssidBytes = ssid.getBytes();
    byte[] passBytes = password.getBytes();
    System.arraycopy(ssidBytes, 0, bytes, 0, Math.min(ssidBytes.length, 32));
    System.arraycopy(passBytes, 0, bytes, 0 + 32, Math.min(passBytes.length, 32));
    new Thread() {
      @Override
      public void run() {
        sendDeviceByUdp(HOST_BROADCAST, new LocalMessage(REQUEST_SET_WIFI, bytes), null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new PayloadCallback<LocalMessage>() {
          @Override
          public void success(LocalMessage localMessage) {
            byte[] resBytes = localMessage.payload;
            if (localMessage.msgCode == REQUEST_SET_WIFI && resBytes.length >= 4 && resBytes[0] == 0) {
              callback.success();
            } else {
              callback.error(new ACException(ACException.INTERNAL_ERROR, "Fail to config device AP"));
            }
          }

          @Override
          public void error(ACException error) {
            callback.error(error);
          }
        });
      }
    }.start();
  }

  /**
   * Uses fixed device port 9689 for one request and one response. The timeout bounds both the
   * connect and each read, and the socket is closed in every case.
   */
  private void sendDeviceByTcp(String ip, LocalMessage message, String aesKey, int timeout_ms, PayloadCallback<LocalMessage> callback) {
    Socket client = new Socket();
    try {
      SecuritySession securitySession = new SecuritySession(aesKey);
      client.connect(new InetSocketAddress(ip, 9689), timeout_ms);
      client.setSoTimeout(timeout_ms);
      OutputStream outputStream = client.getOutputStream();
      outputStream.write(securitySession.encrypt(message));
      outputStream.flush();
      // SecuritySession reads the reply straight from the stream, so it decides where the response
      // ends.
      callback.success(securitySession.decrypt(client.getInputStream()));
    } catch (IOException | GeneralSecurityException e) {
      callback.error(new ACException(ACException.INTERNAL_ERROR, e));
    } catch (ACException e) {
      callback.error(e);
    } finally {
      try {
        client.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Blocks the calling thread for up to timeout_ms. It sends an unkeyed status request to each
   * device and matches replies by sender IP. Link quality is written into the caller's own
   * ACDeviceFind objects. It returns early once every device has answered; at the deadline it
   * reports success with only those that replied, which may be none.
   */
  public void getLocalDeviceWifiLinkQuality(List<ACDeviceFind> localDevices, final int timeout_ms, PayloadCallback<List<ACDeviceFind>> callback) {
    DatagramSocket socket = null;
    final HashMap<String, ACDeviceFind> localDevicesQuality = new HashMap<>();
    List<ACDeviceFind> localDeviceLinkQuality = new ArrayList<ACDeviceFind>();
    if (localDevices == null || localDevices.size() == 0) {
      callback.error(new ACException(ACException.INTERNAL_ERROR, "no localDevice"));
      return;
    }
    try {
      SecuritySession securitySession = new SecuritySession(null);
      socket = new DatagramSocket(null);
      socket.setReuseAddress(true);
      socket.bind(new InetSocketAddress(MOBILE__STATUS_RECEIVER));
      // Receive waits are capped at one second so the loop checks the deadline regularly; with a
      // timeout below 1000 ms, each wait is that timeout.
      socket.setSoTimeout(Math.min(1000, timeout_ms));
      //发送给设备
      byte[] bytes = securitySession.encrypt(new LocalMessage(ACDeviceLocalManager.REQUEST_DEVICE_STATUS, null));
      for (ACDeviceFind localDevice : localDevices) {
        DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(localDevice.getIp()), DEVICE__UC_SECURE_RECEIVER);
        socket.send(sendPacket);
      }
      //解析设备返回数据
      byte[] receiveBuff = new byte[30 * 1024];
      DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
      long startTime = System.currentTimeMillis();
      while (true) {
        if (System.currentTimeMillis() - startTime >= timeout_ms) {
          for (Map.Entry<String, ACDeviceFind> entry : localDevicesQuality.entrySet()) {
            localDeviceLinkQuality.add(entry.getValue());
          }
          callback.success(localDeviceLinkQuality);
          return;
        }
        try {
          socket.receive(receivePacket);
          byte[] data = ByteBuffer.allocate(receivePacket.getLength()).put(receivePacket.getData(), 0, receivePacket.getLength()).array();
          LocalMessage result = securitySession.decrypt(data);
          // Read as unsigned, so a byte of 0xC8 gives 200.
          int linkQuality = ByteBuffer.wrap(result.payload).get() & 0xFF;
          String remoteIp = receivePacket.getAddress().getHostAddress();
          for (int i = 0; i < localDevices.size(); i++) {
            if (remoteIp.equals(localDevices.get(i).getIp())) {
              localDevices.get(i).setLinkQuality(linkQuality);
              // Keyed by IP, so repeat replies from one device are counted once toward the
              // completion check.
              localDevicesQuality.put(remoteIp, localDevices.get(i));
            }
          }
          if (localDevicesQuality.size() == localDevices.size()) {
            //全部取到wifi强度工作结束
            for (Map.Entry<String, ACDeviceFind> entry : localDevicesQuality.entrySet()) {
              localDeviceLinkQuality.add(entry.getValue());
            }
            callback.success(localDeviceLinkQuality);
            return;
          }
        } catch (SocketTimeoutException ignored) {
        } catch (ACException e) {
          e.printStackTrace();
        } catch (GeneralSecurityException e) {
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      callback.error(new ACException(ACException.INTERNAL_ERROR, e));
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
  }

  /**
   * Blocks until a reply arrives or the timeout passes. The socket reuses its address so
   * back-to-back calls can bind the same local port. The request goes to device port 6689, and the
   * result is the first decryptable reply from the target IP, or from any sender when the target
   * is the broadcast address.
   */
  void sendDeviceByUdp(final String ip, LocalMessage message, String aesKey, final int timeout_ms, final int localPort, final PayloadCallback<LocalMessage> callback) {

    DatagramSocket socket = null;
    try {
      SecuritySession securitySession = new SecuritySession(aesKey);
      socket = new DatagramSocket(null);
      socket.setReuseAddress(true);
      socket.bind(new InetSocketAddress(localPort));
      socket.setSoTimeout(Math.min(1000, timeout_ms));

      byte[] bytes = securitySession.encrypt(message);
      //发送数据包
      DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), DEVICE__UC_SECURE_RECEIVER);
      socket.send(sendPacket);

      //解析设备返回数据
      byte[] receiveBuff = new byte[30 * 1024];
      DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
      long startTime = System.currentTimeMillis();
      while (true) {
        if (System.currentTimeMillis() - startTime >= timeout_ms) {
          callback.error(new ACException(ACException.INTERNAL_ERROR, "Local response timeout"));
          break;
        }
        try {
          socket.receive(receivePacket);
          byte[] data = ByteBuffer.allocate(receivePacket.getLength()).put(receivePacket.getData(), 0, receivePacket.getLength()).array();
          LocalMessage result = securitySession.decrypt(data);
          String remoteIp = receivePacket.getAddress().getHostAddress();
          if (!ip.equals(HOST_BROADCAST) && !ip.equals(remoteIp)) { //接收到不是自己发送的广播数据
            continue;
          }
          callback.success(result);
          break;
        } catch (SocketTimeoutException ignored) {
        } catch (ACException e) {
          e.printStackTrace();
        } catch (GeneralSecurityException e) {
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      callback.error(new ACException(ACException.INTERNAL_ERROR, e));
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
  }

  /**
   * Enabling output makes HttpURLConnection send a POST to port 9200; the body and the reply are
   * both encrypted with the device key, and a status other than 200 is reported with the HTTP
   * status as the error code.
   */
  private void sendDeviceByHttp(String ip, LocalMessage message, String aesKey, int timeout_ms, PayloadCallback<LocalMessage> callback) {
    try {
      HttpSecuritySession securitySession = new HttpSecuritySession(aesKey);
      byte[] sendBytes = securitySession.encrypt(message);
      String urlStr = "http://" + ip + ":9200/appGetLanData";
      URL url = new URL(urlStr);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(timeout_ms);
      connection.setReadTimeout(timeout_ms);
      connection.setDoOutput(true);
      connection.connect();
      OutputStream out = connection.getOutputStream();
      out.write(sendBytes);
      out.flush();
      out.close();
      int responseCode = connection.getResponseCode();
      if(responseCode != 200){
        callback.error(new ACException(responseCode, "Http error"));
        return;
      }
      // The body size comes from Content-Length, and the loop reads until the buffer is full or
      // the stream ends.
      int responseLen = connection.getContentLength();
      byte[] result = new byte[responseLen];
      InputStream in = connection.getInputStream();
      // 读满整个响应体
      int offset = 0;
      int read;
      while (offset < result.length && (read = in.read(result, offset, result.length - offset)) != -1) {
        offset += read;
      }
      in.close();
      callback.success(securitySession.decrypt(result));
	  
    }catch (ACException e) {
      callback.error(e);
    } catch (IOException | GeneralSecurityException e) {
      callback.error(new ACException(ACException.INTERNAL_ERROR, e));
    }
  }

  /**
   * Listens on port 8690 with a one-second receive timeout, so it notices a cleared subscribed
   * flag within about a second. Datagrams longer than the 512-byte buffer are truncated.
   */
  private Runnable receiveDataTask = new Runnable() {
    @Override
    public void run() {
      DatagramSocket socket = null;
      try {
        socket = new DatagramSocket(MOBILE__BC_SECURE_RECEIVER);
        socket.setSoTimeout(1000);
        byte[] receiveBuff = new byte[512];
        DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
        while (subscribed) {
          try {
            socket.receive(receivePacket);
            LocalMessage message = SecuritySession.decrypt(
                ByteBuffer.allocate(receivePacket.getLength()).put(receivePacket.getData(), 0, receivePacket.getLength()).array(),
                null);
            // Codes below 200 are not device data messages and are skipped.
            if (message.msgCode < 200) { //非ACDeviceMessage
              continue;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(message.payload);
            //解析deviceFind
            int length = 16 + (message.payload[15] & 0xFF);
            byte[] bytes = new byte[length];
            byteBuffer.get(bytes);
            ACDeviceMsg deviceMessage = new ACDeviceMsg(message.msgCode, LocalUtils.iterateBytes(byteBuffer, byteBuffer.remaining()));

            ACDeviceFind deviceFind = AbleFind.parseFindDevice(bytes, message.version);
            if (deviceFind == null) {
              continue;
            }
            // The shared list and the watchers are refreshed before receivers are told, so
            // receivers see the device's current IP.
            updateDevices(deviceFind);
            for (AC.LocalDataReceiver dataReceiver : dataReceivers) {
              dataReceiver.onDataReceive(deviceFind.getSubDomainId(), deviceFind.getPhysicalDeviceId(), deviceMessage);
            }
          } catch (SocketTimeoutException ignored) {
          } catch (ACException e) {
            Log.d(TAG, e.getMessage());
          } catch (GeneralSecurityException e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (socket != null) {
          socket.close();
        }
      }
    }
  };

  /**
   * The same receiver can be added twice. The first registration while not subscribed starts the
   * receive loop, the subscribe broadcast and the watcher together.
   */
  public void registerLocalDataReceiver(AC.LocalDataReceiver dataReceiver) {
    dataReceivers.add(dataReceiver);
    if (!subscribed) {
      subscribed = true;
      receiveDataHandler.post(receiveDataTask);
      hanlder.post(subscribeTask);
      hanlder.post(watchTask);
    }
  }

  /**
   * When no receivers remain the loops wind down on their own. Watchers are cleared, so after a
   * new subscription every device is reported as newly appeared.
   */
  public void unregisterLocalDataReceiver(AC.LocalDataReceiver dataReceiver) {
    dataReceivers.remove(dataReceiver);
    if (dataReceivers.size() == 0) {
      subscribed = false;
      deviceWatchers.clear();
    }
  }

  /**
   * Records when each subscribed device was last heard from; watchTask compares this time against
   * its 5-second and 10-second limits.
   */
  private class LocalDeviceWatcher {
    private long lastRecord;
    public ACDeviceFind device;

    public LocalDeviceWatcher(ACDeviceFind device) {
      update(device);
    }

    public void update(ACDeviceFind device) {
      this.device = device;
      this.lastRecord = System.currentTimeMillis();
    }
  }

  /**
   * Dropping pending copies first keeps at most one scheduled instance, even though watchTask may
   * post it again. It sends an 8-byte plain broadcast of the major domain id, the constant 2, the
   * 60-second duration and the 2-second interval to port 7689, then reschedules itself every 5
   * seconds whether or not the send failed.
   */
  private Runnable subscribeTask = new Runnable() {
    @Override
    public void run() {
      hanlder.removeCallbacks(this);
      if (!subscribed) {
        return;
      }

      DatagramSocket socket = null;
      try {
        byte[] content = ByteBuffer.allocate(8).putShort((short) AC.majorDomainId).putShort((short) 2)
            .putShort((short) TimeUnit.MILLISECONDS.toSeconds(DEVICE_REPORT_DURATION_MS))
            .putShort((short) TimeUnit.MILLISECONDS.toSeconds(DEVICE_PUSH_INTERVAL_MS)).array();
        LocalMessage message = new LocalMessage(REQUEST_SUBSCRIBE_DEVICE, content);
        DatagramPacket packet = LocalUtils.formatBroadcast(message.toBytes(), DEVICE__BC_PLAIN_RECEIVER);
        socket = new DatagramSocket(null);
        socket.send(packet);
      } catch (IOException e) {
      } finally {
        if (socket != null) {
          socket.close();
        }
      }
      hanlder.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
    }
  };

  /**
   * Each list entry with the same physical id has its IP refreshed, and an unknown device is
   * appended. While subscribed, a known device only gets its timestamp renewed; a new one gets a
   * watcher, and observers are told it appeared.
   */
  private void updateDevices(ACDeviceFind subDevice) {
    boolean hasPhysicalDeviceIdNew = false;
    for (ACDeviceFind find : ACConstant.deviceFinds) {
      if (find.getPhysicalDeviceId().equals(subDevice.getPhysicalDeviceId())) {
        find.setIp(subDevice.getIp());
        hasPhysicalDeviceIdNew = true;
      }
    }
    if (!hasPhysicalDeviceIdNew) {
      ACConstant.deviceFinds.add(subDevice);
    }
    if (!subscribed) {
      return;
    }
    for (LocalDeviceWatcher watcher : deviceWatchers) {
      if (watcher.device.getPhysicalDeviceId().equals(subDevice.getPhysicalDeviceId())) {
        watcher.update(subDevice);
        return;
      }
    }
 
    deviceWatchers.add(new LocalDeviceWatcher(subDevice));
    for (AC.LocalDeviceObserver observer : deviceObservers) {
      observer.onDeviceChanged(subDevice, true);
    }
  }

  /**
   * Runs every 5 seconds. A device silent for more than 10 seconds is removed and reported gone,
   * and one silent for more than 5 seconds triggers an immediate extra subscribe broadcast.
   */
  private Runnable watchTask = new Runnable() {
    @Override
    public void run() {
      hanlder.removeCallbacks(this);
      if (!subscribed) {
        return;
      }
      boolean needPub = false;
      List<LocalDeviceWatcher> gone = new ArrayList<LocalDeviceWatcher>();
      for (LocalDeviceWatcher watcher : deviceWatchers) {
        long timeOut = System.currentTimeMillis() - watcher.lastRecord;
        if (timeOut > TimeUnit.SECONDS.toMillis(10)) {
          gone.add(watcher);
        } else if (timeOut > SUBSCRIBE_INTERVAL_MS) {
          needPub = true;
        }
      }
      //将10s内没有收到设备数据的设备删除
      if (gone.size() > 0) {
        removeDevices(gone);
      }
      if (needPub) {
        hanlder.post(subscribeTask);
      }
      //每个5s轮询一次
      hanlder.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
    }
  };

  /**
   * Removes only the first list entry whose id matches each stale watcher, then tells observers
   * that device is gone.
   */
  private void removeDevices(List<LocalDeviceWatcher> gone) {
    for (LocalDeviceWatcher watcher : gone) {
      deviceWatchers.remove(watcher);
      for (int i = 0; i < ACConstant.deviceFinds.size(); i++) {
        if (ACConstant.deviceFinds.get(i).getPhysicalDeviceId().equals(watcher.device.getPhysicalDeviceId())) {
          ACConstant.deviceFinds.remove(i);
          break;
        }
      }
      for (AC.LocalDeviceObserver observer : deviceObservers) {
        observer.onDeviceChanged(watcher.device, false);
      }
    }
  }
  
  public void registerLocalDeviceObserver(AC.LocalDeviceObserver observer) {
    deviceObservers.add(observer);
  }

  public void unregisterLocalDeviceObserver(AC.LocalDeviceObserver observer) {
    deviceObservers.remove(observer);
  }

}
