/*
 * Shows a debug screen for a background service. It starts and binds MainService, lets the user
 * pick a serial device path and change four settings, and displays status plus the last sent and
 * received text. Control goes out through the MainService.MyBinder delivered to
 * onServiceConnected. Every user-triggered call on it is null-checked, so actions taken before
 * binding are silently skipped. Data comes back through an onBinderListener registered in
 * BinderListener, whose callbacks are posted to the UI thread. Each setting is written both
 * through Utils and to the service through SetData.
 */
package com.calroza.extend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    private Spinner mSpinner;
    private String Tag = "calroza mainActivity";
    /**
     * Spinner choices, where a list index equals the spinner position: "/dev/ttyS3" is position 3
     * and "/dev/ttyMT0" is position 7. Only paths in this list can be selected or reflected back
     * from the service.
     */
    private String[] ttyList = {"/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyS5", "/dev/ttyS6",
            "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2", "/dev/ttyMT3", "/dev/ttyMT4"};

    private TextView ttyText, versionText, productText, readText, sendText;
    Context mContext;
    ImageView weiXianTu;
    MovePointWindow movePointWindow;

    /**
     * Null until onServiceConnected assigns it. isServiceConnection tells onDestroy whether to
     * unbind.
     */
    MainService.MyBinder mMyBinder;
    ServiceConnection mServiceConnection;
    boolean isServiceConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ttyText = findViewById(R.id.tty_text);
        versionText = findViewById(R.id.version_text);
        productText = findViewById(R.id.product_text);
        readText = findViewById(R.id.read_text);
        sendText = findViewById(R.id.send_text);
        weiXianTu = findViewById(R.id.weixiantu);
        versionText.setText(android.os.Build.DISPLAY);
        productText.setText(Build.MODEL + " - " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE);


        // Asks the service to clear its text list; this does nothing before binding.
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMyBinder != null) {
                    mMyBinder.TextListClear();
                }
            }
        });
        // Sends a fixed command with a one-byte payload through the binder; this does nothing
        // before binding.
        findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                            if (mMyBinder != null) {
                                mMyBinder.SendData(0x01, new byte[]{0x01});
                            }
            }
        });
        mSpinner = findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, ttyList);
        mSpinner.setAdapter(adapter);
        // Any position change, including setSelection calls from BinderListener and serialNum,
        // asks the service to open that path. Selections made before the binder arrives open
        // nothing.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i < ttyList.length) {
                    Log.i(Tag, "-------------ttyList is " + ttyList[i]);
                    if (mMyBinder != null) {
                        mMyBinder.openSerialPort(ttyList[i]);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // After binding, the binder is kept and the spinner and callbacks are synced through
        // BinderListener. getDesigner then picks the image. A designer value matching none of the
        // three constants leaves the image unchanged.
        mServiceConnection = new ServiceConnection() {  //设置ServiceConnection类重写两个方法用来返回Service对象.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mMyBinder = (MainService.MyBinder) service;
                isServiceConnection = true;
                BinderListener();
                int designer = mMyBinder.getDesigner();
                if (designer == Utils.DESIGN_IS_NWD) {
                    weiXianTu.setImageResource(R.drawable.nwd);
                } else if (designer == Utils.DESIGN_IS_ZHANGXUN) {
                    weiXianTu.setImageResource(R.drawable.zhangxun);
                } else if (designer == Utils.DESIGN_IS_TW) {
                    weiXianTu.setImageResource(R.drawable.dingwei2);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isServiceConnection = false;
            }
        };
        // startService before bindService keeps the service running after onDestroy unbinds. A
        // service that was only bound is destroyed when its last client unbinds.
        Intent intent = new Intent(this, MainService.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // flag stays true for the four setting items handled here; any other item is left to the
        // superclass.
        boolean flag = true;
        int id = item.getItemId();

        if (id == R.id.action_setting0) {
            showDialog0();
        } else if (id == R.id.action_setting1) {
            showDialog1();
        } else if (id == R.id.action_setting2) {
            showDialog2();
        } else if (id == R.id.action_setting3) {
            showDialog3();
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }


    private void showDialog0() {
        int setting0 = Utils.getSetting0(mContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.set1);
        String items[] = {"0 S", "5 S", "10 S", "20 S"};
        // Utils.timeoutFind turns the stored value into the pre-checked list position. A tap
        // stores Utils.Value2Num of the tapped position and sends it as slot 0, so the change
        // applies at once and OK only closes the dialog.
        builder.setSingleChoiceItems(items, Utils.timeoutFind(setting0), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                Log.i(Tag, "---------------option is " + option);
                Utils.setSetting0(mContext, Utils.Value2Num(option));
                if (mMyBinder != null) {
                    mMyBinder.SetData(0, Utils.Value2Num(option));
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    private void showDialog1() {
        int setting1 = Utils.getSetting1(mContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.set2);
        String items[] = {"0 S", "5 S ", "10 S", "20 S "};
        // Same flow as showDialog0 with the same four choices, but stored through setSetting1 and
        // sent as slot 1.
        builder.setSingleChoiceItems(items, Utils.timeoutFind(setting1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                Log.i(Tag, "---------------option is " + option);
                Utils.setSetting1(mContext, Utils.Value2Num(option));
                if (mMyBinder != null) {
                    mMyBinder.SetData(1, Utils.Value2Num(option));
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    private void showDialog2() {
        int setting2 = Utils.getSetting2(mContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.set3);
        String items[] = {"5 S", "10 S", "15 S", "20 S", "50 S", "100 S", "200 S"};
        // Seven choices, so this uses the separate mappers timeoutFind2 and Value2Num2; the value
        // is sent as slot 2.
        builder.setSingleChoiceItems(items, Utils.timeoutFind2(setting2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                Log.i(Tag, "---------------option is " + option);
                Utils.setSetting2(mContext, Utils.Value2Num2(option));
                if (mMyBinder != null) {
                    mMyBinder.SetData(2, Utils.Value2Num2(option));
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    private void showDialog3() {
        int setting3 = Utils.getSetting3(mContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.set4);
        String items[] = {getString(R.string.front_camera), getString(R.string.right_camera)};
        // Here the stored value is the list position itself: 0 for front camera, 1 for right
        // camera. The binder call that follows carries no value.
        builder.setSingleChoiceItems(items, setting3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                Log.i(Tag, "---------------option is " + option);
                Utils.setSetting3(mContext, option);
                if (mMyBinder != null) {
                    mMyBinder.setFrontRight();
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }


    /**
     * Runs from onServiceConnected, right after mMyBinder is set. It first moves the spinner to
     * the path the service already uses; for example, "/dev/ttyMT1" gives position 8. A path not
     * in ttyList leaves the spinner as it is. It then registers callbacks that each go through
     * runOnUiThread, so views change only on the main thread, whatever thread the service calls
     * from.
     */
    void BinderListener() {

        String serialTty = mMyBinder.getSerialTty();
        int I = 0;
        for (String tty : ttyList) {
            if (tty.equals(serialTty)) {
                Log.i(Tag, "---------------mSpinner.setSelection " + I);
                mSpinner.setSelection(I, true);
                break;
            }
            I++;
        }

        mMyBinder.setOnBindListener(new MainService.onBinderListener() {
            @Override
            public void serialIsSuccess(final boolean b) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (b) {
                            ttyText.setText("串口打开成功");
                        } else {
                            ttyText.setText("串口打开失败");
                        }
                    }
                });

            }

            @Override
            public void recvCmd(final String str) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readText.setText(str);
                    }
                });
            }

            @Override
            public void sendCmd(final String str) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendText.setText(str);
                    }
                });
            }

            @Override
            public void serialNum(final String Str) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int I = 0;
                        for (String tty : ttyList) {
                            if (tty.equals(Str)) {
                                mSpinner.setSelection(I, true);
                                break;
                            }
                            I++;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService on a connection that is not bound throws IllegalArgumentException, hence
        // the flag check. Because the service was also started, it keeps running after the unbind.
        if (isServiceConnection) {
            unbindService(mServiceConnection);
            isServiceConnection = false;
        }
    }
}
