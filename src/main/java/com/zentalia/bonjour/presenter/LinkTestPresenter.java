/*
 * Tests whether a TCP connection to a given IP and port can be opened, reporting the outcome to an
 * ILinkTest listener. connectDevice runs initClient on a pool thread. initClient opens a
 * non-blocking channel and either reports an immediate connect or registers the channel with a
 * selector and loops select, selectionKeys, selectedKeys while a running flag stays true. A
 * finished connect or any IOException calls close, which clears the flag and releases selector and
 * channel, ending the loop. No data is read or written; if neither outcome arrives, the loop keeps
 * selecting in 2-second rounds.
 */
package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.bonjour.utils.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class LinkTestPresenter {
    private static final int SLEEP_TIME = 50;
    private static final String TAG = "LinkTestPresenter";
    /**
     * Codes passed to onException to show the failing step: 1 opening, connecting or registering,
     * 2 select, 3 finishConnect.
     */
    private static final int ERROR_INIT = 1;
    private static final int ERROR_SELECT = 2;
    private static final int ERROR_FINISH_CONNECT = 3;
    private static final int ERROR_READ = 4;
    private String IP = "";
    private int PORT = 8899;  //TCP链接测试端口号
    /**
     * Each connectDevice run creates a new flag and passes it down, so the loop and close act on
     * that run's flag.
     */
    private AtomicBoolean running;
    private Selector selector;
    private SocketChannel socketChannel;
    ILinkTest iLinkTest = null;
    /**
     * Static, so every instance shares one pool; the first constructor to run creates it.
     */
    private static ExecutorService mCachedThreadPool = null;

    private String getUrl() {
        return IP + ":" + PORT;
    }

    public LinkTestPresenter(String ip, int port, ILinkTest iLinkTest) {
        IP = ip;
        PORT = port;
        this.iLinkTest = iLinkTest;
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();

        }
    }

    /**
     * 连接设备
     */
    public void connectDevice() {
        // With no IP, nothing is scheduled and the listener gets no call at all.
        if (IP == null || IP.length() <= 0) {
            BonjourLog.i(TAG, "IP不正确:" + null);
            return;
        }
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                running = new AtomicBoolean(true);
                initClient(running);
            }
        });
    }

    /**
     * Runs on a pool thread, so listener callbacks arrive off the main thread.
     */
    private void initClient(AtomicBoolean running) {
        try {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            // In non-blocking mode, connect usually returns before the connection completes.
            // Completion is then signalled by OP_CONNECT and finished in selectedKeys. A connect
            // that completes at once (as to a local host) gets no OP_CONNECT: it is the whole
            // test, reported here.
            if (socketChannel.connect(new InetSocketAddress(IP, PORT))) {
                BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                if (iLinkTest != null) {
                    iLinkTest.connectionSuccessful(this);
                }
                close(running);
                return;
            }
            // The selector is only opened when the connect is still pending; OP_CONNECT fires once
            // the handshake ends, successfully or not.
            selector = Selector.open();
            socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
        } catch (IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  initClient IOException: " + e.getLocalizedMessage());
            if (iLinkTest != null) {
                iLinkTest.onException(e, ERROR_INIT);
            }
            return;
        }
        // close() sets running false and nulls selector, so either check ends the loop after one
        // outcome.
        while (running.get()) {
            if (!running.get() || selector == null || !selector.isOpen()) {
                BonjourLog.i(TAG, getUrl() + "  1111111111111111111, break.");
                break;
            }
            int count = select(running);
            // A zero count means the 2000 ms wait timed out or select failed and closed; the short
            // sleep then retries.
            if (count <= 0) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }
            Set<SelectionKey> selectionKeys = selectionKeys(running);
            if (selectionKeys == null) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }
            selectedKeys(running, selectionKeys);
        }
        BonjourLog.i(TAG, getUrl() + "  TCP finished. " + running.get());
    }

    /**
     * @param running {@code true} 选择器是否运行中
     * @return 返回就绪的元素选择键
     */
    private synchronized Set<SelectionKey> selectionKeys(AtomicBoolean running) {

        // Returns the selector's live set; selectedKeys removes entries as it handles them so they
        // are not handled again.
        if (running.get() && selector != null) {
            return selector.selectedKeys();
        }
        return null;
    }

    /**
     * 取得并选择就绪的通道数
     *
     * @param running {@code true} 选择器是否运行中
     * @return 通道数
     */
    private synchronized int select(AtomicBoolean running) {
        int count = 0;
        try {
            if (running.get() && selector != null) {
                // Waits up to 2000 ms for a ready channel. This method holds the instance lock
                // throughout that wait.
                count = selector.select(2000);
            }
        } catch (IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  select() IOException:" + e.getLocalizedMessage());
            if (iLinkTest != null) {
                iLinkTest.onException(e, ERROR_SELECT);
            }
            close(running);
        }
        return count;
    }

    /**
     * Handles ready keys until one decides the test. Example: a refused port makes the key
     * connectable, finishConnect throws, and onException gets code 3.
     */
    private synchronized void selectedKeys(AtomicBoolean running,
                                           Set<SelectionKey> selectionKeys) {
        Iterator<SelectionKey> iterator = selectionKeys.iterator();
        while (running.get() && iterator.hasNext()) {
            SelectionKey selectionKey = iterator.next();
            // Removed before processing so the key is not seen again on the next select.
            iterator.remove();
            SocketChannel channel = (SocketChannel) selectionKey.channel();
            // Only the connect event matters here; any other readiness just sleeps and moves on.
            if (!running.get() || !selectionKey.isConnectable()) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }
            if (channel.isConnectionPending()) {
                try {
                    channel.finishConnect();
                    BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                    if (iLinkTest != null) {
                        iLinkTest.connectionSuccessful(this);
                    }
                    // Clears running, so the while condition stops any remaining keys from being
                    // handled.
                    close(running);

                } catch (IOException e) {
                    e.printStackTrace();
                    if (iLinkTest != null) {
                        iLinkTest.onException(e, ERROR_FINISH_CONNECT);
                    }
                    BonjourLog.i(TAG, getUrl() + "  finishConnect IOException:" + e.getLocalizedMessage());
                    close(running);
                }
            } else {
                ThreadUtils.sleep(SLEEP_TIME);
            }
        }
    }

    private void reConnectDevice(AtomicBoolean running) {
    }

    /**
     * 关闭选择器和SocketChannel
     */
    private void closeSocket() {
        // Closes in two passes: if the try aborts midway, the finally block retries whatever is
        // still non-null. Each successful close nulls its field, so the second pass skips it.
        BonjourLog.i(TAG, getUrl() + "  closeSocket");
        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }
            if (socketChannel != null) {
                Socket socket = socketChannel.socket();
                if (socket != null) {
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
        } catch (IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  closeSocket IOException:" + e.getLocalizedMessage());
        } finally {
            System.gc();//主动启动回收线程回收内存
            // Reached after an exception in the try left the selector open.
            if (selector != null) {
                try {
                    selector.close();
                    selector = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  finally selector.close() IOException:" + e.getLocalizedMessage());
                }
            }
            // Repeats the socket shutdown; failures are only logged.
            if (socketChannel != null) {
                try {
                    Socket socket = socketChannel.socket();
                    if (socket != null) {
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
                } catch (IOException e) {
                    e.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  finally socketChannel.close() IOException:" + e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * 停止运行并关闭选择器和SocketChannel
     *
     * @param running {@code null},将不设置状态 {@code true}或{@code false},设置状态，
     */
    private synchronized void close(AtomicBoolean running) {
        // compareAndSet leaves an already false flag alone; null skips the flag and only closes
        // resources.
        if (running != null) {
            running.compareAndSet(true, false);
        }
        // Also runs when close is reached from select's exception path, so the next loop check
        // sees a null selector and exits.
        closeSocket();

    }
}
