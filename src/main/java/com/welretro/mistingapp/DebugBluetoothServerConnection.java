/*
 * Runs a debug Bluetooth RFCOMM server on its own thread. It listens through a method found by
 * reflection, on channels from 11 up to 30, and accepts one client at a time. Each chunk it reads
 * gets a reply from unpackAndGetResponse, or a MistingDevCmdFactory test response when the chunk
 * holds a single command. When a client disconnects, both sockets are closed and the loop listens
 * on the same channel again. The channel moves on only when an exception occurs before the server
 * socket exists.
 */
package com.welretro.mistingapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.welretro.mistingapp.cmd.imp.MistingDevCmdFactory;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugBluetoothServerConnection extends Thread
{

	String svrUUID = "8ce255c0-200a-11e0-ac64-0800200c9a66";

	String curDevName = "XiaoMiPhone";

	String svrName = "MistingAppTestSvr";

	String dbgMsgStart = "DbgBluetoothSvr";

	BluetoothDevice theDev;

	public static Logger logger;
	
	static
	{
		// initialise the app and its logger factory before creating the logger
		MistingAppGlobal.getApp();
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(DebugBluetoothServerConnection.class);
	}
	
	
	int BluetoothSocketPort = 0x01;
	
	/**
	 * The channel to listen on next; the run loop ends once it reaches 31.
	 */
	int tryPort = 11;
	
	@Override
	public void run()
	{
		
		
		byte[] da;
		int len;
		
		BluetoothSocket scon = null;
		BluetoothServerSocket svrCon = null;
		String msgStr;

		byte readData[] = new byte[1024];

		BluetoothAdapter theAdapter = BluetoothAdapter.getDefaultAdapter();
		InputStream is;

		if (theAdapter == null)
		{
			logger.error(dbgMsgStart + " bluetooth not supported");
		}
		else if (!theAdapter.isEnabled())
		{
			logger.error(dbgMsgStart + " bluetooth not enabled");
		}
		else
		{
			theAdapter.getBondedDevices().iterator();

			curDevName = MistingAppGlobal.getApp().getExecutor().getSelectedBluetoothDevName();

			logger.error(dbgMsgStart + " current dev:" + curDevName);

			theAdapter.startDiscovery();
		}
			
		while(tryPort<31)
		{
			// wait until bluetooth is usable
			while (theAdapter == null || !theAdapter.isEnabled())
			{
				try
				{
					Thread.sleep(1000 * 30);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			logger.info(dbgMsgStart + " +++++++++ try port:" + tryPort);
			
			svrCon = null;
			try
			{
				// hidden API that listens on a fixed RFCOMM channel
				Method m = theAdapter.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
	
				svrCon = (BluetoothServerSocket) m.invoke(theAdapter, tryPort);
				
				logger.info(dbgMsgStart +" svrCon:" + svrCon);
				if(svrCon != null)
				{
					logger.info(dbgMsgStart +" svrCon accepting...");
				scon = svrCon.accept();
				}
				else continue;

				if (scon == null) continue;

				is = scon.getInputStream();

				int cnt = 0;

				// read blocks until data arrives; the loop ends when the client closes the stream
				// or the read throws.
				while ((len = is.read(readData)) > 0)
				{
					da = Arrays.copyOfRange(readData, 0, len);

					msgStr = new String(da, 0, len);

					cnt++;

					logger.error(dbgMsgStart + " " + cnt + " time(s) got msg[" + msgStr + "], then writing back...");

					
					// Character 3 of the received text is parsed as the command number. Shorter
					// text or a non-digit throws, and the catch block logs it, waits 5 seconds,
					// and listens again on the same channel.
					String cmdStr = msgStr.substring(3, 4);
					String backStr = this.unpackAndGetResponse(msgStr,MistingDevCmdFactory.getTestResponse(Integer.valueOf(cmdStr),cmdStr, "0"));

					logger.error(cnt + " time(s) back str:" + backStr);

					scon.getOutputStream().write(backStr.getBytes());
					scon.getOutputStream().flush();
				}

				logger.error(dbgMsgStart + " read and writing back finished");
			}
			catch (Exception e)
			{
				logger.error(dbgMsgStart + " accept error", e);
				// listening failed: the next try is on the next channel
				if (svrCon == null) tryPort++;
				
				logger.error(dbgMsgStart + "================\n");
				try
				{
					Thread.sleep(1000 * 5);
				}
				catch (InterruptedException e2)
				{
					e2.printStackTrace();
				}
			}
			finally
			{
				if (svrCon != null)
				{
					try
					{
						// the accepted client's socket closes its streams too
						if (scon != null) scon.close();
						svrCon.close();
					}
					catch (Exception e2)
					{
						// closing failures are ignored
					}
				}
			}
		}
	}

	/**
	 * Splits the text into commands that each end with '.'. Each reply copies the first two
	 * characters, then adds "1", the command character (character 3, or '0' if the command is 5
	 * characters or fewer), "0", any echoed parameter and ".". cnt counts the commands plus one
	 * for each echoed parameter. If it ends at 1, backStr is returned instead. Text after the last
	 * '.' makes end 0, so substring throws.
	 */
	public String unpackAndGetResponse(String msgStr, String backStr)
	{
		StringBuffer rspBuf = new StringBuffer();
		String oneCmd;
		int start = 0, end, cnt = 0;
		char cmdId;
		
		while (start < msgStr.length())
		{
			cnt++;
			end = msgStr.indexOf(".", start) + 1;
			oneCmd = msgStr.substring(start, end);

			
			rspBuf.append(oneCmd.substring(0, 2));
			rspBuf.append("1");
						
			cmdId = '0';
			
			if(oneCmd.length()>5)
				cmdId=oneCmd.charAt(3);
			
			rspBuf.append(cmdId);
			
			rspBuf.append("0");
			
			// some commands echo their parameter back
			switch ( cmdId  )
			{
				// Example: a command with '6' at index 3 adds its characters 5-6 to the reply and
				// raises cnt, so even a lone command of this kind keeps the built reply.
				case '6':
					++cnt;
				rspBuf.append(oneCmd.subSequence(5, 7));
				break;
				
				case '3':
					++cnt;
				rspBuf.append(oneCmd.charAt(5));
				break;
				
				case '7':
					++cnt;
					rspBuf.append(oneCmd.subSequence(5, 7));
					break;
			}

			rspBuf.append(".");

			start = end;
		}

		if (cnt == 1)
		{
			rspBuf.setLength(0);
			rspBuf.append(backStr);
		}

		return rspBuf.toString();
	}
}
