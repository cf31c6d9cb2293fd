/*
 * Runs an Android bound service that acts as a TCP server on one NIO selector thread and
 * advertises itself over mDNS through JmDNS, with a hashed mesh id in the service properties. Each
 * client must first send a login packet, which is answered with a pairing response. After login,
 * each packet the client sends is decoded and either forwarded as a Bluetooth command to the main
 * device or passed on as a request tagged with the client id. Outgoing data from the binder
 * methods is only queued on each client, and the selector thread writes it out when the socket
 * becomes writable. m_clientList is shared between binder callers and the network thread. onBind
 * starts everything once from intent extras, and onUnbind closes mDNS, the selector, the server
 * socket and the clients.
 */
package com.mivato;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Net2BtServer extends Service {
	static final String TAG = "Net2BtServer";
	
	/**
	 * The same port is bound by the server socket and published in the mDNS record, so clients
	 * find it through discovery.
	 */
	public static final int SER_PORT = 6666;
	
	private ServiceInfo m_jmdnsInfor = null;
	protected Thread m_thrdNetthread = null;
	protected JmDNS m_jmdns = null;
	protected Selector m_sel = null;
	protected ServerSocketChannel m_ssc = null;
	
	private String m_meshID = null;
	private String m_localIP = null;
	protected ELBtDev m_BTdev = null;
	Net2BtServerBinder m_binder = null;
	private Intent m_intent = null;
	/**
	 * Static, so ids keep rising across service instances in one process and are never reused; the
	 * first accepted client gets 0 because the post-increment hands out the old value.
	 */
	private static int m_idPool = 0;
	
	/**
	 * These methods run on the caller's thread and only enqueue packets; the socket write happens
	 * later in handleWrite on the network thread, and clients that have not logged in are skipped.
	 */
	public class Net2BtServerBinder extends Binder {
		
		public void broadcastToAllClient(byte[] bt_notify) {
			byte[] netpck = ELBtBridge.getInstance().net2BtPack(bt_notify , Net2BtArg.ST_LAN2BT_UUID_NOTIFY, Net2BtArg.ST_LAN2BT_WRITE_TYPE_DONWRITE);
			for(Net2BtClientinfo cli : m_clientList) {
				if (cli.m_isLogin == true ) {
					cli.pushToSend(netpck);
				}
			}
		}
		
		/**
		 * Builds the packet before the lookup, then hands it to the first logged-in client whose
		 * id matches; returns false when the id is unknown or that client has not logged in yet.
		 */
		public boolean sendToClient(int client_id, byte[] pack, int uuid, int type) {
			ELBtBridge bridgeObj = ELBtBridge.getInstance();
			byte[] netpck = bridgeObj.net2BtPack(pack , uuid, type);
			for(Net2BtClientinfo cli : m_clientList) {
				if (cli.m_isLogin == true  && client_id == cli.id() ) {
					cli.pushToSend(netpck);					
					return true;
				}
			}
			return false;
		}
		
		public boolean pushJasonToClient(int client_id, int type, String js){
			ELBtBridge bridgeObj = ELBtBridge.getInstance();
			byte[] netpck = bridgeObj.net2BtRSPpck(type, js );
			for(Net2BtClientinfo cli : m_clientList) {
				if (cli.m_isLogin == true  && client_id == cli.id() ) {
					cli.pushToSend(netpck);					
					return true;
				}
			}
			return false;
			
		}
		
		public void broadcastJason(int type, String js){
			ELBtBridge bridgeObj = ELBtBridge.getInstance();
			byte[] netpck = bridgeObj.net2BtRSPpck(type, js );
			for(Net2BtClientinfo cli : m_clientList) {
				if (cli.m_isLogin == true ) {
					cli.pushToSend(netpck);
				}
			}
		}
		
		public boolean pushOnlineSateToClient(int client_id, String js){
			return pushJasonToClient( client_id, Net2BtArg.ST_LAN2BT_ONLINESTATE, js);
		}
		
		public void broadcastOnlineState(String js) {
			broadcastJason(Net2BtArg.ST_LAN2BT_ONLINESTATE, js);
		}
		
		public boolean pushLightStateToClient(int client_id, String js){
			return pushJasonToClient( client_id, Net2BtArg.ST_LAN2BT_LIGHTSTATE, js);
		}
		
		public void broadcastLightState(String js) {
			broadcastJason(Net2BtArg.ST_LAN2BT_LIGHTSTATE, js);
		}
		
		public boolean pushGrpList(int client_id, String js){
			return pushJasonToClient( client_id, Net2BtArg.ST_LAN2BT_GRPLIST, js);
		}
		
		public void broadcastGrpList(String js) {
			broadcastJason(Net2BtArg.ST_LAN2BT_GRPLIST, js);
		}
	}
	
	/**
	 * Created in onBind before the network thread starts; being a concurrent queue, binder threads
	 * can iterate it while the network thread adds and removes clients.
	 */
	private ConcurrentLinkedQueue<Net2BtClientinfo> m_clientList = null;
	
	/**
	 * A CMD uuid with a Bluetooth packet type has its inner Bluetooth packet forwarded with the
	 * same uuid and type, and the whole server is stopped if there is no main device; a NET uuid
	 * with REQUEST type has its request type and address reported with the client id; anything
	 * else is only logged.
	 */
	private void onServerRecvNetPck(int client_id ,byte[] net_pck) {
		ELBtBridge bridgeObj = ELBtBridge.getInstance();
		int pktype = bridgeObj.net2BtGetPckType(net_pck);
		int uuid = bridgeObj.net2BtGetPckUUID(net_pck);
		
		if ( uuid == Net2BtArg.ST_LAN2BT_UUID_CMD && Net2BtArg.isBtType(pktype) ){
			byte[] btpck = bridgeObj.net2BtGetBtPck(net_pck);
			
			debug.e(TAG, "get a CMD pack uuid : " + uuid + " type : " + pktype );
			
			if ( LedoBleSDK.mainDev != null ) {
				LedoBleSDK.getInstance().sendBtpackByMainDev(btpck , true, uuid, pktype);	
			}else {
				debug.e(TAG, "onServerRecvNetPck error stop the server \n");
				LedoBleSDK.getInstance().stopNet2BtServer();
			}
			
		} else if ( uuid == Net2BtArg.ST_LAN2BT_UUID_NET && pktype == Net2BtArg.ST_LAN2BT_REQUEST) {
			debug.e(TAG, "get a request ");
			
			int req_type = bridgeObj.net2BtGetReqType(net_pck);
			int req_addr = bridgeObj.net2BtGetReqAdd(net_pck);
			LedoBleSDK.getInstance().onNet2BtServerRequest(client_id, req_type, req_addr);
			
		}else {
			debug.e(TAG, "onServerRecvNetPck unSolve packet from net"  + " uuid:"+uuid+" type:"+pktype);
		}
	}
	
	/**
	 * The attached Net2BtClientinfo is how handleRead and handleWrite find the client later, and
	 * registering for both read and write lets queued packets go out without re-registering.
	 */
	private void handleAccept(SelectionKey key) throws IOException {
        SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
        if (sc != null) {
            if(sc.isConnectionPending()) {
            	while(!sc.finishConnect());
            }
            Net2BtClientinfo cli = new Net2BtClientinfo(sc, m_idPool++);
            sc.configureBlocking(false);
	        sc.register(m_sel, SelectionKey.OP_READ | SelectionKey.OP_WRITE, cli);
	        m_clientList.offer(cli);
	        // Keeps the listening key interested in accepts only.
	        key.interestOps(SelectionKey.OP_ACCEPT);
        }
	}
	
	/**
	 * Reads at most BUFF_MAX bytes per event into a fresh buffer. A read of -1 disconnects and
	 * drops the client, and a read of 0 does so only when isZeroFinish agrees. Otherwise the data
	 * is a login attempt for a client not yet logged in, or a packet for the Bluetooth side once
	 * it is.
	 */
	private void handleRead(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();
        ByteBuffer buffer = ByteBuffer.allocate(Net2BtArg.BUFF_MAX);
        Net2BtClientinfo cli = (Net2BtClientinfo)key.attachment();
        ELBtBridge bridgeObj = ELBtBridge.getInstance();
        long readbyte = 0;
        
        buffer.clear();
        readbyte = socketChannel.read(buffer);
        
        if ( readbyte <= 0){
        	if ( readbyte == 0 ) {
        		debug.e(TAG, "readbyte == 0");
        		if (cli.isZeroFinish()){
        			cli.disconnect();
        			m_clientList.remove(cli);
        		}else {
        			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        		}
        	}else {
        		debug.e(TAG, "a client disconnect");
        		cli.disconnect();
        		m_clientList.remove(cli);
			}
        } else {
        	if ( cli.m_isLogin == false ) {
        		debug.e(TAG, "a client request to login");
        		// The whole backing array is passed, so bytes after those read are the zeros of
        		// the fresh allocation.
        		byte[] btPck = bridgeObj.net2BtserLoginRsp(buffer.array());
        		if (btPck == null){
        			debug.e(TAG, "unlogin client send a unknown package");
        			ELBtTools.printByte(TAG, buffer.array());
        			cli.disconnect();
        			m_clientList.remove(cli);
        			return;
        		}
        		
            	byte[] netPck = bridgeObj.net2BtPack(btPck, Net2BtArg.ST_LAN2BT_UUID_PAIR, Net2BtArg.ST_LAN2BT_WRITE_TYPE_DONWRITE);
            	ELBtTools.printByte(TAG, netPck);
            	// A response of two bytes or fewer is still sent, but the client stays logged out
            	// and its next packet is treated as another login attempt.
            	if (btPck.length > 2) {
            		debug.e(TAG, "a client login !");
            		cli.m_isLogin = true;
            	}
            	
            	cli.pushToSend(netPck);
            	key.attach(cli);
            	
			}else {
				debug.e(TAG, "get a packet to BT");
	        	byte[] netpack = buffer.array();
	        	onServerRecvNetPck(cli.id() , netpack);
			}
        	key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
	}
	
	/**
	 * Sends at most one queued buffer per writable event, repeating the write until that buffer is
	 * empty; any further buffers wait for later events.
	 */
	private void handleWrite(SelectionKey key) throws IOException {
		Net2BtClientinfo cli = (Net2BtClientinfo)key.attachment();
		SocketChannel socketChannel = (SocketChannel) key.channel();
		if ( cli.hasToSend() == true ) {
			ByteBuffer sendbuff = cli.m_toSend.poll();
			while(sendbuff.hasRemaining()) {
      		  socketChannel.write(sendbuff);
			}
		}
		
		key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}
	
	/**
	 * Waits up to SELECT_TIMEOUT for ready keys. Each key is removed from the selected set so the
	 * next select does not report it again. An IOException closes and drops only client keys,
	 * because the listening key has no attachment.
	 */
	private void procServer() throws IOException {
		if( m_sel.select(Net2BtArg.SELECT_TIMEOUT) != 0 ) {
			Set<SelectionKey> keys = m_sel.selectedKeys();
			for(Iterator<SelectionKey> iterator = keys.iterator(); iterator.hasNext();) {
				SelectionKey key = iterator.next();
				iterator.remove();
		
				try {
					// Checked as accept, then read, then write, so a key that is both readable and
					// writable is only read in this pass.
					if (key.isAcceptable()) {
						debug.e(TAG, "procServer========accept");
						handleAccept(key);
					} else if (key.isReadable()) {
						debug.e(TAG, "procServer========read");
						handleRead(key);
					} else if (key.isWritable()) {
						handleWrite(key);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (key.attachment() != null) {
						key.channel().close();
						m_clientList.remove(key.attachment());
					}
				}
			}
		}
	}
	
	/**
	 * Sets up the host with the mesh id, then starts the network thread. The thread binds the port
	 * and registers mDNS; if that setup fails it stops the server and ends. Otherwise it loops
	 * forever, running procServer and then sleeping 50 ms. An IOException in one pass is logged
	 * and the loop goes on, while an interrupt during the sleep or any runtime exception ends the
	 * thread.
	 */
	protected void startSever() {
		debug.e(TAG,"startSever mesh id :[" +m_meshID+"]");
		ELBtBridge.getInstance().net2BtInitHost(m_meshID);
		
		m_thrdNetthread = new Thread(){
			public void run(){
				try {
					m_sel = Selector.open();
					m_ssc = ServerSocketChannel.open();
					m_ssc.configureBlocking(false);
					m_ssc.socket().setReuseAddress(true);
					m_ssc.socket().bind(new InetSocketAddress(SER_PORT));
					m_ssc.register(m_sel,SelectionKey.OP_ACCEPT);
					
					debug.e(TAG,"Ip:" + m_localIP);
					// m_localIP comes from the bind intent, so mDNS is tied to that interface
					// address.
					m_jmdns = JmDNS.create(Inet4Address.getByName(m_localIP));
					HashMap<String, String> values = new HashMap<String, String>();
					String hashcode = Net2BtArg.hashMeshIdToBroadcast(m_meshID);
					debug.e(TAG, "hash code" + hashcode);
					// Clients can match the advertised mesh by this hash without the raw mesh id
					// being published.
					values.put("mesh", hashcode);
					m_jmdnsInfor = ServiceInfo.create(Net2BtArg.SER_TYPE, Net2BtArg.SER_NAME, SER_PORT, 0, 0, values);
					m_jmdns.registerService(m_jmdnsInfor);
					
				} catch (IOException e1) {
					e1.printStackTrace();
					LedoBleSDK.getInstance().stopNet2BtServer();
					debug.e(TAG,"catch a IOException thread exit");
					return;
				}
				
				try {
					while(true) {
						try {
							procServer();
						}catch (IOException e1){
							e1.printStackTrace();
						}
						Thread.sleep(50);
					}
				}catch (Exception e2) {
					debug.e(TAG,"catch a interruption thread exit");
					e2.printStackTrace();
				}
				
			}	
		};
		m_thrdNetthread.start(); 
	}

	/**
	 * The server starts only when no network thread exists. Later binds update the mesh id and IP
	 * fields and return a new binder, but do not restart or re-advertise the server.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		m_binder = new Net2BtServerBinder();
		m_meshID = arg0.getStringExtra(Net2BtArg.MESH_ID_NAME);
		m_localIP = arg0.getStringExtra(Net2BtArg.LOCAL_IP_NAME);
		
		if ( m_thrdNetthread == null ){
			m_clientList = new ConcurrentLinkedQueue<Net2BtClientinfo>();
			m_clientList.clear();
			m_intent = arg0;
			startSever();
		}else {
			debug.e(TAG, "onBind m_thrdNetthread != null");
		}
		return m_binder;
	}
	
	/**
	 * Closing the selector makes the network thread's next select throw ClosedSelectorException,
	 * which the outer catch in its loop takes, ending the thread.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		
		debug.e(TAG, "onUnbind");
		try {
			if (m_jmdns != null) {
				m_jmdns.unregisterService(m_jmdnsInfor);
				m_jmdns.unregisterAllServices();
				m_jmdns.close();
			}
		} catch (IOException e) {
			debug.e(TAG, "close the jmdns error" );
		}
		try {
			if (m_sel != null)
				m_sel.close();
		} catch (IOException e) {
			debug.e(TAG, "close the m_sel error" );
		}
		try {
			if (m_ssc != null) {
				m_ssc.socket().close();
				m_ssc.close();
			}
		} catch (IOException e) {
			debug.e(TAG, "close the m_ssc error" );
		}
		
		// Disconnect failures are ignored so that every client gets its turn; the list itself is
		// left as is.
		for(Net2BtClientinfo cli : m_clientList) {
			try {
				cli.disconnect();
			}catch (IOException e) {
			}
		}
		
		debug.e(TAG, "============== close finish ===============");
		return super.onUnbind(intent);
	}
	
	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		debug.e(TAG, "onDestroy");
		
		super.onDestroy();
	}
	
}
