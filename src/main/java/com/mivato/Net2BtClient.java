/*
 * Runs a non-blocking TCP client to a LAN server and tracks connect and login progress in
 * m_clientState. The constructor's thread calls procClient every 50 ms. Once connect() has set up
 * the selector, handleWrite sends the login pack once and, after login, one queued pack per
 * writable pass. handleRead checks the login answer and passes JSON responses to procRSP. Group
 * and device list answers are gathered until a main-thread timer reports them. The static
 * scanServer browses JmDNS on its own thread and reports matching servers.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

@SuppressLint("DefaultLocale")
public class Net2BtClient
{
	final static String TAG = "Net2BtClient";
	/**
	 * Bundle keys shared by the scan thread and m_handler, for the found flag and the result
	 * string.
	 */
	final static String scan_flag_name = "netScanFlag";
	final static String scan_result_name = "netScanResult";
	/**
	 * Created on the first scan from that call's localip and reused by every later scan, even if a
	 * later localip differs.
	 */
	protected static JmDNS m_jmdns = null;
	static Handler m_handler = null;
	/**
	 * Static, so each new client replaces it; it runs the group and device list timers on the main
	 * thread.
	 */
	private static Handler m_transHandler = null;
	/**
	 * Read by m_handler on the main thread, so results that arrive after stopScan are dropped.
	 */
	private volatile static boolean m_bStartScan = false;
	static ServiceListener m_serListener = null;
	private static Thread m_scanThread = null;
	/**
	 * Set to 1 by serviceResolved on a match; after the timeout the scan thread sends the empty
	 * result only if it is still 0.
	 */
	static int m_scanflag = 0;
	protected String m_meshID = null;

	protected Thread m_thrdNetthread = null;
	protected Selector m_sel = null;
	protected SocketChannel m_sc = null;
	
	/**
	 * Kept for the connect call that procClient makes on the network thread.
	 */
	protected InetAddress m_conAddr = null;
	protected int m_conPort = 0;

	/**
	 * Milliseconds with no new group answer before the collected list is reported;
	 * GET_DEV_TIME_OUT does the same for device state.
	 */
	private int GET_GRP_TIME_OUT = 400;
	private int GET_DEV_TIME_OUT = 400;

	/**
	 * JSON collected from list answers so far; reset to null after each report.
	 */
	private String m_getGrpjs = null;
	private String m_getDevjs = null;
	
	// 0 not initialised, 1 connecting, 2 connected, 3 logging in, 4 logged in,
	// -1 login rejected, -2 disconnected or timed out, -3 closed or connect failed, -4 connection error
	protected int m_clientState = Net2BtArg.CLIENT_STATE_INIT;

	private ELBtBridge m_bridge = null;

	private ELBtDevInterface m_cb = null;
	private LedoBleSDK m_ledo = null;

	/**
	 * Makes handleWrite send the login pack only once per login() call.
	 */
	private boolean m_bSendLogin = false;

	/**
	 * Any thread may add to this queue, but only the network thread drains it, one buffer per
	 * writable pass and only while logged in.
	 */
	private Queue<ByteBuffer> m_sendToServer;
	/**
	 * Only affects logging; it is not reset when data arrives.
	 */
	private int m_readZeroTimes = 0;

	public Net2BtClient(ELBtDevInterface cb, LedoBleSDK ledo)
	{
		// INIT is not among the states that post a message, so this only sets the field and fires
		// no callback.
		changeClientState(Net2BtArg.CLIENT_STATE_INIT);
		if (m_bridge == null)
			m_bridge = ELBtBridge.getInstance();
		m_transHandler = new Handler(Looper.getMainLooper());
		m_cb = cb;
		m_ledo = ledo;
		m_sendToServer = new ConcurrentLinkedQueue<ByteBuffer>();
		m_sendToServer.clear();

		// Runs procClient every 50 ms. An IOException is only logged and the loop goes on. An
		// interrupt set during a pass makes the next sleep throw, which closes the selector and ends
		// the thread.
		m_thrdNetthread = new Thread()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						try
						{
							procClient();
						} catch (IOException e)
						{
							e.printStackTrace();
							debug.e(TAG, "client Thread======== err");
						}
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						debug.e(TAG, "client Thread interrupt");
						try
						{
							m_sel.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
						return;
					}
				}
			}
		};
		m_thrdNetthread.start();
	}

	/**
	 * The bridge wraps btpack into a network pack; a null result is dropped without notice. Queued
	 * packs go out only after login.
	 */
	public void sendNetPack(byte[] btpack,boolean showlog, int type,int uuid_type)
	{
		byte[] netpack = null;
		ELBtBridge bridge = ELBtBridge.getInstance();
		netpack = bridge.net2BtPack(btpack, uuid_type,type);
		if (showlog)
		{
			debug.e(TAG, "push a pack to the queue to send");
			ELBtTools.printByte(TAG, netpack);
		}
		if (netpack != null)
		{
			ByteBuffer buff = ByteBuffer.wrap(netpack);
			m_sendToServer.offer(buff);
		}
	}

	/**
	 * The answer arrives in procRSP and goes to the SDK's detectCallback.
	 */
	public void autoDetect()
	{
		byte[] netpck = null;
		ELBtBridge bridge = ELBtBridge.getInstance();
		netpck = bridge.net2BtReqpck(Net2BtArg.ST_LAN2BT_ONLINESTATE, 0);
		ByteBuffer buff = ByteBuffer.wrap(netpck);
		m_sendToServer.offer(buff);
	}
	/**
	 * Every answer re-arms the timer. With 400 ms, a request at 0 and answers at 100 and 300 ms
	 * move the report from 400 to 500 and then to 700 ms.
	 */
	public void getGrpList(int grpId)
	{
		byte[] netpck = null;
		ELBtBridge bridge = ELBtBridge.getInstance();
		netpck = bridge.net2BtReqpck(Net2BtArg.ST_LAN2BT_GRPLIST, grpId);
		ByteBuffer buff = ByteBuffer.wrap(netpck);
		m_getGrpjs = null;
		m_sendToServer.offer(buff);
		m_transHandler.postDelayed(m_getGrpListTimer, GET_GRP_TIME_OUT);
	}
	/**
	 * m_getDevjs is not cleared here; it is emptied only when the device timer reports.
	 */
	public void getLightState(int devaddr)
	{
		byte[] netpck = null;
		ELBtBridge bridge = ELBtBridge.getInstance();
		netpck = bridge.net2BtReqpck(Net2BtArg.ST_LAN2BT_LIGHTSTATE, devaddr);
		ByteBuffer buff = ByteBuffer.wrap(netpck);
		m_sendToServer.offer(buff);
		m_transHandler.postDelayed(m_getDevStateTimer, GET_DEV_TIME_OUT);
	}
	/**
	 * Synchronized with the two timers, so an answer and a report never touch the same collector
	 * together. Unknown response types are ignored.
	 */
	private synchronized void procRSP(byte[] netpck)
	{
		ELBtBridge br = ELBtBridge.getInstance();
		int rsp_type = br.net2BtGetRspType(netpck);
		String js = br.net2BtGetRspJason(netpck);
		switch (rsp_type)
		{
		case Net2BtArg.ST_LAN2BT_ONLINESTATE:
			m_ledo.ledoCb.detectCallback(js);
			break;
		case Net2BtArg.ST_LAN2BT_GRPLIST:
			m_getGrpjs = ELBtJsonTool.jsonAddItem(m_getGrpjs, js);
			m_transHandler.removeCallbacks(m_getGrpListTimer);
			m_transHandler.postDelayed(m_getGrpListTimer, GET_GRP_TIME_OUT);
			break;
		case Net2BtArg.ST_LAN2BT_LIGHTSTATE:
			m_getDevjs = ELBtJsonTool.jsonAddItem(m_getDevjs, js);
			m_transHandler.removeCallbacks(m_getDevStateTimer);
			m_transHandler.postDelayed(m_getDevStateTimer,GET_DEV_TIME_OUT);
			break;
		}
	}
	/**
	 * Closes the collected JSON list, reports it with flag 1 and clears it for the next request.
	 */
	private Runnable m_getGrpListTimer = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (Net2BtClient.this)
			{
				m_getGrpjs = ELBtJsonTool.jsonAddEnd(m_getGrpjs);
				m_ledo.devDefaultCallBack(null, LedoBleSDK.FUN_CB_GET_GROUP, 1, m_getGrpjs);
				m_getGrpjs = null;
			}
		}

	};
	private Runnable m_getDevStateTimer = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (Net2BtClient.this)
			{
				m_getDevjs = ELBtJsonTool.jsonAddEnd(m_getDevjs);
				m_ledo.devDefaultCallBack(null, LedoBleSDK.FUN_CB_GET_DEV, 1, m_getDevjs);
				m_getDevjs = null;
			}
		}

	};

	/**
	 * The field changes at once on the caller's thread, but the callback runs later on the main
	 * looper. INIT, CONNECTING and LOGINING post nothing.
	 */
	protected void changeClientState(final int state)
	{
		Handler handler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Reads the state carried by the message rather than m_clientState, which may have
				// moved on by the time this runs.
				int state = msg.getData().getInt("client_state");
				if (m_cb == null)
					return;
				switch (state)
				{
				case Net2BtArg.CLIENT_STATE_ERROR:
					m_cb.connectCallBack(ELBtDev.STATE_BT_ERROR);
					break;
				case Net2BtArg.CLIENT_STATE_DISCONNECT:
				case Net2BtArg.CLIENT_STATE_SERVER_DISCONNET:
					m_cb.connectCallBack(ELBtDev.STATE_GATT_DISCONNECT);
					break;
				case Net2BtArg.CLIENT_STATE_LOGIN_FAIL:
					m_cb.loginCallback(ELBtDev.STATE_LOGIN_FAIL);
					break;
				case Net2BtArg.CLIENT_STATE_CONNECTED:
					m_cb.connectCallBack(ELBtDev.STATE_CONNECT_FINISH);
					break;
				case Net2BtArg.CLIENT_STATE_LOGINED:
					m_cb.loginCallback(ELBtDev.STATE_LOGIN_SUCCESS);
					break;
				}
			}
		};
		Bundle b = new Bundle();
		m_clientState = state;
		switch (state)
		{
		case Net2BtArg.CLIENT_STATE_ERROR:
		case Net2BtArg.CLIENT_STATE_DISCONNECT:
		case Net2BtArg.CLIENT_STATE_SERVER_DISCONNET:
		case Net2BtArg.CLIENT_STATE_LOGIN_FAIL:
		case Net2BtArg.CLIENT_STATE_CONNECTED:
		case Net2BtArg.CLIENT_STATE_LOGINED:
			Message msg = new Message();
			b.putInt("client_state", state);
			msg.setData(b);
			handler.sendMessage(msg);
			break;
		}
		return;
	}
	/**
	 * A single read fills a fresh buffer of up to BUFF_MAX bytes. The header is then parsed from
	 * the whole backing array, including its unused zero tail.
	 */
	protected void handleRead(SelectionKey key) throws IOException
	{

		SocketChannel sc = (SocketChannel) key.channel();
		ByteBuffer buff = ByteBuffer.allocate(Net2BtArg.BUFF_MAX);

		int read_bytes = sc.read(buff);
		if (read_bytes == 0)
		{
			// Post-increment, so logging starts at the (MAX_ZERO_TIMES + 2)th zero-length read.
			if (m_readZeroTimes++ > Net2BtArg.MAX_ZERO_TIMES)
				Log.d("Net2BtClient", "handleRead========read;bytes 0");
		}

		if (read_bytes > 0)
		{
			int uuid = 0;
			int type = 0;
			uuid = m_bridge.net2BtGetPckUUID(buff.array());
			type = m_bridge.net2BtGetPckType(buff.array());
			byte[] btpck = null;
			Log.d("Net2BtClient", "handleRead========read;uuid :" + uuid);
			// While logging in, only pair-UUID packs are examined, and anything else is dropped.
			if (m_clientState == Net2BtArg.CLIENT_STATE_LOGINING && uuid == Net2BtArg.ST_LAN2BT_UUID_PAIR)
			{
				btpck = m_bridge.net2BtGetBtPck(buff.array());
				if (btpck == null)
				{
					debug.e(TAG, "handleRead  ======== error\n");
				} else
				{
					ELBtTools.printByte(TAG, btpck);
					// A nonzero result means the server accepted the login.
					int result = m_bridge.net2BtRspLoginOK(btpck);
					if (result != 0)
					{
						Log.d("Net2BtClient", "handleRead========Login ok");
						changeClientState(Net2BtArg.CLIENT_STATE_LOGINED);
					} else
					{
						Log.d("Net2BtClient", "handleRead========Login fail");
						changeClientState(Net2BtArg.CLIENT_STATE_LOGIN_FAIL);
						// After a rejection the channel is closed and the thread interrupted, so
						// its next sleep ends it.
						sc.socket().close();
						sc.close();
						m_thrdNetthread.interrupt();
						return;
					}
				}
			}
			else if (m_clientState == Net2BtArg.CLIENT_STATE_LOGINED)
			{
				// After login, only net-UUID JSON responses are handled.
				if (uuid == Net2BtArg.ST_LAN2BT_UUID_NET && type == Net2BtArg.ST_LEN2BT_RSP_JASON)
				{
					procRSP(buff.array());
				} else
				{
					debug.e(TAG, "unsolve pack === uuid " + uuid + " type " + type);
				}
			}
		} else if (read_bytes < 0)
		{
			debug.e(TAG, "Server disconnect");
			m_sc.close();
			changeClientState(Net2BtArg.CLIENT_STATE_SERVER_DISCONNET);
			m_thrdNetthread.interrupt();
		}

	}

	/**
	 * Runs on every pass where the channel is writable. The first such pass moves CONNECTING to
	 * CONNECTED, and nothing is sent until login() sets LOGINING.
	 */
	protected void handleWrite(SelectionKey key) throws IOException
	{
		SocketChannel sc = (SocketChannel) key.channel();
		if (m_clientState == Net2BtArg.CLIENT_STATE_CONNECTING)
		{
			changeClientState(Net2BtArg.CLIENT_STATE_CONNECTED);
		}
		else if (m_clientState == Net2BtArg.CLIENT_STATE_LOGINING && m_bSendLogin == false)
		{
			byte[] btpck = null;
			btpck = m_bridge.net2BtGetLoginData();
			byte[] netpck;
			netpck = m_bridge.net2BtPack(btpck, Net2BtArg.ST_LAN2BT_UUID_PAIR, Net2BtArg.ST_LAN2BT_WRITE_TYPE_DEFAULT);
			ELBtTools.printByte(TAG, btpck);
			ELBtTools.printByte(TAG, netpck);

			ByteBuffer buff = ByteBuffer.wrap(netpck);
			// A non-blocking write may send only part of the buffer, so it loops until all is
			// written.
			while (buff.hasRemaining())
			{
				sc.write(buff);
			}
			m_bSendLogin = true;
			// no login answer within a second counts as a rejected login
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Only fires if no login answer moved the state on. Closing the channel
					// lets the network thread's select time out and end it.
					if (m_clientState == Net2BtArg.CLIENT_STATE_LOGINING)
					{
						changeClientState(Net2BtArg.CLIENT_STATE_LOGIN_FAIL);
						try
						{
							m_sc.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, Net2BtArg.LOGIN_TIMEOUT);
			return;
		}
		else if (m_clientState == Net2BtArg.CLIENT_STATE_LOGINED && !m_sendToServer.isEmpty())
		{
			// Only one pack is sent per pass, so with the 50 ms sleep the queue drains about one
			// pack per loop.
			ByteBuffer buff = m_sendToServer.poll();
			int sendbyte = 0;
			while (buff.hasRemaining())
			{
				sendbyte += sc.write(buff);
			}
			debug.e(TAG, "send " + sendbyte);
			return;
		}

	}

	protected void procClient() throws IOException
	{
		// Nothing to do until connect() has set up the selector with the channel.
		if (m_sel == null)
		{
			return;
		}

		// A select that times out with no ready key is taken as a lost server. The remaining keys
		// are still processed before the interrupt ends the thread at its next sleep.
		if (m_sel.select(Net2BtArg.SELECT_TIMEOUT) == 0)
		{
			debug.e(TAG, "select time out");
			m_sc.socket().close();
			m_sc.close();
			changeClientState(Net2BtArg.CLIENT_STATE_SERVER_DISCONNET);
			m_thrdNetthread.interrupt();
		}

		Set<SelectionKey> selectedKeys = m_sel.selectedKeys();
		Iterator<SelectionKey> it = selectedKeys.iterator();

		while (it.hasNext())
		{
			SelectionKey key = it.next();
			try
			{
				if ((key.isValid()) && (key.isConnectable()))
				{
					if (m_clientState == Net2BtArg.CLIENT_STATE_CONNECTING)
					{
						// The connect may finish at once or stay pending. finishConnect is then
						// polled in a busy loop until it completes.
						if (m_sc.connect(new InetSocketAddress(m_conAddr, m_conPort)))
						{
							Log.d("Net2BtClient", "connect ======== return true");
						}
						if (m_sc.isConnectionPending())
						{
							while (!m_sc.finishConnect())
							{
								;
							}
						}
						// Registering again on the same selector replaces the interest set, adding
						// read and write.
						m_sc.register(m_sel, SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT);
					} else
					{
						key.interestOps(SelectionKey.OP_CONNECT);
					}
				}
				if ((key.isValid()) && (key.isReadable()))
				{
					handleRead(key);
				}

				if ((key.isValid()) && (key.isWritable()))
				{
					handleWrite(key);
				}
				// Removing the key from the selected set keeps it from being handled again after
				// the next select.
				it.remove();
			} catch (IOException e)
			{
				debug.e(TAG, "Server disconnect");
				key.cancel();
				m_sc.socket().close();
				m_sc.close();
				changeClientState(Net2BtArg.CLIENT_STATE_ERROR);
				m_thrdNetthread.interrupt();
			} catch (Exception e)
			{
				e.printStackTrace();
				debug.e(TAG, "Exception");
			}
		}
	}

	/**
	 * Interrupting cuts short the scan thread's sleep, so it removes its listener early. The
	 * cleared flag makes m_handler drop any later results.
	 */
	public static void stopScan()
	{
		m_bStartScan = false;
		if (m_scanThread != null)
		{
			m_scanThread.interrupt();
		}
	}

	/**
	 * Each call replaces the static m_handler and m_scanThread, and timeout is how many
	 * milliseconds the listener runs. A matching server gives flag 1 with a JSON string. If none
	 * match, flag 0 with an empty string is sent, which m_handler still forwards because it is not
	 * null.
	 */
	public static void scanServer(final String meshid, final String localip, final ELBtServiceInterface cb,final int timeout)
	{
		debug.e(TAG,"find mesh id = " + meshid);
		m_bStartScan = true;
		debug.e(TAG, "scanServer ====");

		m_handler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int ret_flag = 0;
				String ret_result = null;
				ret_flag = b.getInt(scan_flag_name);
				ret_result = b.getString(scan_result_name);
				if (m_bStartScan == true && ret_result != null)
				{
					cb.scanCallBack(ret_flag, ret_result);
				}
			}
		};

		m_scanThread = new Thread()
		{
			public void run()
			{
				String str_ret = "";
				// Used only on the failure and no-match paths. Each path sends it at most once.
				Message msg = new Message();
				Bundle b = new Bundle();
				m_scanflag = 0;
				try
				{
					if(m_jmdns == null)
					{	
						m_jmdns = JmDNS.create(Inet4Address.getByName(localip));
					}
					if (m_jmdns == null)
					{
						b.putInt(scan_flag_name, 0);
						b.putString(scan_result_name, str_ret);
						msg.setData(b);
						m_handler.sendMessage(msg);
						return;
					}
					debug.e(TAG, "scanServer ==== scan thread");
					m_serListener = new ServiceListener()
					{
						@Override
						public void serviceResolved(ServiceEvent event)
						{
							Message msg = new Message();
							Bundle b = new Bundle();
							debug.e(TAG, "serviceResolved " + event.getInfo().getName());
							ServiceInfo info = event.getInfo();

							// Servers without a "mesh" property give null, which never equals the
							// computed hash.
							String servMeshHashcode = info.getPropertyString("mesh");
							String findMeshHashcode = Net2BtArg.hashMeshIdToBroadcast(meshid);
							debug.e(TAG, "get a info hashcode = " + servMeshHashcode);
							if(findMeshHashcode.equals(servMeshHashcode))
							{
								// The "mac" field carries host:port from the first IPv4 address,
								// and the other fields are fixed values.
								String strInfo = String.format(
										"{\"mac\":\"%s:%d\",\"rssi\":\"%d\",\"used\":%d,\"type\":%d,\"stype\":%d,\"devAddr\":%d,\"version\":%d}",
										info.getInet4Addresses()[0].getHostName(), info.getPort(),
										0, 1,
										Net2BtArg.SCAN_TYPE, Net2BtArg.SCAN_STYPE,
										0, 1);
								m_scanflag = 1;
								b.putString(scan_result_name, strInfo);
								b.putInt(scan_flag_name, m_scanflag);
								msg.setData(b);
								m_handler.sendMessage(msg);	
							}
						}

						@Override
						public void serviceRemoved(ServiceEvent event)
						{
							debug.e(TAG, "serviceRemoved " + event.getInfo().getName());
						}

						@Override
						public void serviceAdded(ServiceEvent event)
						{
							debug.e(TAG, "serviceAdded " + event.getName() + "---" + event.getType());
							String name = event.getName();
							// Keeps only the part before the first dot, so "bridge.local" becomes
							// "bridge". The resolve request then leads to serviceResolved.
							if(name.indexOf('.') != -1)
							{
								name= name.split("\\.")[0];
							}
							debug.e(TAG,"name " + name );
							m_jmdns.requestServiceInfo(Net2BtArg.SER_TYPE,name);
						}
					};
					m_jmdns.addServiceListener(Net2BtArg.SER_TYPE, m_serListener);
				} catch (IOException e)
				{
					debug.e(TAG, "create a mdns error");
					e.printStackTrace();
					b.putInt(scan_flag_name, 0);
					b.putString(scan_result_name, str_ret);
					msg.setData(b);
					m_handler.sendMessage(msg);
					return;
				}
				try
				{
					Thread.sleep(timeout);
				} catch (InterruptedException e)
				{
				}
				debug.e(TAG, "stop scan \n");
				m_jmdns.removeServiceListener(Net2BtArg.SER_TYPE, m_serListener);
				m_jmdns.unregisterAllServices();
				// Skipped after a match, since serviceResolved has already reported it.
				if (m_scanflag != 1)
				{
					b.putInt(scan_flag_name, 0);
					b.putString(scan_result_name, str_ret);
					msg.setData(b);
					m_handler.sendMessage(msg);
				}
			}
		};
		m_scanThread.start();
	}

	/**
	 * Only resolves the address and opens the channel. The actual connect happens on the network
	 * thread. It returns false on a bad address or an open failure, and only the open failure
	 * reports DISCONNECT.
	 */
	public boolean connect(String ip, int port)
	{
		try
		{
			m_conAddr = Inet4Address.getByName(ip);
		} catch (UnknownHostException e1)
		{
			e1.printStackTrace();
			debug.e(TAG, "error ip format");
			return false;
		}
		m_conPort = port;
		changeClientState(Net2BtArg.CLIENT_STATE_CONNECTING);

		try
		{
			// The network thread starts on m_sel, so it is set once the channel is registered.
			Selector sel = Selector.open();
			m_sc = SocketChannel.open();
			m_sc.configureBlocking(false);
			m_sc.register(sel, SelectionKey.OP_CONNECT);
			m_sel = sel;

		} catch (IOException e)
		{
			e.printStackTrace();
			changeClientState(Net2BtArg.CLIENT_STATE_DISCONNECT);
			debug.e(TAG, "connect========error");
			return false;
		}
		return true;
	}
	/**
	 * Prepares the bridge with the mesh id and clears m_bSendLogin, so the next writable pass
	 * sends the login pack.
	 */
	public void login(String mesh_id)
	{
		m_meshID = mesh_id;
		m_bridge.net2BtInitHost(m_meshID);
		m_bSendLogin = false;
		changeClientState(Net2BtArg.CLIENT_STATE_LOGINING);
	}
	/**
	 * Acts only in states numbered above CLIENT_STATE_INIT. It stops the thread first, then closes
	 * the socket, channel and selector.
	 */
	public void disconnect()
	{
		if (m_clientState > Net2BtArg.CLIENT_STATE_INIT)
		{
			try
			{
				m_thrdNetthread.interrupt();
				m_sc.socket().close();
				m_sc.close();
				m_sel.close();
				changeClientState(Net2BtArg.CLIENT_STATE_DISCONNECT);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
