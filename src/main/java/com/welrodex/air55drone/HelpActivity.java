/*
 * Shows a horizontal carousel of four help images and runs a firmware upgrade of the device
 * through a bound MessageService. Tapping the update button sends a command that carries the size
 * of a raw firmware resource. The service answers with a BROADCAST_SEND_FW_FILE broadcast holding
 * a status and a port; on success sendFWFile streams the firmware bytes over TCP to
 * Const.DEVICE_ADDRESS on that port and then sends the upgrade command. BROADCAST_UPGRADE_FW
 * replies that report the upgrading status schedule resends two seconds apart, counted in
 * gl_upgradeFwCount. One progress dialog stays open across these steps until a failure path or a
 * final reply closes it.
 */
package com.welrodex.air55drone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dash.Const;
import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.service.MessageToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class HelpActivity extends Activity {

    private ImageView back;
    private RecyclerView recyclerView;
    /**
     * Four drawable ids, filled by initData before the adapter is built; the carousel shows one
     * item per entry.
     */
    private int[] image = new int[4];
    /**
     * Only the most recent dialog is held here: openProgressDialog replaces it, and
     * closeProgressDialog dismisses only that one.
     */
    ProgressDialog pDialog;
    /**
     * Static, so every instance shares it; it stays null until onServiceConnected runs after the
     * asynchronous bind.
     */
    private static Service service;

    /**
     * Builds the command objects whose toString() form is what gets passed to MessageService.send.
     */
    DeviceCommand cmd = new DeviceCommand();
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder bind) {
            // The binder is cast to MessageService.ServiceBinder to reach the running service
            // instance.
            service = ((MessageService.ServiceBinder)bind).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Volatile because background threads write it while the receiver reads it on the main thread;
     * it counts successful upgrade-command sends since the last firmware transfer.
     */
    volatile int gl_upgradeFwCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        recyclerView = (RecyclerView) findViewById(R.id.help_recycle);
        back = (ImageView) findViewById(R.id.help_back);
        initData();
        doBind();
        TestAdapter adapter = new TestAdapter(this, image);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new CenterScrollListener());
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        doBind();
        // The one receiver gets all three actions; its onReceive tells them apart by the intent
        // action.
        registerReceiver(receiver, new IntentFilter("BROADCAST_SEND_FW_FILE"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_UPGRADE_FW"));
        registerReceiver(receiver, new IntentFilter("BROADCAST_SEND_FONT_FILE"));
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        // The stream is opened only to read available(), which is used as the
                        // firmware size in the announce command; the bytes themselves are read
                        // later in sendFWFile.
                        InputStream fin = getResources().openRawResource(R.raw.firmware_660r);

                        // The dialog must be opened on the UI thread because this code runs on a
                        // worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProgressDialog(getString(R.string.upgrade_fw),
                                        getString(R.string.please_wait));
                            }
                        });

                        boolean ret = false;

                        try {
                            // The && short-circuits, so a null service gives ret false and nothing
                            // is sent; an IOException also leaves ret false.
                            ret = service != null && ((MessageService) service).send(cmd.SendFWBin(fin.available()).toString());
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // On success the dialog stays open until the service's
                        // BROADCAST_SEND_FW_FILE reply arrives; only failure closes it here.
                        if(!ret)
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(HelpActivity.this,
                                            getString(R.string.send_command_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                t.start();
            }
        });

    }

    private void initData() {
        image[0] = R.mipmap.help1;
        image[1] = R.mipmap.help2;
        image[2] = R.mipmap.help3;
        image[3] = R.mipmap.help4;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the result arrives later through conn, not on
     * return.
     */
    private void doBind()
    {
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // One unregisterReceiver call removes the receiver for all three filters registered in
        // onCreate.
        unbindService(conn);
    }


    private static class TestViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public TestViewHolder(final View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.help_image);
        }
    }

    /**
     * Holds the same array passed in, so the item count equals image.length, which is four here.
     */
    private static final class TestAdapter extends RecyclerView.Adapter<TestViewHolder> {

        private Context context;
        private int[] image;

        public TestAdapter(final Context context, int[] image) {
            this.context = context;
            this.image=image;

        }

        @Override
        public TestViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = LayoutInflater.from(context).inflate(R.layout.help_item, parent, false);
            return new TestViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final TestViewHolder holder, final int position) {
            // Each position maps straight to the drawable id at that index, so positions run from
            // 0 to 3.
            holder.image.setImageResource(image[position]);
        }

        @Override
        public int getItemCount() {
            return image.length;
        }
    }
    /**
     * Indeterminate, so it shows only a spinner and no percentage while the upgrade steps run.
     */
    private void openProgressDialog(String title, String msg) {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * Does nothing when no dialog was opened or it is already dismissed, so every failure and
     * reply path can call it without checks.
     */
    private void closeProgressDialog()
    {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }


    /**
     * Runs on a new thread because it does socket I/O and sleeps; port comes from the
     * BROADCAST_SEND_FW_FILE extra.
     */
    private void sendFWFile(final int port)
    {
        Thread t = new Thread() {

            @Override
            public void run() {
                Socket socket = null;
                InputStream fin = null;
                try {
                    InetAddress addr = InetAddress.getByName(Const.DEVICE_ADDRESS);
                    socket = new Socket(addr, port);
                    // Sets a 10000 ms read timeout on the connected socket.
                    socket.setSoTimeout(10000);

                    OutputStream output = socket.getOutputStream();
                    fin = getResources().openRawResource(R.raw.firmware_660r);
                    // The buffer is sized from available() and filled by a single read before the
                    // whole array is written in one call.
                    byte[] data = new byte[fin.available()];
                    fin.read(data);
                    fin.close();

                    output.write(data);

                    output.close();
                    socket.close();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(HelpActivity.this,
                                    getString(R.string.send_fw_finish),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Waits two seconds after the transfer before sending the upgrade command.
                    Thread.sleep(2000);

                    // Resetting here gives each transfer its own retry budget for the upgrading
                    // replies.
                    gl_upgradeFwCount = 0;
                    boolean ret = ((MessageService) service).send(cmd.upgradeFW().toString());
                    if(!ret)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgressDialog();
                                Toast.makeText(HelpActivity.this,
                                        getString(R.string.upgrade_fw_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        // After this first send the count is 1; each upgrading reply then resends
                        // while the count is at most 5.
                        gl_upgradeFwCount ++;
                    }

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(HelpActivity.this,
                                    getString(R.string.send_fw_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(HelpActivity.this,
                                    getString(R.string.send_fw_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(HelpActivity.this,
                                    getString(R.string.send_fw_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Closes the socket and resource stream when an exception skipped the normal
                    // close calls above.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        if (fin != null) {
                            fin.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        t.start();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // These two actions only close the dialog; no other work is done for them.
            if (action.equals("BROADCAST_SYNC_TIME")
                    || action.equals("BROADCAST_GET_DEVICE_PARAMETER") ) {

                closeProgressDialog();
            }
            else if(action.equals("BROADCAST_SEND_FONT_FILE"))
            {
                System.out.println("发送font file");
                closeProgressDialog();
            }
            else if(action.equals("BROADCAST_SEND_FW_FILE"))
            {
                // A missing extra gives status 1 and port 0.
                int status = intent.getIntExtra("status", 1);
                int port = intent.getIntExtra("port", 0);
                // MessageToast.isCommandSuccess decides whether the device is ready to receive the
                // file on the given port.
                if(MessageToast.isCommandSuccess(status))
                {
                    System.out.println("发送fw文件");
                    sendFWFile(port);
                }
                else
                {
                    closeProgressDialog();
                }
                // The status message is shown whether the transfer starts or not.
                MessageToast.show2(HelpActivity.this, status);
            }
            else if(action.equals("BROADCAST_UPGRADE_FW"))
            {
                final int status = intent.getIntExtra("status", 1);
                System.out.println("update fw0");
                // status 0x7F: resend the upgrade command after a delay, a limited number of times
                if(( MessageToast.getCommandStatus(status) == MessageToast.STATUS_UPGRADING) && gl_upgradeFwCount <= 5)
                {
                    // Resends from a new thread after two seconds. Trace: sendFWFile leaves the
                    // count at 1; replies at counts 1 to 5 each resend, reaching 6, so at most
                    // five resends follow the first command.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            System.out.println("update fw1");
                            if(((MessageService)service).send(cmd.upgradeFW().toString()))
                            {
                                System.out.println("update fw");
                                gl_upgradeFwCount ++;
                            }
                            else
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(HelpActivity.this,
                                                getString(R.string.upgrade_fw_error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    t.start();
                }
                else
                {
                    // Any other status, or a spent retry budget, ends the flow: show the status
                    // and close the dialog.
                    MessageToast.show2(HelpActivity.this, status);
                    closeProgressDialog();
                }
            }
            else
            {
                // Any other action received also closes the dialog.
                closeProgressDialog();
            }
        }
    };
}
