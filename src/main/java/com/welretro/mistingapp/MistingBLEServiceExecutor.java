/*
 * Runs text commands against one BLE device as a bound Android service. execCmd stores a single
 * IMistingDevCmd, and run arms a timeout and then either reconnects or calls inRun, which writes
 * the command's packed segment requests to the matched characteristic. GATT callbacks turn
 * connection, discovery and data events into broadcasts, and MistingBLEReciver reacts to them.
 * Replies build up in readBuf until they hold one end string per sent segment; then
 * asyncTryParseBuf unpacks them. Every completion path clears executingCmd, removes the pending
 * cancel message and calls execFinished, so only one command runs at a time.
 */
package com.welretro.mistingapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.welretro.mistingapp.cmd.IMistingDevCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdException;
import com.welretro.mistingapp2.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MistingBLEServiceExecutor extends Service implements ICmdExecutor, MistingAppConstants {
  public static Logger logger;

  static {
    MistingAppGlobal.getLoggerFactory();
    logger = LoggerFactory.getLogger(MistingBLEServiceExecutor.class);
  }
  
  /**
   * Charset used both to encode outgoing request text into bytes and to decode received bytes, so
   * the two directions always use the same encoding.
   */
  private String encoding = "GB2312";
  private BluetoothAdapter bleAdapter = MistingAppGlobal.getApp().getBluetoothAdapter();
  private Set<BluetoothDevice> devices = null;
  /**
   * -1 means no device is selected; setSelectedDevIndex and noneSyncCleanSelected keep it in step
   * with selectedDevice.
   */
  private int selectedDevIndex = -1;
  private String selectedBluetoothDevName;
  private BluetoothDevice remoteDev;
  
  private long lastCmdExecTime = 0;
  private long execSpanTime = 0;

  private long bleWriteSpanTime = 10;
  
  /**
   * Ten seconds. It is the per-command timeout in run, the cap on each busy-wait before a write,
   * and the base of the service-discovery fallback delay.
   */
  private long timeoutGattReadWrite = 10 * 1000;
  
  /**
   * Device whose address run reconnects to when a command with id "c" runs; it is set only through
   * setSelectedDevIndex.
   */
  private BluetoothDevice selectedDevice ;
  
  /**
   * The single command in flight. While it is non-null, execCmdImp refuses new commands. Every
   * completion path copies it to a local, nulls it, then calls execFinished.
   */
  private IMistingDevCmd executingCmd = null; 
  /**
   * Passed back unchanged to execFinished; execCmd without an index stores -1.
   */
  private int cmdIndexOfComposedCmd = 0;
  private Handler cancelHandler;
  private Handler serviceRefreshHandler;
  
  protected ConnectionListener connectionListener;

  public ConnectionListener getConnectionListener() {
    return connectionListener;
  }

  public void setConnectionListener(ConnectionListener connectionListener) {
    this.connectionListener = connectionListener;
  }
  
  /**
   * Forwards to the listener, if one is set. The receiver calls it once services are discovered,
   * not on the raw GATT connect.
   */
  public void bleConnected(){
     if(connectionListener != null){
       connectionListener.onConnected();
     }
  }

  public void bleDisconnected(){
    if(connectionListener != null){
      connectionListener.onDisconnected();
    }
  }
  
  private BluetoothGatt bleGatt;
  /**
   * True only after the expected service and characteristic have been found, not merely after the
   * link is up; inRun refuses to write while it is false.
   */
  private boolean connected = false;
  
  public boolean isConnected() {
    return connected;
  }

  private final IBinder mBinder = new LocalBinder();
  /**
   * Characteristic that findService looks for inside a UUID_SERVICE service; it is used both for
   * writes and for notifications.
   */
  public final static UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  public final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  /**
   * Service characteristic: Used for read and write.
   */
  public BluetoothGattCharacteristic bleGattChar;

  /**
   * Counts refreshServices calls; reaching 3 triggers an adapter restart and resets it to 0.
   */
  private int errorTimes = 0;

  /**
   * Counts the call, and on every third call disables and re-enables the Bluetooth adapter before
   * anything else. It then looks up a public no-argument refresh method on BluetoothGatt by
   * reflection and invokes it on bleGatt. A null bleGatt, a missing method or a failed invocation
   * yields false, and the exception is logged. Example: errorTimes 2 becomes 3, the adapter is
   * cycled and the counter returns to 0.
   */
  private boolean refreshServices() {
    boolean refreshed = false;
    errorTimes ++;
    logger.info("refreshing gatt services times:" + errorTimes + ", " + (bleGatt != null ? bleGatt.getDevice() : bleGatt));
    if(errorTimes >=3){
      MistingAppGlobal.getApp().getBluetoothAdapter().disable();
      MistingAppGlobal.getApp().getBluetoothAdapter().enable();
      errorTimes =0;
    }
    if(bleGatt == null ){
      return false;
    }
    try {
      Method refreshMethod = BluetoothGatt.class.getMethod("refresh");
      if (refreshMethod != null) {
        refreshMethod.setAccessible(true);
        refreshed = (Boolean) refreshMethod.invoke(bleGatt);
      }
    }catch(IllegalAccessException ex){
      logger.error("invoke refresh error1:", ex);
    }catch(InvocationTargetException ex){
      logger.error("invoke refresh error2:", ex);
    }catch(NoSuchMethodException ex){
      logger.error("invoke refresh error3:", ex);
    }
    logger.info("gatt services refreshed:" + refreshed);
    return refreshed;
  }

  // 连接状态改变/发现服务/读取仪表传来的数据时，回调相应的方法
  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    // Only a GATT_SUCCESS status reports a state change. On connect it broadcasts so the receiver
    // starts discovery. On disconnect it first closes the GATT, which clears bleGatt, bleGattChar
    // and connected, and then broadcasts. Any other status tears the link down and broadcasts
    // ACTION_BLE_ERROR, but only while bleGatt is still set, so a callback arriving after close
    // sends nothing.
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      logger.info("con state change status=" + status + " newState=" + newState+ "," + MistingBLEServiceExecutor.this);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // 连接成功，newState =2
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          logger.info("connected to gatt server.");
          broadcastUpdate(MistingAppGlobal.ACTION_GATT_CONNECTED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          // 断开连接，newState = 0
          logger.info("disconnected to gatt server.");
          noneSyncClose();
          logger.info("disconnected from gatt server.");
          broadcastUpdate(MistingAppGlobal.ACTION_GATT_DISCONNECTED);
        }
      } else {
        logger.info("not succ Gatt status, close gatt");
        if (bleGatt != null) {
          bleGatt.disconnect();
          noneSyncClose();
          broadcastUpdate(MistingAppGlobal.ACTION_BLE_ERROR);
        }
      }
    }

    // Successful discovery hands the service list to findService, which decides whether this is
    // the expected device; a failed discovery only logs.
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        logger.info("onServicesDiscovered received: " + status);
        // 连接成功后然后广播连接的服务列表
        findService(gatt.getServices());
      } else {
        if(bleGatt.getDevice().getUuids() == null)
          logger.info("onServicesDiscovered received: " + status);
      }
    }

    // The decoded string is only for the log; the raw bytes travel in the broadcast, and a
    // decoding failure does not stop the broadcast.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      logger.info("onCharacteristicRead:");
      if (status == BluetoothGatt.GATT_SUCCESS) {
        String readStr = "";
        try {
          readStr = new String(characteristic.getValue(), encoding);
        } catch (Exception e) {
          logger.error(e.getMessage());
        }
        logger.info("read bytes:[" + readStr + "]");
        broadcastUpdate(MistingAppGlobal.ACTION_DATA_AVAILABLE, characteristic);
      }
    }
    
    // Notifications from the device arrive here. Each change is rebroadcast as
    // ACTION_DATA_AVAILABLE, which the receiver passes to asyncTryParseBuf, so this is where
    // command responses enter.
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
      logger.info("onCharacteristicChanged");
      String readStr = "";
      try {
        readStr = new String(characteristic.getValue(), encoding);
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
      logger.info("read bytes:[" + readStr + "]");
      
      broadcastUpdate(MistingAppGlobal.ACTION_DATA_AVAILABLE, characteristic);
    }
    
    // Write completions are only logged; inRun paces the next chunk by polling the busy field
    // instead.
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      logger.info("OnCharacteristicWrite");
    }

    
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      logger.info("onDescriptorRead");
    }
    
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      logger.info("onDescriptorWrite");
    }
    
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
      logger.info("onReadRemoteRssi");
    }

    
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
      logger.info("onReliableWriteCompleted");
    }
  };
  

  /**
   * 传入一个服务列表，找到其中的一个匹配的serviceUUID,并广播现在可以跟仪表进行连接了
   */
  public void findService(List<BluetoothGattService> gattServices) {
    // Compares UUID strings case-insensitively. The first UUID_NOTIFY characteristic inside a
    // UUID_SERVICE service becomes bleGattChar, notifications are enabled on it, and
    // ACTION_GATT_SERVICES_DISCOVERED is broadcast, which marks the executor connected. If nothing
    // matches, bleGattChar keeps its value. In that case ACTION_NO_MISTINGDEV_SERVICE is broadcast
    // only when a command is waiting, so the receiver can fail it.
    logger.info("service count is:"+ gattServices.size());
    for (BluetoothGattService gattService : gattServices) {
      logger.info("gattSvc:" + gattService.getUuid().toString() + " mine:" + UUID_SERVICE.toString());
      if (gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE.toString())) {
        List<BluetoothGattCharacteristic> characteristics = gattService
            .getCharacteristics();
        logger.info("gattSvc: characteristic count is:" + characteristics.size());
        for (BluetoothGattCharacteristic gattChar : characteristics) {
          if (gattChar.getUuid().toString().equalsIgnoreCase(UUID_NOTIFY.toString())) {
            logger.info("gattChar:" + gattChar.getUuid().toString() + " mine:" + UUID_NOTIFY.toString());
            bleGattChar = gattChar;
            // 显示服务成功了,而且开启了notify
            setCharacteristicNotification(bleGattChar, true);
            broadcastUpdate(MistingAppGlobal.ACTION_GATT_SERVICES_DISCOVERED);
            return;
          }
        }
      }
    }
    
    logger.info("findService, gattChar:"+ bleGattChar+", cmd:" + executingCmd);
    if(executingCmd != null){
      broadcastUpdate(MistingAppGlobal.ACTION_NO_MISTINGDEV_SERVICE);
    }
    
  }

  private void broadcastUpdate(final String action) {
    final Intent intent = new Intent(action);
    sendBroadcast(intent);
    
    logger.info("broadcast sent:"+ action);
  }

  /**
   * Copies the characteristic value into EXTRA_DATA only when it is non-empty. The receiver drops
   * DATA_AVAILABLE intents that lack the extra, so empty notifications never reach the parser.
   */
  private void broadcastUpdate(final String action,
      final BluetoothGattCharacteristic characteristic) {
    final Intent intent = new Intent(action);
    final byte[] data = characteristic.getValue();
    if (data != null && data.length > 0) {
      intent.putExtra(MistingAppGlobal.EXTRA_DATA, data);
    }
    sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return this.mBinder;
  }
  
  /**
   * Unbinding closes the GATT connection, so a client that unbinds ends any link this service
   * holds.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    close();
    return super.onUnbind(intent);
  }
  
  /**
   * Lets an in-process client reach this service instance directly through getService.
   */
  public class LocalBinder extends Binder
  {
    public LocalBinder()
    {
      logger.info("consturct LocalBinder, MistingBLEServiceExecutor.this="+ MistingBLEServiceExecutor.this);
    }
    
    MistingBLEServiceExecutor getService()
    {
      logger.info("MistingBLEServiceExecutor.getService this="+ MistingBLEServiceExecutor.this);
      return MistingBLEServiceExecutor.this;
    }
  }
  
  public synchronized boolean connect(final String address) {
    return noneSyncConnect(address);
  }

  /**
   * Closes any previous GATT before opening a new one, so only one connection object is held.
   * autoConnect is false, and on Android 6.0 and later LE transport is requested explicitly. A
   * true result only means the attempt started; the outcome arrives through mGattCallback.
   */
  private boolean noneSyncConnect(final String address) {
    if (bleAdapter == null || address == null) {
      logger.error(
          "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    final BluetoothDevice device = bleAdapter.getRemoteDevice(address);
    if (device == null) {
      logger.error("Device not found.  Unable to connect.");
      return false;
    }

    if (bleGatt != null) {
      logger.info(
          "closing gatt:" + bleGatt);
      noneSyncClose();
    }

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      bleGatt = device.connectGatt(this, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
    }else {
      bleGatt = device.connectGatt(this, false, mGattCallback);
    }
    if (bleGatt == null)
      return false;
    logger.info("Trying to create a new connection:" + bleGatt);
    return true;
  }

  /***
   * 断开与这个设备的连接，做了判断，如果不存在跟它的连接，则不会做任何事情
   */
  public synchronized void disconnect(){
    // Requests a disconnect but keeps the GATT object; cleanup happens in the disconnected
    // callback, which calls noneSyncClose.
    if (bleAdapter == null || bleGatt == null) {
      logger.error("BluetoothAdapter not initialized");
      return;
    }
    logger.info("try to disconnect gatt:" + bleGatt);
    bleGatt.disconnect();
  }

  /**
   * 关闭与这个设备的所有关系
   */
  public synchronized void close(){
    noneSyncClose();
  }

  /**
   * Unsynchronized body shared by close, connect, run and the callbacks. It disconnects and closes
   * the GATT, clears connected, bleGatt and bleGattChar so inRun will not write, and tells the
   * listener. With no GATT it returns at once, so a second call does nothing.
   */
  private void noneSyncClose() {
    logger.info("noneSyncClose gatt:"+this.bleGatt);
    if (this.bleGatt == null)
      return;
    bleGatt.disconnect();
    bleGatt.close();
    connected = false;
    
    bleGatt = null;
    bleGattChar = null;
    bleDisconnected();
  }
  
  /**
   * Only switches delivery on the local GATT object; it returns silently if the adapter or the
   * GATT is missing.
   */
  public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
  {
    if ((this.bleAdapter == null) || (this.bleGatt == null))
    {
      logger.error("BluetoothAdapter not initialized");
      return;
    }
    this.bleGatt.setCharacteristicNotification(characteristic, enabled);
  }
  
  /**
   * Reads the mDeviceBusy field of the GATT by reflection. If the field cannot be read, the device
   * counts as not busy and writes proceed immediately.
   */
  private boolean isDeviceBusy(BluetoothGatt gatt){
    boolean mDeviceBusy = false;
    try{
      mDeviceBusy = (Boolean) this.readField(gatt, "mDeviceBusy");
      logger.error("isDeviceBusy:" + mDeviceBusy);
    }catch(IllegalAccessException e){
      logger.error("readDeviceState error:", e);
    }catch(NoSuchFieldException e){
      logger.error("readDeviceState error:", e);
    }
   return mDeviceBusy;
  }
  
  /**
   * Looks only at fields declared by the object's own class, not its superclasses, and forces
   * access; a missing field throws NoSuchFieldException to the caller.
   */
  public Object readField(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
    Class<?> cls = obj.getClass();
    Field f = cls.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.get(obj);
  }
  
  /**
   * Arms a one-shot Message_Cancel on the main looper that calls stopRun after
   * timeoutGattReadWrite, so every command ends within ten seconds unless a completion path
   * removes it first. A command whose id is "c" writes nothing here: it closes and reconnects to
   * selectedDevice, and the receiver calls inRun once services are discovered. Other commands go
   * straight to inRun. A null executingCmd returns before any timer is set.
   */
  @Override
  public void run(){
    if(executingCmd == null)
      return ;
    
    // A new handler is made on each run, and the completion paths remove Message_Cancel only from
    // the latest one.
    cancelHandler = new Handler(MistingAppGlobal.getApp().getMainLooper()){  
      @Override  
      public void handleMessage(Message msg) {  
          super.handleMessage(msg);  
          stopRun();
      }  
    };
    
    Message msg = new Message();
    msg.what = Message_Cancel;
    msg.getData().putSerializable("TheCmd", executingCmd);
    cancelHandler.sendMessageDelayed(msg, timeoutGattReadWrite);
    
    this.executingCmd.execStarting(this.cmdIndexOfComposedCmd);
    if(this.executingCmd.getCmdId().equals("c")){
      noneSyncClose();
      boolean bc = noneSyncConnect(selectedDevice.getAddress());
      logger.debug("call connect to "+selectedDevice+", ret:" + bc);
      return;
    }else{
      inRun();
    }
    
  }
  
  /**
   * Index of the next segment to pack in inRun. segSize holds the command's segment count and
   * bounds both the packing and the last-segment test in asyncTryParseBuf.
   */
  private int times = 0;
  private int segSize = 0;
  public static final int ResponseBufferSize = 1024;
  
  /**
   * Resets the response buffer, then walks the command's segments. Consecutive segment requests
   * are joined while the combined text stays within bleWriteBufSize. The encoded bytes go out in
   * chunks of at most 20 bytes, each after waiting for the GATT to stop being busy. packedSegSize
   * ends up counting every segment sent. Without a connected GATT, or on any exception, the
   * command finishes at once with an error message; an exception also closes the connection.
   */
  protected void inRun() {
    readCnt =0;
    Arrays.fill(readBuf, (byte)-1);
    try{
      if(bleGatt != null && connected){
        times=0;
        segSize = executingCmd.getCmdSegSize();
        logger.error("Send Requst... all seg size "+segSize);
        packedSegSize = 0;
        while(times < segSize){
          // pack several seg together to send, if the max byte-size is less than bleWriteBufSize(20)
          readCnt = 0;
          String bleWriteBuf = this.executingCmd.packSegRequest(times);
          packedSegSize++;
          while((times+1) < segSize){
            String nextSeg = this.executingCmd.packSegRequest(times+1);
            // Example: segments of 8, 9 and 6 characters. The first two join into 17 characters;
            // adding the third would make 23, so it starts the next packet. This test counts
            // characters, while the chunking below counts encoded bytes.
            if(bleWriteBuf.length() + nextSeg.length() > bleWriteBufSize){
              break;
            }
            times++;
            packedSegSize++;
            bleWriteBuf = bleWriteBuf + nextSeg;
          }
          logger.error("=============\nSend Seg, packedSegSize:"+packedSegSize+ ", from "+ startTimes+" to "+times+" Requst{"+bleWriteBuf+"}");
              byte[] bufBytes = bleWriteBuf.getBytes(encoding);
              int idx = 0; //起始位置
              
           // 每次发送20个字节  
              while(idx < bufBytes.length){    
                 // Example: 45 encoded bytes go out as chunks of 20, 20 and 5.
                 int size = bleWriteBufSize; //分段发送的字节大小，最大20个字节  
                 if(bufBytes.length - idx <= size){  
                     size = bufBytes.length - idx;  
                 }  
                 logger.debug("writing partial:" + idx+","+size);
                 
                 long ts = System.currentTimeMillis();
                  // Polls every 10 ms while the GATT reports busy, gives up after
                  // timeoutGattReadWrite and writes anyway.
                  while (System.currentTimeMillis() - ts < this.timeoutGattReadWrite && isDeviceBusy(bleGatt)) {
                    try {
                      Thread.sleep(10L);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  }
                  logger.info("before writeCharacter, waited " + (System.currentTimeMillis() - ts));
                 bleGattChar.setValue(Arrays.copyOfRange(bufBytes, idx, idx + size));
                 // The write result is not checked; completion is only logged in
                 // onCharacteristicWrite.
                 bleGatt.writeCharacteristic(bleGattChar);  
                 
                 idx += size;  
             }   
             
             times++;
        }
        return;
      }else{
        logger.error("sending connection is["+bleGatt+"]"+connected);
        // When not connected, the command fails with a message, and the pending timeout is removed
        // before execFinished so stopRun cannot fire for it later.
        executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.notBluetoothConn));
        IMistingDevCmd cmd = executingCmd;
        executingCmd = null;
        if(cancelHandler != null)
          cancelHandler.removeMessages(Message_Cancel);
        
        cmd.execFinished(cmdIndexOfComposedCmd);
        
        return;
      }
    }catch(Exception e){
      logger.error("get error ", e);
      executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.blueToothError)+":["+e.getLocalizedMessage()+"]");
      
      // Any send failure drops the connection, so the next command has to reconnect first.
      this.noneSyncClose();
      IMistingDevCmd cmd = executingCmd;
      executingCmd = null;
      if(cancelHandler != null)
        cancelHandler.removeMessages(Message_Cancel);

      cmd.execFinished(cmdIndexOfComposedCmd);
    }
  }
  
  // 入参： 串口接收的字节流 和长度
  private byte[] readBuf = new byte[ResponseBufferSize];
  /**
   * Number of bytes gathered in readBuf for the current command; inRun resets it. A reply longer
   * than ResponseBufferSize bytes makes arraycopy throw, which ends the command and closes the
   * connection.
   */
  private int readCnt = 0;
  /**
   * Limit used both for packing segments by characters and for splitting writes into byte chunks.
   */
  private int bleWriteBufSize = 20; // 字符发送最大字节数
  /**
   * Segments written for the current command; the reply counts as complete once it contains this
   * many end strings.
   */
  private int packedSegSize = 0;
  private int startTimes = 0;
  /**
   * Appends each notification to readBuf and decodes the whole buffer again. It counts occurrences
   * of the command's end string found after position 0, and returns to wait for more data until
   * that count equals packedSegSize. Example: three packed segments with only two end strings so
   * far means another notification is needed. Data that arrives while no command is running is
   * logged and dropped.
   */
  public synchronized void asyncTryParseBuf(byte[] sender, int sz) {
    if(executingCmd == null){
      try {
        logger.info("cmd is null, ignore the received data[" + new String(sender,encoding)+"]");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      return;
    }
    
    String succStr = FunctionListActivity.getLastFuncActInst().getString(R.string.sendSucc);
    String failStr = FunctionListActivity.getLastFuncActInst().getString(R.string.sendFail);
    

    try {
      if(sender != null){
        System.arraycopy(sender, 0, readBuf, readCnt, sz);
        readCnt += sz;
      }
      
      logger.debug("after async readCnt:"+ readCnt);
      if(readCnt > 0) {
        String str = new String(readBuf, 0, readCnt, encoding);
        int countStr = 0;
        int foundIdx = -1;
        while(countStr >=0){
          // Each search starts one past the previous hit; a hit at index 0 is not counted and ends
          // the loop.
          foundIdx = str.indexOf(executingCmd.getEndString(), foundIdx+1);
          if(foundIdx > 0){
            countStr ++;
          } else {
            break;
          }
        }
        
        if(countStr != packedSegSize) {
          logger.error("read data has "+ countStr+ " for end str["+executingCmd.getEndString()+"], packedSegSize is ["+packedSegSize +"] + , return.");
          return;
        }
        
        logger.info("got data endStr size equals to packedSegSize:"+countStr+ ","+packedSegSize);
        
        resBuf = Arrays.copyOfRange(readBuf, 0, readCnt);
        resBufStr = new String(resBuf, encoding);
        logger.info("after async seg " +startTimes +" to " + times+" count " + readCnt +", ["+resBufStr+"]");
        
          // Splits the reply at each end string. Each piece runs from startIdx through the first
          // character of the end string, and the next piece starts right after that character.
          int startIdx = 0;
          int endIdx;
          int segIdx = startTimes;
          String segResponse;
          while(true){
            endIdx = resBufStr.indexOf(executingCmd.getEndString(), startIdx);
            if(endIdx <= 0 || endIdx >= resBufStr.length()){
              break;
            }
            logger.info("after async seg " + segIdx +" startIdx "+ startIdx +" endIdx " + endIdx);
              segResponse = resBufStr.substring(startIdx, endIdx+1);
              logger.error("after async seg " + segIdx +" Response{" + segResponse+"}");
              executingCmd.unpackSegResponse(segIdx, segResponse);
              // A return code of "0" counts as success, and for a command with id "c" every code
              // is accepted. On success the segment message gets the segment name, a "-n" suffix
              // with n = seqNo+1 when seqNo >= 0, and the success text. The last segment
              // (segSize-1) also sets the whole command's message and return code "0". The first
              // failing segment sets the failure messages and ends the split.
              String segReturnCode = executingCmd.getSegReturnCode(segIdx);
              // 如果设置串口步骤，不能按照0，全部作为失败处理
              if("0".equals(segReturnCode)
                  || ("c".equals(executingCmd.getCmdId()) && !"0".equals(segReturnCode))){
                String succMsg = "";
                succMsg += "-"+(executingCmd.getSeqNo()+1);
                executingCmd.setSegResultMsg(segIdx, executingCmd.getSegCmdName(segIdx) + (executingCmd.getSeqNo() >= 0 ?succMsg :"") +" "+ succStr);
                if(segIdx == segSize-1){
                  executingCmd.setResultMsg(executingCmd.getCmdName()+ (executingCmd.getSeqNo() >= 0 ?succMsg :"") + " "+ succStr);
                  executingCmd.setReturnCode("0");
                }
                logger.error("after async seg " + segIdx +" -------------");
                segIdx ++;
                startIdx = endIdx +1;
              }else{
                executingCmd.setSegResultMsg(segIdx, executingCmd.getSegCmdName(segIdx) +" "+ failStr);
                executingCmd.setResultMsg(executingCmd.getCmdName() +" "+ failStr);
                break;
              }
          }
          // The command is finished once all end strings have arrived, whether every segment
          // succeeded or one failed; a failed command keeps whatever return code it had.
          times = times + 1;
          IMistingDevCmd cmd = executingCmd;
          executingCmd = null;
          if(cancelHandler != null)
            cancelHandler.removeMessages(Message_Cancel);
          cmd.execFinished(cmdIndexOfComposedCmd);
          
      }else {
        logger.error("no data read, return.");
      }
      
      
    } catch (Exception e) {
      logger.error("get error ", e);
      if(executingCmd != null)
        executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.blueToothError)+":["+e.getLocalizedMessage()+"]");
     
      // A MistingDevCmdException keeps the connection open; any other exception, including a
      // buffer overflow, closes it before the command is finished.
      if(e instanceof MistingDevCmdException){
        // exec next
      }else{
        this.noneSyncClose();
      }
      IMistingDevCmd cmd = executingCmd;
      executingCmd = null;
      if(cancelHandler != null)
        cancelHandler.removeMessages(Message_Cancel);
      
      if(cmd != null)
        cmd.execFinished(cmdIndexOfComposedCmd);
    }finally {
      // Recorded on every return path, including the early returns that wait for more data.
      lastCmdExecTime = System.currentTimeMillis();
    }
  }
 
  private byte[] resBuf = null;
  private String resBufStr = null;
  public IMistingDevCmd getExecutingCmd() {
    return executingCmd;
  }
  
  @Override
  public synchronized void execCmd(IMistingDevCmd cmd) {
    execCmdImp(cmd, -1);
  }
  
  @Override
  public synchronized void execCmd(IMistingDevCmd cmd, int cmdIndexOfComposedCmd) {
    execCmdImp(cmd, cmdIndexOfComposedCmd);
  }

  /**
   * A second command that arrives while one is running is only logged and dropped; its caller gets
   * no execFinished for it.
   */
  private void execCmdImp(IMistingDevCmd cmd, int cmdIndexOfComposedCmd) {
    if(this.executingCmd != null){
      logger.error("now executing:"+this.executingCmd +", cancel:"+cmd);
      return ;
    }
    
    this.executingCmd = cmd;
    this.cmdIndexOfComposedCmd = cmdIndexOfComposedCmd;
    
     run();
    
  }
  
  /**
   * Timeout path, fired by the Message_Cancel that run posts. The running command gets return code
   * "1" and a timeout message and is finished. With no command running it does nothing, so a late
   * message after normal completion has no effect.
   */
  @Override
  public synchronized void stopRun() {
    logger.info("stoping executing:"+this.executingCmd);

    if(this.executingCmd != null){
      this.executingCmd.setReturnCode("1");
      this.executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.devRespondTimeout));
      IMistingDevCmd cmd = executingCmd;
      this.executingCmd = null;
      if(cancelHandler != null)
        cancelHandler.removeMessages(Message_Cancel);
      cmd.execFinished(cmdIndexOfComposedCmd);
    }
  }
  
  public boolean isRunning(){
    return this.executingCmd != null;
  }

  /**
   * Forgets the selection and the device list, then closes the GATT.
   */
  @Override
  public synchronized void cleanAll() {
    noneSyncCleanSelected();
    devices = null;
    noneSyncClose();
  }

  public Set<BluetoothDevice> getBluetoothDevices(){
    return devices;
  }
  
  @Override
  public Set<BluetoothDevice> getDevices() {
    return devices;
  }
  
  public synchronized void setSelectedBluetoothDevName(String bluetoothDevName){
  }

  /**
   * 清除之前的选择，并按索引重置 selectedDevice, selectedDevIndex,
   * selectedBluetoothDevName , remoteDev ...
   */
  public void setSelectedDevIndex(int index) {
    // Acts only when index is -1 or differs from the current one; selecting the same index again
    // changes nothing. With no device set it returns and leaves the selection as it was. Otherwise
    // it clears the old selection and selects the index-th device in the set's iteration order,
    // storing a null name as an empty string. Example: index 1 over three devices picks the second
    // one iterated; -1 or an index past the end leaves nothing selected.
    synchronized(this){
      logger.debug("devices:"+ devices+", ori sel idx:"+this.selectedDevIndex + ", new idx:"+index);
      
      synchronized(this){
        if(index == -1 || index != this.selectedDevIndex){
        if(devices == null)
          return ;
        
        int i = 0;
        int oriIndex= this.selectedDevIndex;
        noneSyncCleanSelected();
        for(BluetoothDevice item : devices){
          logger.debug("device iterator pos "+i+ " idx is "+index);
          if(i == index){
            String name = item.getName();
            if(name == null){
              name = "";
            }
            noneSyncCleanSelected();
            this.selectedDevice = item;
            this.selectedDevIndex = i;
            this.selectedBluetoothDevName = name;
            logger.debug("set selected device:"+this.selectedDevice+",["+this.selectedDevice.getName()+"]");
            if(index != oriIndex){
              logger.debug("idx mod, should call executor close last gatt");
            }
            break;
          }
          i++;
          
        }
        return ;
      }
    }
  }
  }

  @Override
  public int getSelectedDevIndex() {
    return this.selectedDevIndex;
  }

  public synchronized void setDevices(Set<BluetoothDevice> devices) {
    this.devices = devices;
  }

  /**
   * Clears the selection fields without locking; the synchronized callers already hold the lock.
   */
  @Override
  public void noneSyncCleanSelected() {
    remoteDev = null;
    this.selectedDevice = null;
    this.selectedBluetoothDevName = null; 
    this.selectedDevIndex = -1;
  }
  
  /**
   * 返回从列表中选中的蓝牙设备对象
   * @return BluetoothDevice
   */
  public BluetoothDevice getSelectedDevice() {
    return this.selectedDevice;
  }
  
  public String getSelectedBluetoothDevName() {
    return MistingAppGlobal.nameBLEIncaseEmpty(this.selectedBluetoothDevName);
  }
  
  
  
  /**
   * Runs the connection sequence from this service's own broadcasts. A connect leads to service
   * discovery, and discovery marks the executor connected and starts a waiting command. Data goes
   * to the parser, and missing-service or BLE-error broadcasts fail the current command.
   * getBLEBroadcastReceiver exposes it for registration.
   */
  public class MistingBLEReciver extends BroadcastReceiver{
    public MistingBLEReciver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Captured before any branch so the command can still be finished after executingCmd has
      // been cleared.
      IMistingDevCmd lastExecmd = MistingBLEServiceExecutor.this.executingCmd;
      logger.info("received action:" + action+", execCmd:"+String.valueOf(MistingBLEServiceExecutor.this.executingCmd));
      if(MistingAppGlobal.ACTION_GATT_CONNECTED.equals(action)){
          logger.info("gatt connected, just wait, start service discovery:"+ String.valueOf(MistingBLEServiceExecutor.this.bleGatt));
          if(MistingBLEServiceExecutor.this.serviceRefreshHandler == null) {
            MistingBLEServiceExecutor.this.serviceRefreshHandler = new Handler(MistingAppGlobal.getApp().getMainLooper()){  
              @Override  
              public void handleMessage(Message msg) {  
                  super.handleMessage(msg);  
                  logger.error("connected but discoverServices timeout, refreshing...");
                  MistingBLEServiceExecutor.this.refreshServices();
              }  
            };
          }
          
          // 延迟启动，并还可执行一次连接时刷新操作
          Message msg = new Message();
          msg.what = Message_RefreshGatService;
          msg.getData().putSerializable("TheCmd", MistingBLEServiceExecutor.this.executingCmd);
          // Fallback: if services are not discovered within timeoutGattReadWrite plus 5 ms,
          // refreshServices runs; the services-discovered branch removes this message.
          MistingBLEServiceExecutor.this.serviceRefreshHandler.sendMessageDelayed(msg, MistingBLEServiceExecutor.this.timeoutGattReadWrite+5);
          
          if(bleGatt == null) {
            logger.info("bleGatt is null, can not continue to discovering services!");
          }else {
            boolean succ = MistingBLEServiceExecutor.this.bleGatt.discoverServices();
            logger.info("trying to discovering services:" + MistingBLEServiceExecutor.this+","+succ);
          }
      }else if(MistingAppGlobal.ACTION_GATT_DISCONNECTED.equals(action)){
        logger.info("gatt disconnected");
        MistingBLEServiceExecutor.this.connected = false;
        MistingBLEServiceExecutor.this.bleDisconnected();
      }else if(MistingAppGlobal.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){
        // connected is set only here, after the expected characteristic was found, which is what
        // inRun checks before writing.
        MistingBLEServiceExecutor.this.connected  = true;
        if(MistingBLEServiceExecutor.this.serviceRefreshHandler != null)
          MistingBLEServiceExecutor.this.serviceRefreshHandler.removeMessages(Message_RefreshGatService);
        
        logger.info("connected:" + MistingBLEServiceExecutor.this.connected+", executingCmd:" + String.valueOf(MistingBLEServiceExecutor.this.executingCmd));
        MistingBLEServiceExecutor.this.bleConnected();
        // A command started while disconnected, such as the reconnect done for id "c", is sent
        // now.
        if(MistingBLEServiceExecutor.this.executingCmd != null){
          //如果第一次连接就去执行
          inRun();
        }
      }else if(MistingAppGlobal.ACTION_DATA_AVAILABLE.equals(action)){
        logger.info("received data");
        byte[] data = intent.getByteArrayExtra(MistingAppGlobal.EXTRA_DATA);
        if(data != null){
          MistingBLEServiceExecutor.this.asyncTryParseBuf(data, data.length);
        }
      }else if(MistingAppGlobal.ACTION_NO_MISTINGDEV_SERVICE.equals(action)){
        // The device lacks the expected service, so the pending command fails with the
        // not-the-device message and its timeout is cancelled.
        if(MistingBLEServiceExecutor.this.executingCmd != null){
          MistingBLEServiceExecutor.this.executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.notTheDev));
          
          if(MistingBLEServiceExecutor.this.cancelHandler != null)
            MistingBLEServiceExecutor.this.cancelHandler.removeMessages(Message_Cancel);
          MistingBLEServiceExecutor.this.executingCmd = null;
          lastExecmd.execFinished(MistingBLEServiceExecutor.this.cmdIndexOfComposedCmd);
        }
      }else if(MistingAppGlobal.ACTION_BLE_ERROR.equals(action)){
        logger.error("BLE got " + MistingAppGlobal.ACTION_BLE_ERROR + ", refreshing...");
        // Every GATT error counts toward the adapter restart that refreshServices does on its
        // third call.
        MistingBLEServiceExecutor.this.refreshServices();
        if(MistingBLEServiceExecutor.this.executingCmd != null){
          MistingBLEServiceExecutor.this.executingCmd.setResultMsg(FunctionListActivity.getLastFuncActInst().getString(R.string.blueToothError));
          
          if(MistingBLEServiceExecutor.this.cancelHandler != null)
            MistingBLEServiceExecutor.this.cancelHandler.removeMessages(Message_Cancel);
          MistingBLEServiceExecutor.this.executingCmd = null;
          lastExecmd.execFinished(MistingBLEServiceExecutor.this.cmdIndexOfComposedCmd);
        }
      }else{
        logger.error("unpredicted action:"+ action);
      }


    }

    
  }

  private MistingBLEReciver bleBroadcastReceiver = new MistingBLEReciver();
  
  public BroadcastReceiver getBLEBroadcastReceiver(){
    return this.bleBroadcastReceiver;
  }
}
