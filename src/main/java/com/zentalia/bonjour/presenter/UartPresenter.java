package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.HeartBeat;
import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.bonjour.utils.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class UartPresenter {

	private static final String TAG = "UartPresenter";
	private static final int SLEEP_TIME = 50;
	private static final int HEART_PRIOD = 2000;
	private static final int HEART_DELAY = 500;

	private String IP = "";
	private int PORT = 8899;
	private SocketChannel socketChannel;
	private Selector selector;
	private AtomicBoolean running;

	IUartPresenter	iUartPresenter = null;

	public UartPresenter(String IP,int port, IUartPresenter iUartPresenter){

		this.IP = IP;
		this.PORT = port;
		this.iUartPresenter = iUartPresenter;
		// The pool is static and shared by every instance. The first constructor call creates it.
		if(mCachedThreadPool == null){
			mCachedThreadPool = Executors.newCachedThreadPool();
		}
	}
	static private ExecutorService mCachedThreadPool = null;

	private String getUrl() {
		return IP + ":" + PORT;
	}

	public synchronized void sendCommand(String command){

		byte[] buf = command.getBytes();
		ByteBuffer buffer = ByteBuffer.wrap(buf, 0, buf.length);

		// This check must come before running.get(), because running stays null until
		// connectDevice has run. Commands sent while not connected are dropped without notice.
		if(socketChannel == null){
			return;
		}
		if(running.get() && socketChannel.isOpen() && socketChannel.isConnected()){
			try {
				socketChannel.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				BonjourLog.i(TAG,"sendCommand IOException:" +e.getLocalizedMessage());
			}
			buffer.clear();
		}
	}
	Timer heartbeatTimer = null;
	public void connectDevice(){

		if(this.IP != null && this.IP.length() > 0){
			mCachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// Each connection attempt gets its own flag. The select loop and heartbeat
					// timer keep the flag they were started with, while close() stops whichever
					// attempt is stored in the field.
					running = new AtomicBoolean(true);
					initClient(running);
				}
			});

		}else {
			BonjourLog.i(TAG,"IP不正确:" + null);
		}
	}

	private void initClient(final AtomicBoolean atomicBoolean ) {
		try {
			// Non-blocking mode makes connect() return at once. The connect result is delivered
			// later as OP_CONNECT through the selector, unless connect() has already completed it
			// (as a local host can), when no OP_CONNECT follows and success is reported here.
			socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(false);
			boolean connected = socketChannel.connect(new InetSocketAddress(IP, PORT));
			selector = Selector.open();
			socketChannel.register(selector, connected ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_CONNECT);
			if (connected) {
				BonjourLog.i(TAG,getUrl() +"  connectionSuccessful");
				if(iUartPresenter != null) {
					iUartPresenter.connectionSuccessful(UartPresenter.this);
				}
				startTimer(atomicBoolean);
			}
		} catch (IOException e) {
			e.printStackTrace();
			BonjourLog.i(TAG,getUrl() + "  initClient IOException: " + e.getLocalizedMessage());
			if(iUartPresenter != null) {
				iUartPresenter.onException(e,ERROR_INIT);
			}
			reConnectDevice(atomicBoolean);
			return;
		}


		// The loop ends when close() clears this attempt's flag, or when the selector has been
		// closed and set to null.
		while (atomicBoolean.get()) {

			if (atomicBoolean.get()
					&& selector != null
					&& selector.isOpen()) {

				// Waits at most HEART_PRIOD (2000 ms). A result of 0 means nothing became ready,
				// so the loop pauses SLEEP_TIME (50 ms) and polls the flag again.
				int count = select(atomicBoolean);

				if (count <= 0) {
					ThreadUtils.sleep(SLEEP_TIME);
					continue;
				}

				Set<SelectionKey> selectedKeys = selectionKeys(atomicBoolean);

				if (selectedKeys == null) {
					ThreadUtils.sleep(SLEEP_TIME);
					continue;
				}
				selectedKeys(atomicBoolean,selectedKeys);
			} else {
				BonjourLog.i(TAG,getUrl() +"  1111111111111111111, break.");
				break;
			}
		}

		BonjourLog.i(TAG,getUrl() + "  TCP finished. " + atomicBoolean.get() );
	}

	private synchronized void selectedKeys(final AtomicBoolean atomicBoolean,Set<SelectionKey> selectedKeys) {

		Iterator<SelectionKey> iter = selectedKeys.iterator();
		while (atomicBoolean.get() && iter.hasNext()) {

			SelectionKey key = iter.next();
			// The selector never clears its selected set itself. Without removing the key, the
			// same event would be handled again on the next pass.
			iter.remove();
			SocketChannel channel = (SocketChannel) key.channel();
			if (atomicBoolean.get() && key.isConnectable()) {
				if (channel.isConnectionPending()) {
					try {
						// Completes the non-blocking connect started in initClient. Listeners are
						// told of success and the heartbeat timer starts only after this returns.
						// Only reads are watched from then on: a closed connection marks every
						// watched event ready, and a connect event would hide the end of stream.
						channel.finishConnect();
						key.interestOps(SelectionKey.OP_READ);
						BonjourLog.i(TAG,getUrl() +"  connectionSuccessful");
						if(iUartPresenter != null) {
							iUartPresenter.connectionSuccessful(UartPresenter.this);
						}
						startTimer(atomicBoolean);
					} catch (IOException e) {
						if(iUartPresenter != null) {
							iUartPresenter.onException(e, ERROR_FINISH_CONNECT);
						}
						BonjourLog.i(TAG,getUrl() +  "  finishConnect IOException:" + e.getLocalizedMessage());
						close(atomicBoolean);
					}
				} else {
					ThreadUtils.sleep(SLEEP_TIME);
				}
			} else if (atomicBoolean.get() && key.isReadable()) {
				int bufMaxCnt = 256;
				byte[] bytes = new byte[bufMaxCnt];
				ByteBuffer buffer = ByteBuffer.wrap(bytes);

				int bytesCnt = 0;
				try {
					bytesCnt = channel.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					BonjourLog.i(TAG,getUrl() + "  read() IOException:" + e.getLocalizedMessage());
					if(iUartPresenter != null) {
						iUartPresenter.onException(e,ERROR_READ);
					}
					reConnectDevice(atomicBoolean);
					return;
				}

				// -1: the peer has closed the stream, so the socket is closed and the loop ends; the
				// heartbeat timer stays and reports the timeout. A read of 0 is ignored. At most 256
				// bytes are taken per read, so longer messages arrive in several pieces.
				if (bytesCnt < 0) {
					closeSocket();
					return;
				}
				if (bytesCnt > 0) {
					// Decoded with the platform default charset.
					String text = new String(bytes, 0, bytesCnt);
					setHeartBeat(text,System.currentTimeMillis());
					// Echo the received data back to the device
					sendCommand(text);
					String time = new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis() );
					BonjourLog.i(TAG,getUrl() + "  " +text  +"  " +  time );
					if(iUartPresenter != null) {
						iUartPresenter.receivedMessage(text);
					}
				}

				buffer.clear();
			}
		}
	}
	/**
	 * Returns the selector's own selected-key set, not a copy, so removals made by the caller
	 * change it.
	 */
	private synchronized Set<SelectionKey> selectionKeys(final AtomicBoolean atomicBoolean) {
		if(atomicBoolean.get() && selector != null) {
			return selector.selectedKeys();
		}
		return null;
	}
	/**
	 * Not synchronized: the wait takes up to HEART_PRIOD, and sendCommand and close must not wait
	 * for it. close() closing the selector ends the wait.
	 */
	private int select(final AtomicBoolean atomicBoolean) {

		int count = 0;
		Selector current = selector;
		try {
			if(atomicBoolean.get() && current != null) {
				count = current.select(HEART_PRIOD);
			}
		} catch (ClosedSelectorException e) {
			// closed by close() between the check and the wait
		} catch (IOException e) {
			e.printStackTrace();
			BonjourLog.i(TAG,getUrl() + "  select() IOException:" + e.getLocalizedMessage());
			if(iUartPresenter != null) {
				iUartPresenter.onException(e,ERROR_SELECT);
			}
			reConnectDevice(atomicBoolean);
		}

		return count;
	}

	HeartBeat	 heartBeat = new HeartBeat();
	private void setHeartBeat(String text, long time) {
		if(heartBeat == null) {
			heartBeat = new HeartBeat().setHeart(text).setTime(time);
		}
		heartBeat.setHeart(text).setTime(time);
	}
	private HeartBeat getHeartBeat( ) {
		return heartBeat;
	}

	private void startTimer(final AtomicBoolean atomicBoolean) {
		// Cancels any earlier timer, so reconnecting never leaves two timers checking the same
		// presenter, and starts a fresh heartbeat, so an earlier connection's last data time does
		// not count against this one.
		if(heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		heartBeat = new HeartBeat();
		heartbeatTimer = new Timer();
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				HeartBeat heartBeat = getHeartBeat( );
				if(heartBeat != null && heartBeat.getHeart().length() > 0) {
					long time = System.currentTimeMillis() - heartBeat.getTime();
					// Fires when no data has arrived for more than 15 s since the last message or
					// the connect. The check runs every 2000 ms after a 500 ms delay, so a silent
					// peer is closed about 15 to 17 s after its last message.
					if (time > HEART_TIMEOUT) {
						BonjourLog.i(TAG, getUrl() + "  heartbeatTimeout");
						close(atomicBoolean);
						if(iUartPresenter != null) {
							iUartPresenter.heartbeatTimeout();
						}
					}
				}
			}
		},HEART_DELAY,HEART_PRIOD);
	}
	private void cancelTimer() {
		if(heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	@SuppressWarnings("all")
	private void closeSocket( ) {

		BonjourLog.i(TAG,getUrl() + "  closeSocket");
		try{
			if(selector != null){
				selector.close();
				selector = null;
			}
			if(socketChannel != null){
				Socket socket = socketChannel.socket();
				if(socket != null && !socket.isClosed()) {
					if (!socket.isInputShutdown()) {
						socket.shutdownInput();
					}
					if (!socket.isOutputShutdown()) {
						socket.shutdownOutput();
					}
					socket.close();
				}
				socketChannel.close();
				socketChannel = null;
			}
		}catch(java.io.IOException e){
			BonjourLog.i(TAG,getUrl() + "  closeSocket IOException:" +e.getLocalizedMessage());
		}finally {
			// Repeats the closing steps for the selector or channel in case an exception above
			// left either one still open.
			System.gc();
			if(selector != null ){
				try{
					selector.close();
					selector = null;
				}catch(java.io.IOException e){
					e.printStackTrace();
					BonjourLog.i(TAG,getUrl() + "  finally selector.close() IOException:" +e.getLocalizedMessage());
				}
			}
			try{
				if(socketChannel != null ){
					Socket socket = socketChannel.socket();
					if(socket != null && !socket.isClosed()){
						if (!socket.isInputShutdown()) {
							socket.shutdownInput();
						}
						if (!socket.isOutputShutdown()) {
							socket.shutdownOutput();
						}
						if (!socket.isClosed()) {
							socket.close();
						}
					}
					socketChannel.close();
					socketChannel = null;
				}
			}catch(java.io.IOException e){
				BonjourLog.i(TAG,getUrl() + "  finally socketChannel.close() IOException:" +e.getLocalizedMessage());
			}
		}
	}
	/**
	 * The flag is cleared before the timer and socket are closed. This makes the select loop and
	 * selectedKeys stop on their next check instead of using a closed selector.
	 */
	private synchronized void close(AtomicBoolean atomicBoolean) {
		if(atomicBoolean != null) {
			atomicBoolean.compareAndSet(true, false);
		}
		cancelTimer();
		closeSocket();
	}
	public synchronized void close() {
		this.close(running);
	}

	private void reConnectDevice(AtomicBoolean atomicBoolean){
	}

	private static final int ERROR_INIT = 1;
	private static final int ERROR_SELECT = 2;
	private static final int ERROR_FINISH_CONNECT = 3;
	private static final int ERROR_READ = 4;

	private static final int HEART_TIMEOUT = 15000;

}
