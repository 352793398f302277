/*
 * Runs as a bound Android service that picks a board profile from Build.MODEL and Build.DISPLAY,
 * then drives front and right view switching over two routes: a framed serial protocol on a
 * SerialPort, and repeated TWSetting register writes or reflective hardware calls (the IR route).
 * A reader thread feeds serial bytes into a 1000-byte ring buffer, ComParser's frame state
 * machine, and then ComHandler, which acks requests, matches acks against a stop-and-wait send
 * queue and shows or hides the floating MovePointWindow. Requests wait in mWriteLinkList until
 * ComTxTask, run on each reader pass, sends and retries them. Only handshake frames (command 0x70,
 * with or without the ack bit) go out until codeCheckout accepts the peer's reply to a random seed
 * and sets isComSync. Clients use MyBinder to open ports and send commands, and receive hex logs
 * of the last ten frames each way through onBinderListener.
 */
package com.calroza.extend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mitabex.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class MainService extends Service {
	private final String Tag = "DouyunService";
	private final String DEVICE_NAME = "/dev/ttyMT1";
	
	private SerialPort mComPort;
	private int BAUD_RATE = 19200;
	private InputStream mReadStream;
	private OutputStream mWriteStream;
	
	/**
	 * Main-thread handler used only for the idle tick posted in onCreate; onDestroy clears it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reader-thread run flag: each new reader thread sets it, and it is cleared before a port is
	 * closed in open_SerialPort and onDestroy.
	 */
	private boolean isRun = false;
	/**
	 * Rolling hex histories of the last ten received and sent frames, guarded by the service
	 * monitor in recvTextStr, sendData and TextListClear.
	 */
	LinkedList<String> mReadList = new LinkedList<>();
	LinkedList<String> mSendList = new LinkedList<>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext=this;
		Log.i(Tag,"=====onCreate");
		String m=Build.MODEL;
		model=m;
		String dis=Build.DISPLAY;
		Log.i(Tag,"-----------Build.MODEL="+m);
		// The first matching substring of the lowercased model wins, so branch order matters; e.g.
		// a model containing both "t7" and "t3" is treated as T7. A branch may set the serial
		// path, the IR route (designer) and the window's flush flag.
		if(m.toLowerCase().contains("sp7731")){
			model="TS7";
			designer=Utils.DESIGN_IS_TW;
		}else if(m.toLowerCase().contains("sp9832")){
			model="TS8";
			tty="/dev/ttyS4";
			designer=Utils.DESIGN_IS_TW;
		}else if(m.toLowerCase().contains("sp9853")){
            // For sp9853 the DISPLAY string chooses between an NWD profile on ttyS4 and a TW
            // profile that arms the serial reconnect counter.
            if(dis.toLowerCase().startsWith("k4001")){
            	tty="/dev/ttyS4";
                designer = Utils.DESIGN_IS_NWD;
           }else{
            	tty="/dev/ttyS1";
				designer=Utils.DESIGN_IS_TW;
				// A non-zero value enables reconnect-after-failed-handshake in open_SerialPort;
				// because the TW check below clears tty, it only matters if a port is later opened
				// through the binder.
				serial3sReset=1;
			}
		}else if(m.toLowerCase().contains("8227")){
			model="8227";
			tty="/dev/ttyMT1";
			designer=Utils.DESIGN_IS_ZHANGXUN;
			needFlush=true;
		}
		else if(m.toLowerCase().contains("9213")){
			model="9213";
			tty="/dev/ttyMT1";
			designer=Utils.DESIGN_IS_ZHANGXUN;
			needFlush=true;
		}else if(m.toLowerCase().contains("b200")){
			model="B200";
			tty="/dev/ttyMT1";
		}else if(m.toLowerCase().contains("fg")){
			model="fg";
			tty="/dev/ttyMT2";
		}else if(m.toLowerCase().contains("t7")){
			model="T7";
			tty="/dev/ttyS5";
            designer = Utils.DESIGN_IS_NWD;
		}else if(m.toLowerCase().contains("t3")){
			model="T3";
			if(dis.toLowerCase().startsWith("t3")){
				tty="/dev/ttyS6";
                designer = Utils.DESIGN_IS_TW;
            }else{
				tty="/dev/ttyS5";
				designer=Utils.DESIGN_IS_NWD;
                needFlush=true;
            }
		}else if(m.toLowerCase().contains("ums512")){
			model="TS10";
			tty="/dev/ttyS3";
			designer=Utils.DESIGN_IS_TW;
		}
		// TW boards get no serial port from onCreate and are driven only through TWSetting writes.
		// Unmatched models keep designer -1 and an empty tty, so neither the port nor any IR route
		// is used.
		if(designer==Utils.DESIGN_IS_TW){
			tty="";
		}
		Log.i(Tag,"model="+model+"   tty="+tty);
		mMyBinder =new MyBinder();
		
		//悬浮窗口
        movePointWindow = new MovePointWindow(this,designer,needFlush);
		if(movePointWindow!=null){
        	movePointWindow.setPointListener(new MovePointWindow.pointListener() {
				@Override
				public void ButtonPoint(int tap) {
				}
				
				@Override
				public int ButtonPoint() {
					ComSend(1,new byte[]{0x11});
					IRSendMsgOneByte(2);
					return 0;
				}
	        });
        }

		// Only a real device path is opened; an empty tty skips the serial link entirely.
		if(tty.contains("/dev/")){
			open_SerialPort(tty);
		}
        // Pushes the stored settings once over the IR route; serial settings go out later, once
        // the handshake succeeds.
        IRSendMsg(getSettingIR(Utils.getSetting0(mContext),Utils.getSetting1(mContext),Utils.getSetting2(mContext)));
		// Starts one second after creation and only reschedules itself every five seconds;
		// onDestroy removes it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.postDelayed(this,5*1000);
			}
		},1000);
        mBroadcast360=new Broadcast360(this);
        // Open sends 0x01 with IR byte 16, close sends 0x11 or 0x14 depending on setting 3 with IR
        // byte 2, and right view sends 0x04 with IR byte 19.
        mBroadcast360.setOnBroadcastListener(new Broadcast360.broadcastListener() {
            @Override
            public void openFrontView() {
				ComSend(1,new byte[]{0x01});
				IRSendMsgOneByte(16);
            }
            @Override
            public void closeFrontView() {
				if(Utils.getSetting3(mContext)==0){
					ComSend(1,new byte[]{0x11});
				}else{
					ComSend(1,new byte[]{0x14});
				}
				IRSendMsgOneByte(2);
            }
            @Override
            public void openRightView() {
				ComSend(1,new byte[]{0x04});
				IRSendMsgOneByte(19);
            }
        });
	}
	
	private Broadcast360 mBroadcast360;
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(Tag,"===========service onDestroy");
		if(mTwSetting!=null){
			mTwSetting.close();
		}
		// Pending IR repeats are cancelled so none runs against the closed TWSetting after
		// destruction.
		irHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		// Clearing isRun and then sleeping 30 ms gives the reader loop, which sleeps 20 ms per
		// pass, a chance to exit before the port closes under it.
		isRun=false;
		delay_ms(30);
		if(mComPort!=null)mComPort.close();
		if(mBroadcast360!=null) mBroadcast360.unregisterReceiver();
		movePointWindow.release();
		mWriteLinkList.clear();
	}
	
	private MyBinder mMyBinder;
	/**
	 * -1 until a profile matches; selects TW register writes or NWD reflective calls in both IR
	 * methods, and any other value makes them send nothing.
	 */
	int designer=-1;		//用哪种编程
	/**
	 * Sends a two-byte setting word three times, at 0, 100 and 200 ms; earlier pending repeats are
	 * cancelled first so a stale repeat can't overwrite a newer value. TW splits msg into high and
	 * low bytes and writes both registers 0x20a and 0x802. NWD uses only the high byte: e.g. msg
	 * 0xB9B9 gives (0xB9<<16)|0x55aa = 0xB955AA.
	 */
	private void IRSendMsg(int msg) {
        if (designer == Utils.DESIGN_IS_TW) {
            Log.i(Tag,"IRSendMsg msg=0x"+Integer.toHexString(msg));
            int arg1,arg2;
            // TWSetting is opened lazily and reused; if open returns null the message is dropped
            // without retry.
            if (mTwSetting == null) mTwSetting = TWSetting.open();
            if (mTwSetting != null) {
                arg1 = (msg >> 8) & 0xff;
                arg2 = msg & 0xff;
                Log.i(Tag, "arg1=0x" + Integer.toHexString(arg1) + ",arg2=0x" + Integer.toHexString(arg2));
                irHandler.removeCallbacksAndMessages(null);
                mTwSetting.write(0x20a, arg1, arg2);
                mTwSetting.write(0x802, arg1, arg2);
                Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1) + ",0x" + Integer.toHexString(arg2));
                irHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTwSetting.write(0x20a, arg1, arg2);
                        mTwSetting.write(0x802, arg1, arg2);
                        Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1) + ",0x" + Integer.toHexString(arg2));
                    }
                }, 100);
                irHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTwSetting.write(0x20a, arg1, arg2);
                        mTwSetting.write(0x802, arg1, arg2);
                        Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1) + ",0x" + Integer.toHexString(arg2));
                    }
                }, 200);
            }

        } else if (designer == Utils.DESIGN_IS_NWD) {
            irHandler.removeCallbacksAndMessages(null);
            final int data = msg >> 8;
            nwdReflexSet360KeyCommand((data << 16) | 0x55aa);
            irHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nwdReflexSet360KeyCommand((data << 16) | 0x55aa);
                }
            }, 100);
            irHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nwdReflexSet360KeyCommand((data << 16) | 0x55aa);
                }
            }, 200);
        }
    }

		/**
		 * Sends one view code three times, at 0, 100 and 200 ms. TW writes the low byte to
		 * register 0x807. NWD remaps 16→5, 19→8 and 2→2, leaves other codes unchanged, and places
		 * the result in bits 16–23 of 0xfb00ff00; e.g. 16 gives 0xfb05ff00.
		 */
		private void IRSendMsgOneByte(int msg) {//发送一个字节
			if(designer==Utils.DESIGN_IS_TW){
				Log.i(Tag,"IRSendMsg msg=0x"+Integer.toHexString(msg));
                int arg1;
				if (mTwSetting == null) mTwSetting = TWSetting.open();
				if (mTwSetting != null) {
					arg1 = msg & 0xff;
					Log.i(Tag, "arg1=0x" + Integer.toHexString(arg1));
					irHandler.removeCallbacksAndMessages(null);
					mTwSetting.write(0x807, arg1);
					Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1));
					irHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mTwSetting.write(0x807, arg1);
							Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1));
						}
					}, 100);
					irHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mTwSetting.write(0x807, arg1);
							Log.i(Tag, "TwSetting.write 0x" + Integer.toHexString(arg1));
						}
					}, 200);
				}

			}else if(designer==Utils.DESIGN_IS_NWD){
				irHandler.removeCallbacksAndMessages(null);
				final int data;
				if(msg==0x10) data=5;
				else if(msg==0x13) data=8;
				else if(msg==0x02) data=2;
				else data=msg;
				nwdReflexSet360KeyCommand((0xfb00ff00)|(data<<16));
				irHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						nwdReflexSet360KeyCommand((0xfb00ff00)|(data<<16));
					}
				},100);
				irHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						nwdReflexSet360KeyCommand((0xfb00ff00)|(data<<16));
					}
				},200);
			}
		}
	/**
	 * Shared by both IR methods, so a send from either one cancels the pending repeats of the
	 * other.
	 */
	Handler irHandler=new Handler();

	//组合红外数据
	int getSettingIR(int t0,int t1,int t2){
        // Packs settings into one byte: bits 0–1 from timeoutFind(t0), bits 2–3 from
        // timeoutFind(t1), bits 4–6 from timeoutFind2(t2), and bit 7 from setting 3. The byte is
        // then copied into both halves of the word; e.g. results 1, 2, 3 and setting 1 give
        // 0x01|0x08|0x30|0x80 = 0xB9, returned as 0xB9B9.
        int ir=(Utils.timeoutFind(t0)&3)|((Utils.timeoutFind(t1)&3)<<2)|((Utils.timeoutFind2(t2)&7)<<4)|((Utils.getSetting3(mContext)&1)<<7);
        return ir<<8|ir;
    }


	/**
	 * Opened lazily by the TW IR methods and closed in onDestroy.
	 */
	TWSetting mTwSetting;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mMyBinder;
	}
	
	/**
	 * Path of the last open attempt; open_SerialPort ignores a request for that same path, whether
	 * or not the attempt succeeded.
	 */
	String lastTty="";
	String tty="";

    /**
     * Switches the link to a new device path. It stops and closes any current port, opens the new
     * one at BAUD_RATE and reports the result to the listener. It then starts a handler loop that
     * repeats the handshake every second until isComSync, and a reader thread that feeds the
     * parser and services the send queue. The handler is created on the calling thread, so that
     * thread needs a Looper.
     */
    public void open_SerialPort(String tty){
        if(tty.equals(lastTty)){
            return;
        }
        lastTty=tty;
        this.tty=tty;
        // The old reader is stopped before close, and nulling mReadStream also ends its loop
        // through the stream-identity check.
        if(mComPort!=null){
            isRun=false;
            delay_ms(30);
            mComPort.close();
            mComPort=null;
            mReadStream =null;
            mWriteStream=null;
        }
        try {
            mComPort = new SerialPort(tty,BAUD_RATE);
        } catch (IOException e) {
            // On failure mComPort stays null, so the branch below logs again and returns.
            Log.e("tag","================== "+ tty +" 打开错误");
            if(mBinderListener!=null){
                mBinderListener.serialIsSuccess(false);
            }
            e.printStackTrace();

        }
        if (mComPort!=null) {
            //tty可以被打开 - -
            Log.d("tag","=================="+mComPort);
            mWriteStream = mComPort.getOutputStream();
            mReadStream = mComPort.getInputStream();

            Log.d("tag","================== "+ tty +" 打开成功");
            if(mBinderListener!=null){
                mBinderListener.serialIsSuccess(true);
                mBinderListener.serialNum(tty);
            }

            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Until the handshake succeeds this runs once a second. Once synced, it sends
                    // command 0 with settings 2, 1 and 0 one time and stops rescheduling; if
                    // isComSync is already true from an earlier port, this happens at once.
                    if(!isComSync){
                        // When armed, the counter rises on each unsynced tick. Starting from 1 it
                        // reaches 5 on the fourth tick, after three handshake frames, and the port
                        // is reopened 100 ms later with the counter back at 1.
                        if(serial3sReset>0){
                            serial3sReset++;
                            if(serial3sReset>4){
                                //重启Serial
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        serial3sReset=1;
                                        // Clearing lastTty bypasses the same-path check so the
                                        // port is really closed and reopened.
                                        lastTty="";
                                        open_SerialPort(MainService.this.tty);
                                    }
                                },100);
								// Returning without reposting ends this loop; the reopened port
								// starts its own.
								return;
                            }
                        }

                        checkCodeCreate();
                        handler.postDelayed(this, 1000);
                    }else{
                        ComSend(0,new byte[]{(byte) Utils.getSetting2(mContext),(byte) Utils.getSetting1(mContext),(byte) Utils.getSetting0(mContext)});
                    }
                }
            });
            // The reader keeps its own stream reference so it can tell when the port has been
            // replaced.
            final InputStream readStream = mReadStream;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isRun=true;
                    Log.d("tag","isRun=================="+isRun);

                    // A reader ends once its port is reopened, even if the new reader has set
                    // isRun again meanwhile.
                    while(isRun && readStream==mReadStream) {
                        int count;
                        try {
                            // Bytes go into the ring buffer first, then the parser consumes every
                            // whole frame present; partial frames wait for the next read.
                            count = readStream.read(mReadBuffer);
                            if(count > 0) {
                                Log.i(Tag,"--------------"+Utils.byte2hex(mReadBuffer,count));
                                RecWriteIn(mReadBuffer,count);
                                ComParser();
                            }
                        } catch (IOException e) {
                            Log.d("tag","mReadStream=================="+"error"+mReadStream);
                            e.printStackTrace();
                        }
                        // The send queue is serviced on every pass, even after a read error, so
                        // retries and timeouts advance at this loop's pace.
                        ComTxTask();
                        delay_ms(20);
                    }
                }
            }).start();
        }else {
            Log.e("tag","================== "+ MainService.this.tty +" 打开错误");
            return;
        }
    }

    /**
     * Last handshake seed sent; a newer checkCodeCreate call replaces the reply codeCheckout
     * expects.
     */
    int seed;
	/**
	 * Picks a 16-bit seed from the low bits of nanoTime and sends it high byte first as command
	 * 0x70, which ComSend lets through before sync and queues for an ack.
	 */
	void checkCodeCreate(){
	    seed=(int)(System.nanoTime()&0xffff);
        ComSend(0x70,new byte[]{(byte)(seed>>8),(byte)(seed&0xff)});
    }
	/**
	 * Verifies the peer's two-byte reply to seed. With nibbles X, Y, N, M from high to low, all
	 * mod 256: a = (X<<4 | N rotated left 2) + ~(M<<4|Y), and b = ~(rotate-left-3 of N<<4|Y) - '1'
	 * + (X<<4|X) - (M<<4|Y). E.g. seed 0x1234 expects 0xD9, 0x0C. A match sets isComSync and
	 * disarms the reconnect counter; any other reply, including one of the wrong length, is
	 * ignored.
	 */
	void codeCheckout(byte[] data){
	    if(data==null||data.length!=2)return;
        int X=(seed>>12)&0x0f;
        int Y=(seed>>8)&0x0f;
        int N=(seed>>4)&0x0f;
        int M=seed&0x0f;
        int nn=((N<<2)|(N>>2))&0x0f;//顺转2
        int a=(((X<<4)|nn) + (~((M<<4)|Y)&0xff))&0xff;
        int b=(((N<<4)|Y)<<3|((N<<4)|Y)>>5)&0xff;
        b=(~b)&0xff;
        b-='1';
        b+=(X<<4)|X;
        b=(b-((M<<4)|Y))&0xff;
        if((byte)a==data[0]&&(byte)b==data[1]){
            isComSync=true;
            serial3sReset=0;
        }
    }
    /**
     * Computes the same pair for a fresh local seed and only logs it; the seed field and sync
     * state stay untouched.
     */
    void checkCodeTest(){
        int seed=(int)(System.nanoTime()&0xffff);
        int X=(seed>>12)&0x0f;
        int Y=(seed>>8)&0x0f;
        int N=(seed>>4)&0x0f;
        int M=seed&0x0f;
        int nn=((N<<2)|(N>>2))&0x0f;
        int a=(((X<<4)|nn) + (~((M<<4)|Y)&0xff))&0xff;
        int b=(((N<<4)|Y)<<3|((N<<4)|Y)>>5)&0xff;
        b=(~b)&0xff;
        b-='1';
        b+=(X<<4)|X;
        b=(b-((M<<4)|Y))&0xff;
        Log.i(Tag,"=====seed="+Integer.toHexString(seed)+",dat1="+Integer.toHexString(a)+",dat2="+Integer.toHexString(b));
    }

	/**
	 * Receive-parser state, held in static fields, so every instance in the process shares one
	 * parse. run marks a frame in progress, and rx_frame_size is the byte count awaited: 3 for a
	 * header, len+4 for a whole frame. The 100-byte buffer caps accepted frames at 96 data bytes.
	 */
	public static class sRxBuffer {
		public static final int TX_FRAME_MAX=100;
		public static byte[] buffer = new byte[TX_FRAME_MAX];
		public static boolean run=false;
		public static byte checksum;
		public static int cmd; /* Command */
		public static int len; /* Total Data Length */
		public static int rx_frame_size=FRAME_FROM_START_TO_DATA;  //表示本次用buffer的长度,默认接收包头的长度
		public static int frame;
		public static int data_cnt; /* Current Data Count */
	}
	
	final static int FRAME_FROM_START_TO_DATA=3;
	boolean needFlush=false;		//需要手动flush内容

	/**
	 * 发送数据
	 * @param cmd
	 * @param data
	 */
	public void ComSend(int cmd,byte[] data){
		// Frames are written only while a port is open, and before sync only handshake frames
		// pass; anything else is dropped silently. The layout is 0xA5, cmd, len, data, checksum,
		// where the checksum is the inverted byte sum of cmd, len and data. E.g. cmd 1 with data
		// {0x11}: 0x01+0x01+0x11 = 0x13, inverted 0xEC, giving A5 01 01 11 EC.
		if(mComPort!=null&&(isComSync||(cmd&0x7f)==0x70)){
			// Null data yields a zero-length frame, as used for acks.
			int len=data==null?0:data.length;
			byte[] tx_buf=new byte[len+ONE_FRAME_MIN_BYTES];
			tx_buf[HEADER]=header;
			tx_buf[CMD]=(byte)cmd;
			tx_buf[LEN]=(byte)len;
			if(len>0) System.arraycopy(data,0,tx_buf,DATA_START,len);
			tx_buf[len+DATA_START]=0;
			for(int i=0;i<len+2;i++){
				tx_buf[len+DATA_START]+=tx_buf[i+1];
			}
			tx_buf[len+DATA_START]^=0xff;

			// Requests (bit 7 clear) join the stop-and-wait queue for ComTxTask; acks are written
			// at once and never retried.
			if((cmd&0x80)==0){		//非回应包，等待回应
				addOneSendPack(tx_buf);
			}else{//回应包
				sendData(tx_buf);
			}
		}
	}

	void delay_ms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scratch buffer for each read; only the first count bytes are copied on.
	 */
	private byte[] mReadBuffer=new byte[1000];  //需要接收文件的大小
	/**
	 * Set only by a valid handshake reply; gates ComSend and ComHandler's command dispatch.
	 */
	private boolean isComSync=false;

	private final int HEADER=0;
	private final int CMD=1;
	private final int LEN=2;
	private final int DATA_START=3;
	final static int ONE_FRAME_MIN_BYTES=4;
	private final byte header=(byte)0xa5;
	/**
	 * With the retry limit below, a request is sent at most three times, about 100 ms apart, then
	 * dropped.
	 */
	private final int COM_MAX_TIMEOUT_TIME=100;  //发出后,等待100ms未收到回应,则重发
	private final int TX_TIMEOUT_MAX_NUM=3;  //尝试发送的最大次数

	/**
	 * 提交内容
	 */
	synchronized void recvTextStr(byte buf[],int size){
		// Shares the service monitor with sendData and TextListClear. It keeps the last ten
		// received frames as uppercase hex lines and hands the listener the whole joined history
		// each time, not just the new frame.
		mReadList.addLast(Utils.byte2hex2UpperCase(buf,size)+"\n");
		if(mReadList.size()>10){
			mReadList.pollFirst();
		}
		String str="";
		int len=mReadList.size();
		if(len>0) {
			for(int i=0;i<len;i++){
				str+=mReadList.get(i);
			}
			if(mBinderListener!=null){
				mBinderListener.recvCmd(str);
			}
		}
	}

	/**
	 * 发送数据
	 * @param send
	 */
	synchronized void sendData(byte[] send){
		// All port writes pass through here under the service lock, so reader-thread acks and
		// retries can't interleave with binder-thread frames; with no port or stream the frame is
		// dropped. A failed write skips the history update.
		if(mComPort==null||mWriteStream==null)return;
		try {
			mWriteStream.write(send);
			Log.i(Tag,"send serial========"+Utils.byte2hex(send,send.length));
            mSendList.addLast(Utils.byte2hex2UpperCase(send,send.length)+"\n");
            if(mSendList.size()>10){
                mSendList.pollFirst();
            }
            String str="";
            int len=mSendList.size();
            if(len>0) {
                for(int i=0;i<len;i++){
                    str+=mSendList.get(i);
                }
                if(mBinderListener!=null){
					mBinderListener.sendCmd(str);
				}
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time the current frame's header was accepted, used for the 50 ms completion timeout.
	 */
	long last_ms;
	/**
	 * Frame state machine over the ring buffer, run on the reader thread. Outside a frame it peeks
	 * three bytes and drops one byte at a time until it finds 0xA5 with a length that fits. Inside
	 * a frame it waits for len+4 bytes, checks the checksum and dispatches. A bad checksum or a
	 * timeout drops only one byte, so a header hidden in the bad data can still be found; the loop
	 * stops once fewer bytes remain than the current state needs.
	 */
	private void ComParser(){
		while(true){
			if(sRxBuffer.run==false&&RecSize()>=sRxBuffer.rx_frame_size){
				byte[] header=new byte[FRAME_FROM_START_TO_DATA];
				// RecRead only peeks; RecDel consumes later, so a rejected header costs just one
				// byte.
				if(!RecRead(header,sRxBuffer.rx_frame_size))break;
				if(header[HEADER]!=MainService.this.header){
					RecDel(1);
					continue;
				}
				if((header[LEN]&0xff)+ONE_FRAME_MIN_BYTES>sRxBuffer.buffer.length){
					RecDel(1);
					continue;
				}
				sRxBuffer.run=true;
				sRxBuffer.cmd=header[CMD]&0xff;
				sRxBuffer.len=header[LEN]&0xff;

				sRxBuffer.rx_frame_size=sRxBuffer.len+ FRAME_FROM_START_TO_DATA+1;
				last_ms=Time_get_ms();
			}
			if(sRxBuffer.run==false)break;

			// The header is read again along with the data, so the buffer holds the whole frame at
			// the sender's offsets.
			if(RecSize()>=sRxBuffer.rx_frame_size){
				RecRead(sRxBuffer.buffer,ONE_FRAME_MIN_BYTES+sRxBuffer.len);

				sRxBuffer.checksum=sRxBuffer.buffer[DATA_START+sRxBuffer.len];
				// Checks the same span ComSend summed: indices 1 through len+2, covering cmd, len
				// and data.
				if(com_checksum(sRxBuffer.buffer,LEN+sRxBuffer.len,sRxBuffer.checksum)){
					Log.i(Tag,"-------> cmd= 0x"+Integer.toHexString(sRxBuffer.cmd)+" ,data= "+Utils.byte2hex(sRxBuffer.buffer,DATA_START,sRxBuffer.len));
                    recvTextStr(sRxBuffer.buffer,ONE_FRAME_MIN_BYTES+sRxBuffer.len);
                    byte[] buf=new byte[sRxBuffer.len];
					System.arraycopy(sRxBuffer.buffer,DATA_START,buf,0,sRxBuffer.len);
					ComHandler(sRxBuffer.cmd,buf);

					RecDel(sRxBuffer.rx_frame_size);
					sRxBuffer.rx_frame_size=FRAME_FROM_START_TO_DATA;
					sRxBuffer.run=false;
				}else{//检验码错误退出帧,丢一个头字节，重新寻头
					RecDel(1);
                    Log.e(Tag,"------"+Thread.currentThread().getStackTrace()[2].getLineNumber());
					sRxBuffer.rx_frame_size=FRAME_FROM_START_TO_DATA;
					sRxBuffer.run=false;
				}
			}else{
				if(Time_get_ms()-last_ms>50){//超过50ms未收到完整帧，丢一个字节，重新寻头
					RecDel(1);
                    Log.e(Tag,"------"+Thread.currentThread().getStackTrace()[2].getLineNumber());
                    sRxBuffer.rx_frame_size=FRAME_FROM_START_TO_DATA;
					sRxBuffer.run=false;
				}
			}
			if(RecSize()<sRxBuffer.rx_frame_size)break;
		}
	}
	/**
	 * Reconnect counter: 0 is disarmed, and any positive value counts unsynced handshake ticks in
	 * open_SerialPort.
	 */
	int serial3sReset=0;
	/**
	 * An ack (bit 7 set) releases the head of the send queue only if its command matches, running
	 * the handshake check for 0x70. Any request is answered at once with an empty ack. Commands
	 * are then dispatched only after sync and only with at least one data byte; the switch masks
	 * off bit 7, so an ack carrying data reaches it too. Command 1 shows the window when data[0]
	 * is 1 and hides it otherwise.
	 */
	void ComHandler(int cmd,byte[] data) {
		if ((cmd & 0x80) != 0) {  //探测为回应包
			//应答包与当前待回应包的命令不一致则忽略
			byte[] tx_buf=readOneSendPack();
			if(tx_buf!=null&&(cmd&0x7f)==(tx_buf[CMD]&0x7f)){
				Log.e(Tag,"===========================is ack cmd ,data="+Utils.byte2hex(tx_buf,tx_buf.length));
	            if((cmd&0x7f)==0x70){  //同步校验码
	                codeCheckout(data);
	            }
				delOneSendPack();
				waitAck=false;
			}
		} else {//需要回应包,
			ComSend(cmd | 0x80, null);
		}
		if (!isComSync||data==null||data.length<1) return;
		switch (cmd & 0x7f) {
            case 0:
                break;
            case 1: // 前视状态
                if(data[0]==1){
                    isIntoFView=true;
                    if (movePointWindow != null) movePointWindow.showView();
                }else{
                    isIntoFView=false;
                    if (movePointWindow != null) movePointWindow.hideView();
                }
                break;
		}
	}

	/**
	 * True while the queue head has been sent and awaits its ack; cleared by a matching ack, by
	 * exhausted retries, or when the queue is found empty.
	 */
	private boolean waitAck=false;
	private int TxNoAckCount;
	private long TxNoAckTimeout;

	/**
	 * Stop-and-wait sender: only the queue head is ever in flight. E.g. a request sent at t is
	 * resent near t+100 (count 1) and t+200 (count 2), then dropped near t+300 when the count
	 * reaches 3; the next request goes out on a later pass.
	 */
	private void ComTxTask(){	//信息发送
		if(waitAck==false){
		    byte[] tx_buf=readOneSendPack();
			if(tx_buf!=null){
				sendData(tx_buf);
				waitAck=true;
				TxNoAckCount=0;
				TxNoAckTimeout=Time_get_ms()+COM_MAX_TIMEOUT_TIME;
			}
		}else{//waitAck
            byte[] tx_buf=readOneSendPack();
            if(tx_buf!=null){
				if(Time_get_ms()>=TxNoAckTimeout){  //超时未收到帧，重发
					TxNoAckCount++;
					if(TxNoAckCount<TX_TIMEOUT_MAX_NUM){
						sendData(tx_buf);
						TxNoAckTimeout=Time_get_ms()+COM_MAX_TIMEOUT_TIME;
					}else{ //发送失败
						delOneSendPack();
						waitAck=false;
					}
				}
			}else{
                waitAck=false;
            }
		}
	}

	/**
	 * Recomputes the sender's checksum: the wrapping byte sum of buf[1..size], inverted. size is
	 * len+2, so the header byte and the checksum itself are excluded.
	 */
	boolean com_checksum(byte[] buf, int size, byte checksum){
		byte sum=0;
		for (int i = 0; i < size; i++) {
			sum+=buf[i+1];
		}
		sum=(byte)(sum^0xff);
		return checksum==sum;
	}

	// get timer time
	long Time_get_ms(){
	    return System.currentTimeMillis();
	}

	/**
	 * Receive ring of MAX_DATA bytes: mRxIndex is the next byte to parse, mWxIndex the next slot
	 * to fill, and mRecCount the unread count.
	 */
	private byte[] mReadRecord=new byte[1000];

	private int mRecCount;
	private int mRxIndex;
	private int mWxIndex;
	/**
	 * Appends at mWxIndex, wrapping at MAX_DATA; mRecCount never exceeds MAX_DATA.
	 */
	private void RecWriteIn(byte[] data,int size){
		for(int i=0;i<size;i++){
			mReadRecord[mWxIndex++]=data[i];
			if(mWxIndex>=MAX_DATA)mWxIndex=0;
			mRecCount++;
			if(mRecCount>MAX_DATA) mRecCount=MAX_DATA;
		}
	}
	private int RecSize(){
		return mRecCount;
	}
	/**
	 * Copies datasize bytes from mRxIndex without consuming them; returns false and copies nothing
	 * when fewer are buffered.
	 */
	private boolean RecRead(byte[] buffer,int datasize){
		if(mRecCount<datasize){
			return false;
		}
		int idx=mRxIndex;
		for(int i=0;i<datasize;i++){

			buffer[i]=mReadRecord[idx];
			idx++;
			if(idx>=MAX_DATA) idx=0;
		}
		return true;
	}
	/**
	 * Consumes dSize bytes by advancing the read index modulo MAX_DATA; returns false and changes
	 * nothing if fewer are buffered.
	 */
	private boolean RecDel(int dSize){
		if(mRecCount<dSize){
			return false;
		}
		mRecCount-=dSize;
		mRxIndex+=dSize;
		mRxIndex=(mRxIndex)%MAX_DATA;
		return true;
	}

	private final int MAX_DATA=1000;
	/**
	 * Queue accessors lock mWriteLinkList because main-thread and binder callers enqueue while the
	 * reader thread peeks and removes.
	 */
	private void addOneSendPack(byte[] pack){
        synchronized (mWriteLinkList){
            mWriteLinkList.addLast(pack);
        }
	}
	/**
	 * Peeks without removing: the head stays queued until acked or out of retries; returns null
	 * when empty.
	 */
	private byte[] readOneSendPack(){
        synchronized (mWriteLinkList){
            return mWriteLinkList.peekFirst();
        }
	}
    private void delOneSendPack(){
		synchronized (mWriteLinkList){
			mWriteLinkList.pollFirst();
		}
	}
	private LinkedList<byte[]> mWriteLinkList=new LinkedList<>();
	/**
	 * Single listener set through MyBinder; null until a client registers, and every callback site
	 * checks it.
	 */
	onBinderListener mBinderListener;

	/**
	 * Handed out by onBind; its methods call straight into the service's fields and methods.
	 */
	public class MyBinder extends Binder{
		public void test(){
			Log.i(Tag,"binder test");
		}
		public String getSerialTty(){
			Log.i(Tag,"get----------------tty = "+tty);
			return tty;
		}
		public void setOnBindListener(onBinderListener binderListener){
			mBinderListener=binderListener;
		}
		public void openSerialPort(String tty){
			// Runs open_SerialPort on the caller's thread; a request for the current path is
			// ignored.
			open_SerialPort(tty);
		}
		public void TextListClear(){
			// Takes the same lock as recvTextStr and sendData so a clear can't race a history
			// update; the listener then receives empty strings.
			synchronized (MainService.this) {
				mSendList.clear();
				mReadList.clear();
			}
			if(mBinderListener!=null){
                mBinderListener.sendCmd("");
            }
			if(mBinderListener!=null){
				mBinderListener.recvCmd("");
			}
		}
		public void SendData(int cmd,byte[] data){
			ComSend(cmd,data);
		}

		/**
		 * Index 0, 1 or 2 sends data as command 2, 3 or 4, queued and so only after sync; other
		 * indexes send nothing. The IR word is then rebuilt from the stored Utils settings rather
		 * than from data, so it reflects data only if the stored setting already does.
		 */
		public void SetData(int index,int data){
			if(index==0){
				SendData(2,new byte[]{(byte) data});
			}else if(index==1){
				SendData(3,new byte[]{(byte) data});
			}else if(index==2){
				SendData(4,new byte[]{(byte) data});
			}
			IRSendMsg(getSettingIR(Utils.getSetting0(mContext),Utils.getSetting1(mContext),Utils.getSetting2(mContext)));
		}
		public void setFrontRight(){
			IRSendMsg(getSettingIR(Utils.getSetting0(mContext),Utils.getSetting1(mContext),Utils.getSetting2(mContext)));
		}
		public void OpenFV(){
		    // Setting 3 picks the front view (0x01, IR 16) or the right view (0x04, IR 19);
		    // CloseFV uses the matching 0x11 or 0x14, with IR byte 2.
		    if(Utils.getSetting3(mContext)==0){
                SendData(1,new byte[]{0x01});
                IRSendMsgOneByte(16);
            }else{
                SendData(1,new byte[]{0x04});
                IRSendMsgOneByte(19);
            }
		}
		public void CloseFV(){
            if(Utils.getSetting3(mContext)==0){
                SendData(1,new byte[]{0x11});
            }else{
                SendData(1,new byte[]{0x14});
            }
            IRSendMsgOneByte(2);
		}
        public int getDesigner(){
			return designer;
		}
	}
	/**
	 * Receives the joined hex histories of received and sent frames, each open attempt's result
	 * and the path that opened. These come from the reader thread, the binder caller or the main
	 * thread, depending on the event.
	 */
	public interface onBinderListener{
		public void recvCmd(String str);
		public void sendCmd(String str);
		public void serialIsSuccess(boolean success);
		public void serialNum(String str);
	}

	Context mContext;
    boolean isIntoFView=false;			//是否进入前视界面
    MovePointWindow movePointWindow;				//自定义悬浮窗口

	/**
	 * Looks up android.os.Hardware.set360TouchCoordinate(int) by reflection on every call. If the
	 * class or method is absent, or the call throws, the error is printed and the command is lost.
	 */
	private void nwdReflexSet360KeyCommand(int data){
		try {
			Class<?> cls = Class.forName("android.os.Hardware");
			Method setFun = cls.getMethod("set360TouchCoordinate",int.class);
			setFun.invoke(cls,data);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Profile name set in onCreate; only logged here.
	 */
	String model="";
}
