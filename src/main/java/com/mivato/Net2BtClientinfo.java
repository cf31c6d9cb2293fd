/*
 * Holds data for one socket connection: an id that decides equality, a login flag, a concurrent
 * queue of packs waiting to be sent and a count of zero-length reads.
 */
package com.mivato;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Net2BtClientinfo
{
	public boolean m_isLogin = false;
	private int m_id;
	private SocketChannel m_sc = null;
	public Queue<ByteBuffer> m_toSend;

	private int m_readZeroCount = 0;

	Net2BtClientinfo(final SocketChannel sc, int id)
	{
		m_readZeroCount = 0;
		m_isLogin = false;
		m_sc = sc;
		m_toSend = new ConcurrentLinkedQueue<ByteBuffer>();
		m_toSend.clear();
		m_id = id;
	}

	/**
	 * Post-increments, so it returns true from the (MAX_ZERO_TIMES + 2)th call onward, since the
	 * count is never reset.
	 */
	boolean isZeroFinish()
	{
		return (m_readZeroCount++ > Net2BtArg.MAX_ZERO_TIMES);
	}

	public int id()
	{
		return m_id;
	}

	public boolean hasToSend()
	{
		return !m_toSend.isEmpty();
	}

	public void pushToSend(final byte[] pack)
	{
		ByteBuffer buff = ByteBuffer.wrap(pack);
		m_toSend.offer(buff);
	}

	/**
	 * Closes only while the channel still reports itself connected.
	 */
	public void disconnect() throws IOException
	{
		if (m_sc.isConnected())
		{
			m_sc.socket().close();
			m_sc.close();
		}
	}

	/**
	 * Two entries are equal when their ids match, whatever socket each holds.
	 */
	public boolean equals(Object o)
	{
		Net2BtClientinfo other = (Net2BtClientinfo) o;
		return other.id() == this.m_id;
	}
}
