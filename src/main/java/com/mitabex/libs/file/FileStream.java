package com.mitabex.libs.file;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.mitabex.libs.log.Slog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FileStream {
	
	public interface ReadIdleListener{
		static final int NORMAL = 0;
		static final int REMOVE = 1;
		static final int LOOP = -1;
		int onReadIdle( final LinkedList<byte[]> reads) ;
	}
	
	public interface WritedListener{
		boolean onWrited(final byte[] src) ;
	}
	
	public interface FileStateListener{
		static final int NORMAL = 0;
		static final int REMOVE = 1;
		static final int LOOP = -1;
		int onState(boolean isopen,Object...args);
	}
	
	
	public interface DataParseCallback{
		/**
		 * 
		 * @param src data be parsed
		 * @param parsed parsed data , src will be cleared after onParse return
		 * @return remain  data that isn't parsed, the remain ought to constitute 
		 * a new src when next onParse be called.  return null if data ,parsed output 
		 * by the src had been absolutely constituted or all of src are invalid 
		 */
		byte[] onParse(final byte[] src, final List<byte[]> parsed_out);
	}
	
	public interface DataFormatCallback{
		/**
		 * make up a frame that can be transported
		 * @param cmd
		 * @param body the data payload to be format
		 * @return the data frame that can be transported correctly
		 */
		byte[] onFormat(int cmd, final byte[] body);
	}
	
	public abstract boolean onOpenFile(String path,Object...args);
		
	public abstract boolean onCloseFile() ;
	
	public abstract int onReadFile(byte[] buff, int offset,int len);
		
	public abstract boolean onWriteFile(final byte[] src) ;

	

	boolean mIsFileOpen = false;
	
	ReadThread mReadThread = null;
	WriteThread mWriteThread = null;	
	
	Map<String,Object> mTargsMap = new HashMap<String, Object>();
	
	List<FileStateListener> mFileStateListeners = new ArrayList<FileStream.FileStateListener>();
	
	/**
	 * parse callback be used to partition data frame if you custom	
	 */
	DataParseCallback mDataParseCallback;
	
	/**
	 * format callback be used to make up frame body if you custom
	 */
	DataFormatCallback mDataFormatCallback;

	
	/**
	 * Both workers are created here, but neither runs until the file opens and, for writing, until
	 * data is queued.
	 */
	public FileStream() {
		mReadThread = new ReadThread(this);
		mWriteThread = new WriteThread(this);
	}
	
	public boolean isFileOpen() {
		return mIsFileOpen;
	}
	

	
	
	public void setFileState(boolean isopen) {
		// XOR makes repeat calls with the same state do nothing. Threads are started or stopped,
		// and listeners told, only on a real change.
		if(mIsFileOpen ^ isopen){
			mIsFileOpen = isopen;
			if(isopen ){
				// Only reading starts here. Writing starts lazily on the first queued write.
				mReadThread.start();
			}else{
				mReadThread.stop();
				mWriteThread.stop();
			}
			
			execFileStateListeners(isopen);
		}
	}
	
	/**
	 * 
	 * @param path
	 * @param params if you need
	 * @return
	 */
	public boolean openFile(String path,Object...params) {
		boolean ret = false;
		if(onOpenFile(path, params)){
			setFileState(true);
			ret = true;
		}
		return ret;
	}
	
	public boolean closeFile() {
		boolean ret = false;
		if(onCloseFile()){
			setFileState(false);
			ret = true;
		}
		return ret;
	}

	public boolean write(final byte[] data){
		return mWriteThread.write(data, null);
	}
	
	public boolean write(final byte msg){
		return mWriteThread.write(new byte[]{msg}, null);
	}
	
	public boolean write(final byte[] data,WritedListener writedlistener){
		return mWriteThread.write(data, writedlistener);
	}
	
	/**
	 * write data to device
	 * @param data the data writed to device
	 * @param priority  for sort. -1 means init value
	 * @param listener be called when <code>data</code> write to device successfuly
	 * @return
	 */
	public boolean write(final byte[] data,int priority,WritedListener writedlistener){
		return mWriteThread.write(data, priority, writedlistener);
	}
	
	/**
	 * send data to device
	 * @param cmd
	 * @param body
	 * @param priority for sort. -1 means init value
	 * @param listener be called when <code>body</code> write to device successfuly
	 * @return
	 */
	public boolean write(final int cmd,final byte[] body,int priority,WritedListener listener){
		boolean ret = false;
		// Commands need a format callback to build the frame. Without one, nothing is queued and
		// false is returned.
		if(mDataFormatCallback != null){
			ret = mWriteThread
					.write(mDataFormatCallback.onFormat(cmd, body),priority, listener);
		}else
			Slog.d("please open the file");
		return ret;
	}
	
	/**
	 * see {@link #write(int, byte[], int, WritedListener) }
	 * @param cmd
	 * @param body
	 * @return
	 */
	public boolean write(final int cmd,final byte[] body){
		return write(cmd,body, -1,null);
	}
	
	/**
	 * see {@link #write(int, byte[], int, WritedListener) }
	 * @param cmd
	 * @param body
	 * @param priority smaller is higher
	 * @return
	 */
	public boolean write(final int cmd,final byte[] body,int priority){
		return write(cmd,body, priority,null);
	}
	
	/**
	 * see {@link #write(int, byte[], int, WritedListener) }
	 * @param cmd
	 * @param body
	 * @param listener
	 * @return
	 */
	public boolean write(final int cmd,final byte[] body,WritedListener listener){
		return write(cmd,body, -1,listener);
	}
	
	
	public FileStream setWriteButterSize(int size){
		mWriteThread.setWritingButterSize(size);
		return this;
	}
	
	public Object getTarg(final String key) {
		return (mTargsMap.get(key));
	}
	
	public FileStream setTarg(final String key,final Object obj){
		// Null keys are ignored, but null values are stored.
		if(key != null)
			mTargsMap.put(key, obj);
		return this;
	}
	
	public LinkedList<byte[]> read(final long timeout_millisecond) throws InterruptedException, TimeoutException {
		return mReadThread.recieve(timeout_millisecond);
	}
	
	public DataFormatCallback getDataFormatCallback() {
		return mDataFormatCallback;
	}
	
	public FileStream setDataFormatCallback(final DataFormatCallback formatCallback) {
		// Null is ignored, so once set the callback cannot be cleared.
		if(formatCallback != null)
			mDataFormatCallback = formatCallback;
		return this;
	}
	
	public DataParseCallback getDataParseCallback(){
		return mDataParseCallback;
	}
	
	public FileStream setDataParseCallback(final DataParseCallback parsecb) {
		if(parsecb != null)
			mDataParseCallback = parsecb;
		return this;
	}
	
	public FileStream addFileStateListener(final FileStateListener listener){
		synchronized (mFileStateListeners) {
			if(!mFileStateListeners.contains(listener))
				mFileStateListeners.add(listener);
			return this;
		}
	}

	public FileStream removeFileStateListener(final FileStateListener listener){
		synchronized (mFileStateListeners) {
			mFileStateListeners.remove(listener);
			return this;
		}
	}
	
	private void execFileStateListeners(boolean isopen){
		synchronized (mFileStateListeners) {
			Iterator<FileStateListener> it = mFileStateListeners.iterator();
			while(it.hasNext()){
				FileStateListener fsl = it.next();
				if(fsl != null ){
					// Listeners get only the open flag, with no extra args. Returning REMOVE
					// unregisters the listener during this pass.
					if(fsl.onState(isopen) == FileStateListener.REMOVE)
						it.remove();
				}
			}
		}
	}
	
	public FileStream addReadIdleListener(final ReadIdleListener listener,final int send_if_not_recieve){
		mReadThread.addReadIdleListener(listener, send_if_not_recieve);
		return this;
	}
	
	public FileStream removeReadIdleListener(final ReadIdleListener listener){
		mReadThread.removeReadIdleListener(listener);
		return this;
	}	
	
	
	
	public void blockReading(){
		mReadThread.tryblock();
	}
	
	public void resumeReading(){
		mReadThread.unblock();
	}
	
	public void blockWriting(){
		mWriteThread.tryblock();
	}
	
	public void resumeWriting(){
		mWriteThread.unblock();
	}
	
	public static String toHexString(final byte[] buffer,final int size) {
		String ret = "";
		int len = size > buffer.length ? buffer.length : size;
		for (int i = 0; i < len; i++) {
			// Pads a leading zero when the high nibble is 0, so every byte prints as two digits
			// and a space. For example, 0x0A prints "0a ".
			if((buffer[i] & 0xf0) ==0)
				ret += "0";
			String hexstr = Integer.toHexString(buffer[i] & 0xff);
			ret += hexstr;
			ret += " ";
		}
		return ret;
	}	
	
	/**
	 * 
	 * @param src	src
	 * @param start	start with
	 * @param count 	byte number
	 * @return
	 */
	public static String byte2hex(byte[] src,int start,int count){
		String ret = "";
		if(start >= src.length)
			return ret;
		// The count is clamped to the end of src. A start at or past the end gives "".
		if(start+count > src.length)
			count = src.length -start;
		for (int i = start; i < start + count; ++i) {
			String tmp;
		    tmp = Integer.toHexString(255 & src[i]);
		    if ((0xF0 & src[i]) == 0)
		    	ret += "0";
		    ret += tmp;
		    ret += " ";
		}
		return ret;
	}
	
	/**
	 * @param src
	 * @param count byte number
	 * @return
	 */
	public static String byte2hex(byte[] src,int count){
		return byte2hex(src, 0, count);
	}
	
	public static String byte2hex(byte[] src){
		return src != null ? byte2hex(src,0,src.length) : "";
	}
	
	public static String intToUnsignedString(int bigint) {
	    if ((bigint & 0x80000000) == 0) {
	        return Integer.toString(bigint); // it can fit it in a signed int
	    }
	    // otherwise split up the number and add a correction factor
	    int quotient = ((bigint >> 1) & 0x7FFFFFFF) / 5;
	    // Not obvious: every value up to 0xFFFFFFFF fits. Halve the value unsigned, then divide by
	    // 5 to get value/10. The low digit is value minus quotient*10, and int overflow cancels
	    // out. Example: -1 is 4294967295, quotient 2147483647/5 = 429496729, quotient*10 wraps to
	    // -6, -1 - (-6) = 5, giving "4294967295".
	    return Integer.toString(quotient) + Integer.toString(bigint - quotient * 10);
	}
	
	
	public class WriteThread implements Runnable{
		final static int WRITEABLE_SIZE_NUMBER = 100;
		FileStream mStream = null;
		Thread mThread;
		
		Locker mLocker = new Locker();
		
		/**
		 * 待发送的数据
		 */
		LinkedList<Meta> mSendData = new LinkedList<>();
		
		/**
		 * the max number of <code>mSendData</code> list can contain
		 */
		int mWriteableSize = WRITEABLE_SIZE_NUMBER;
				
		public WriteThread(FileStream stream) {
			this.mStream = stream;			
		}
		
		public boolean islive(){
			boolean ret = false;
			try{
				if(mThread != null)
					ret = mThread.isAlive();
			}catch(NullPointerException npe){
				
			}
			
			return ret;
		}
		
		public WriteThread start(){
			Slog.d("try write start");
			if(mStream != null && mStream.isFileOpen()
					&& (mThread == null || mThread.isInterrupted())){
				mThread = new Thread(this);
				mThread.start();
				Slog.d("write started");
			}
			return this;
		}

		public boolean alive(){
			return (mThread != null && !mThread.isInterrupted());
		}
		
		public WriteThread stop(){
			Slog.d("try write stop");
			if(mThread != null){
				mThread.interrupt();
				Slog.d("write stop");
			}
			return this;
		}
		
		public void tryblock(){
			mLocker.lock();
		}
		
		public void unblock(){
			mLocker.unblock();
		}
	
		/**
		 * only effective when wirte data be called after you call this function
		 * @param size
		 */
		public void setWritingButterSize(int size){
			// Only positive sizes are taken. The new bound applies from the next write.
			if(size > 0)
				mWriteableSize = size;
		}
		
		/**
		 * 
		 * @param data
		 * @param priority for sort
		 */
		public boolean write(final byte[] data,int priority,WritedListener listener){
			boolean ret = false;
			if(data != null
					&& mStream != null
					&& mStream.isFileOpen()){
				synchronized (mSendData) {
					if(mWriteableSize <= 0)
						mWriteableSize = WRITEABLE_SIZE_NUMBER;					
					// The bound check runs before the add, so the queue can hold mWriteableSize +
					// 1 entries. With the default of 100, a full queue of 101 loses its last entry
					// and then gains the new one.
					if(mSendData.size() > mWriteableSize)//only remove one
						mSendData.removeLast();
					
					// Negative priority, for example -1, becomes Integer.MAX_VALUE. Smaller
					// numbers are higher priority.
					priority = priority < 0 ? Integer.MAX_VALUE : priority;
					
					mSendData.add(new Meta(data,priority,listener));
					//sort
					Collections.sort(mSendData,new Comparator<Meta>() {
						@Override
						public int compare(Meta lhs, Meta rhs) {
							int ret = 1;
							if(lhs != null && rhs != null){
								ret = Integer.compare(lhs.priority, rhs.priority);
							}else if(lhs != null)//rhs is null
								ret = 0;
							return ret;
						}
					});
					
					// The writer thread exits when the queue drains, so each write restarts it if
					// needed.
					if(!islive() && (!mSendData.isEmpty()))
						start();
					ret = true;
				}
			}
			
			return ret;
		}
		
		public boolean write(final byte[] data,WritedListener listener){
			return write(data, -1, listener);
		}
		
		public boolean write(final byte[] data){
			return write(data, -1, null);
		}
		
		@Override
		public void run() {
			synchronized (this) {
				try {			
					Slog.d("Write thread starting");
					while (!Thread.currentThread().isInterrupted()) {
						if(mLocker.islock()){
							Slog.d("write block");
							mLocker.block();
							Slog.d("write resume");
						}
							
						Meta data = null;
						synchronized (mSendData) {
							if(mSendData.isEmpty()){
								Slog.d("write data is empty");
								// Empty queue ends the thread. mThread is cleared while the queue is
								// still locked, so islive() is false for the next write, which
								// starts a new thread.
								mThread = null;
								return;
							}
							data = mSendData.getFirst();
							Slog.d("write meta:"+data.toString());
						}
							
						
						if(data != null 
								&& data.data != null){
							boolean written = false;
							if(mStream != null)
								written = mStream.onWriteFile(data.data);
							synchronized (mSendData) {
								// The entry is removed only after onWriteFile returns, by identity,
								// as a write of higher priority may have been sorted before it
								// meanwhile. The listener runs only if the write succeeded.
								mSendData.remove(data);
							}
							if(written && data.listener != null)
								data.listener.onWrited(data.data);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					Slog.d("Write thread stoped=" + mThread);
					// Clearing mThread lets start() create a new thread, since the check there
					// needs it null or interrupted. A thread started since then is kept.
					if(mThread == Thread.currentThread())
						mThread = null;
				}
			}
		}
		
		class Meta{
			int priority = Integer.MAX_VALUE;
			byte[] data;
			WritedListener listener;
			
			public Meta(final byte[] data,int priority,WritedListener listener) {
				this.priority = priority < 0 ? Integer.MAX_VALUE : priority;
				this.data = data;
				this.listener = listener;
			}
			
			public Meta(final byte[] data,WritedListener listener) {
				this(data, Integer.MAX_VALUE, listener);
			}
			
			@Override
			public String toString() {
				return "prio:"+priority + " data:" + byte2hex(data);
			}
		}
	}
	
	
	
	
	public class ReadThread implements Runnable{
		FileStream mStream;
		Thread mThread = null;
		ByteBuffer mByteBuffer = null;
		LinkedList<byte[]> mRecievedData = null;
		AtomicBoolean mSynRecvTimeout = new AtomicBoolean(false);
		Locker mLocker = new Locker();
		
		Handler mReadIdelHandler;
		SparseArray<List<ReadIdleListener>> mReadIdleListeners = new SparseArray<>();
				
		public ReadThread(FileStream stream) {
			mRecievedData = new LinkedList<>();
			mByteBuffer = new ByteBuffer();
			mStream = stream;		
		}
		
		public ReadThread start(){
			Slog.d("try read start");
			if(mStream != null && mStream.isFileOpen()
					&& (mThread == null || mThread.isInterrupted())){
				mThread = new Thread(this);
				mThread.start();
				Slog.d("read started");
			}
			return this;
		}
		
		public boolean alive(){
			return (mThread != null && !mThread.isInterrupted());
		}

		public ReadThread stop(){
			Slog.d("try read stop");
			if(mThread != null){
				mThread.interrupt();
				Slog.d("read stopted");
			}
			return this;
		}
		
		public void tryblock(){
			mLocker.lock();
		}
		
		public void unblock(){
			mLocker.unblock();
		}
		
		/**
		 * @throws InterruptedException 
		 * @throws TimeoutException if timeout_millisecond< 0, not send timeout intent
		 */
		public LinkedList<byte[]> recieve(final long timeout_millisecond) throws InterruptedException, TimeoutException{
			// The flag stays true unless the reader stores a new batch while we wait. The reader
			// then clears it and calls notifyAll. A timeout of 0 waits with no limit, the same as
			// a negative timeout, because Object.wait(0) never expires.
			synchronized (mSynRecvTimeout) {
				mSynRecvTimeout.set(true);
				if(timeout_millisecond < 0)
					mSynRecvTimeout.wait();
				else
					mSynRecvTimeout.wait(timeout_millisecond);	
			}
				
			// Still true means no batch arrived, or the wait ended with no notify. Either way the
			// call reports a timeout instead of returning stale data.
			if(mSynRecvTimeout.get()){
				throw new TimeoutException("timeout "
						+ timeout_millisecond+" ms");
			}
			synchronized (mRecievedData) {
				// Returns a copy of the latest batch only, because each new batch replaces the
				// list rather than adding to it.
				return new LinkedList<>(mRecievedData);
			}
		}
		
		public void addReadIdleListener(final ReadIdleListener readidlelistener,int millisecond){
			if(readidlelistener != null){
				// Negative delays are clamped to 0. Listeners with the same delay share one list
				// and one message code.
				if(millisecond < 0)
					millisecond = 0;
				synchronized (mReadIdleListeners) {
					List<ReadIdleListener> list = mReadIdleListeners.get(millisecond);
					if(list == null){
						list = new ArrayList<>();	
						mReadIdleListeners.put(millisecond, list);
					}
					if(!list.contains(readidlelistener))
						list.add(readidlelistener);
				}
			}
		}
		
		public void removeReadIdleListener(ReadIdleListener readidlelistener){
			synchronized (mReadIdleListeners) {
				for(int i = 0;i< mReadIdleListeners.size();i++){
					List<ReadIdleListener> list = mReadIdleListeners.valueAt(i);
					if(list != null)
						list.remove(readidlelistener);
				}
			}
		}
		

		@Override
		public void run() {
			synchronized (this) {
				Slog.d("\n\nRead thread starting");
				HandlerThread handlerthread = null;
				try {
					byte[] buffer;//读缓冲
					int len;
					
					// Idle callbacks run on their own looper thread, so a slow listener does not
					// stall the read loop.
					handlerthread = new HandlerThread(toString());
					handlerthread.start();
					mReadIdelHandler = new Handler(handlerthread.getLooper()){
						
						@Override
						public void handleMessage(Message msg) {
							Slog.d("entry read idel handler");
							if(msg != null){
								List<ReadIdleListener> listeners = null;
								List<ReadIdleListener> calling = null;
								synchronized (mReadIdleListeners) {
									listeners = mReadIdleListeners.get(msg.what);
									// The walk is over a copy, so a listener added or removed meanwhile does not break it.
									if(listeners != null)
										calling = new ArrayList<>(listeners);
								}
								Slog.d("get read idle listeners=" 
										+ (listeners == null ? "none" : listeners.toString()));
								if(listeners != null){
									Iterator<ReadIdleListener> it = calling.iterator();
									while(it.hasNext()){
										ReadIdleListener listener = it.next();
										if(listener != null){
											int ret;
											synchronized (mRecievedData) {
												ret = listener.onReadIdle(new LinkedList<>(mRecievedData));
											}
											
											synchronized (mReadIdleListeners) {
												if(ret == ReadIdleListener.REMOVE){
													listeners.remove(listener);
													// Drops an empty list so startCheckingReadIdle stops
													// posting messages for this delay.
													if(listeners.isEmpty())//remove unused list
														mReadIdleListeners.remove(msg.what);
												}else if(ret == ReadIdleListener.LOOP && !hasMessages(msg.what))
													sendEmptyMessageDelayed(msg.what, msg.what);
											}										

										}
									}
								}
							}
							Slog.d("exit read idel handler");
						}
						
					};
					
					mRecievedData.clear();
					startCheckingReadIdle();
					Slog.d("\n\nRead thread started");
					while (!Thread.currentThread().isInterrupted()) {
						if(mLocker.islock()){
							Slog.d("read block");
							mLocker.block();
							Slog.d("read resume");
						}
						try {
							// Paces the loop at about 5 ms. An interrupt during the wait ends the
							// thread through the catch below.
							this.wait(5);
							buffer = new byte[2048];
							// A fresh 2048-byte array each pass. Zero or negative lengths read
							// nothing.
							len = mStream.onReadFile(buffer, 0, buffer.length);				
							if (len > 0) {
								Slog.d("readsrc "+byte2hex(buffer, len));
								mByteBuffer.append(buffer, 0, len);							
								
								final List<byte[]> preData = new ArrayList<byte[]>();
								if(mStream.getDataParseCallback() != null){//parse
									// read() empties the buffer, so the parser sees every byte
									// held so far. Any unparsed tail goes back to the front for
									// the next pass. Without this, half a frame would be lost.
									final byte[] remain = mStream.getDataParseCallback()
											.onParse(mByteBuffer.read(), preData);
									if(remain != null && remain.length > 0){//insert remain
										Slog.d("remain " + byte2hex(remain));
										mByteBuffer.insert(0, remain);
									}
								}else//no need to parse
									preData.add(mByteBuffer.read());
								
								// If the parser yields nothing, waiting readers stay blocked and
								// the idle timers are not re-armed. Only complete frames count as
								// activity.
								if(preData.size() > 0){
									synchronized (mRecievedData) {
										// Replaced, not accumulated. Readers and idle listeners
										// only ever see the last parsed batch. Null entries from
										// the parser are dropped.
										mRecievedData.clear();
										for(byte[] data : preData){
											if(data != null)
												mRecievedData.add(data);
										}
											
										for(byte[] parsed : mRecievedData) {
											Slog.d("parsed: " +
													 byte2hex(parsed, 0, parsed.length));
										}
										Slog.d("\n");								
									}//sync
									
									Slog.d("start syn receive timeout");
									synchronized (mSynRecvTimeout) {
										mSynRecvTimeout.set(false);
										mSynRecvTimeout.notifyAll();
										Slog.d("syn receive timeout ok");	
									}
									Slog.d("start check read idle");
									// Re-arms the idle timers on each new batch. An idle listener
									// fires only after its delay passes with no new batch.
									startCheckingReadIdle();
									Slog.d("check read idle ok");
								}//reset read idle
							}//len>0
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							Slog.d("Read thread interrupted");
							return;
						} catch (RuntimeException e) {
							// A failing read or callback costs this pass only; reading goes on.
							e.printStackTrace();
							Slog.d("read exception=" + e.toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Slog.d("read exception=" + e.toString());
				}finally{
					//release Handler 
					mReadIdelHandler = null;	
					if(handlerthread != null)
						handlerthread.quit();
					
					// A reopen may have started the next thread already; that one is kept.
					if(mThread == Thread.currentThread())
						mThread = null;
					Slog.d("Read thread exit");
				}
			}
		}
		
		public void startCheckingReadIdle(){
			synchronized (mReadIdleListeners) {
				for(int i = 0; i < mReadIdleListeners.size() ; i++){
					int key = mReadIdleListeners.keyAt(i);
					if(mReadIdelHandler != null){
						// Posting the delay itself as both "what" and the delay keeps one pending
						// message per delay value. Pending messages are removed first so the
						// countdown restarts.
						if(mReadIdelHandler.hasMessages(key))
							mReadIdelHandler.removeMessages(key);
						if(key >= 0)
							mReadIdelHandler.sendEmptyMessageDelayed(key, key);
					}
				}
			}
			
		}
	}
	
	
	public static class ByteBuffer {
		
		byte[] mBuffer = null;
		
		int mMaxSize;
		
		public ByteBuffer(){
			mMaxSize = 2048;
		}
		
		public ByteBuffer(int maxsize){
			if(maxsize > 0)
				mMaxSize = maxsize;
		}
		
		public synchronized int read(byte[] dst,int offset,int len){
			int ret = 0;
			if(mBuffer != null && dst != null){//if mBuffer.length <=0 mBuffer = null
				if(offset + len > dst.length)
					len = dst.length - offset;
				
				byte[] src = null;
				// Moves up to len bytes out and keeps the rest. Example: 5 held, len 3 gives 3 out
				// and 2 left. Taking everything sets mBuffer to null.
				if(mBuffer.length > len){
					src = new byte[mBuffer.length - len];
					System.arraycopy(mBuffer, 0, dst, offset, len);
					System.arraycopy(mBuffer, len, src, 0, src.length);
					mBuffer = src;
				}else{
					len = mBuffer.length;
					System.arraycopy(mBuffer, 0, dst, offset, len);
					mBuffer = null;
				}
				
				ret = len;
			}
			return ret;
		}
		
		/**
		 * Hands over the internal array and empties the buffer. Returns null when nothing is held.
		 */
		public synchronized byte[] read(){
			byte[] ret = mBuffer;
			mBuffer = null;
			return ret;
		}
		
		public synchronized int read(byte[] buff){
			return buff != null ? read(buff, 0, buff.length) : 0;
		}
		
		public synchronized boolean insert(int sequence,byte[] src,int offset,int len){
			boolean ret = false;
			if(src != null && offset < src.length){
				if(offset + len > src.length)
					len = src.length - offset;
				
				if(mBuffer != null){//merge with	
					// Capacity is capped at mMaxSize and excess bytes are dropped. Example: max
					// 2048, 2000 held, 100 offered, so only 48 are kept.
					if(mBuffer.length + len > mMaxSize){//append to max size
						System.out.print("Integer Buffer is full");
						if(mBuffer.length < mMaxSize)
							len = mMaxSize - mBuffer.length;
						else
							len = 0;
					}
					
					if(len > 0){
						byte[] valuables = new byte[mBuffer.length + len];
						// -1 appends. A sequence from 0 to the current length inserts at that
						// index.
						if(sequence == -1){//append to last
							//mBuffer + src(offset,len)
							System.arraycopy(mBuffer, 0, valuables, 0, mBuffer.length);
							System.arraycopy(src, offset, valuables, mBuffer.length, len);
						}else{
							if(sequence <= mBuffer.length){//insert						
								System.arraycopy(mBuffer, 0, valuables, 0, sequence);
								System.arraycopy(src, offset, valuables, sequence, len);
								System.arraycopy(mBuffer, sequence, valuables, sequence+len, mBuffer.length - sequence);
								//valuables src_value mBuffer_value
							}
						}
						mBuffer = valuables;
					}		
					//else	nothing to do  origin buffer is full
				}else{
					len = len > mMaxSize ? mMaxSize : len;
					mBuffer = new byte[len];
					System.arraycopy(src, offset, mBuffer, 0, mBuffer.length);
				}
				ret = true;
			}
			
			return ret;
		}
		
		public synchronized boolean insert(int sequence,byte[] src){
			return insert(sequence, src, 0,src != null ? src.length : 0);
		}
		
		public synchronized boolean append(byte[] src,int offset,int len){
			return insert(-1, src, offset, len);
		}
		
		public synchronized boolean append(byte[] src){
			return insert(-1, src, 0,src != null ? src.length : 0);
		}
		
	}
		
	
	/**
	 * lock/unlock Ops
	 */
	private static class Locker{
		
		/**
		 * lock() only sets a request. The worker thread checks islock() at the top of its loop and
		 * then parks in block() until unblock().
		 */
		boolean mLocked = false;
		boolean mBlocked = false;
		
		public synchronized void lock(){
			mLocked = true;
		}
		
		public synchronized boolean islock(){
			return mLocked;
		}
		
		public void unblock(){
			synchronized (this) {
				if(mBlocked)
					synchronized (this) {
						notifyAll();			
						mBlocked = false;
					}
				// Clearing mLocked here means unblock() before the worker reaches block() cancels
				// the pause.
				if(mLocked)
					mLocked = false;				
			}
		}
			
		public void block(){
			synchronized (this) {//be called after islock
				if(!mBlocked){
					mLocked = false;			
					mBlocked = true;
					try {
						wait();
					} catch (InterruptedException e) {
						// The interrupt flag is restored so the worker loop sees it and exits.
						Thread.currentThread().interrupt();
						e.printStackTrace();
						mBlocked = false;
						mLocked = false;
					}
				}	
			}
		}
	}
	
	
	
	public static void main(String[] args){
		class Protoc extends FileStream{

			@Override
			public boolean onOpenFile(String path, Object... args) {
				return false;
			}

			@Override
			public boolean onCloseFile() {
				return false;
			}

			@Override
			public boolean onWriteFile(byte[] src) {
				return false;
			}

			@Override
			public int onReadFile(byte[] buff, int offset, int len) {
				return 0;
			}			
			
		}
		
		FileStream stream = new Protoc();
		
		stream.setDataParseCallback(new DataParseCallback() {			
			@Override
			public byte[] onParse(byte[] src, List<byte[]> parsed_out) {
				return new byte[0];
			}
		});
		
		stream.setDataFormatCallback(new DataFormatCallback() {				
			@Override
			public byte[] onFormat(int cmd, byte[] body) {
				return new byte[0];
			}
		});
		
		// onOpenFile here returns false, so nothing starts and the later write returns false.
		stream.openFile("", 0);
		
		stream.addReadIdleListener(new ReadIdleListener() {			
			@Override
			public int onReadIdle(LinkedList<byte[]> reads) {
				return ReadIdleListener.NORMAL;
			}
		}, 0);
		
		stream.write(new byte[]{0x37,(byte) 0xAA,0x00,}, 1,new WritedListener() {
			
			@Override
			public boolean onWrited(byte[] src) {
				return false;
			}
		});
		
		
		stream.closeFile();
	}
	
}
