package cn.jiguang.gp.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cn.jiguang.gp.access.AccessConfigLoader;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.core.OpenVPNService;

import com.local.NativeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TunnelService extends Service implements OpenVPNService.VpnStateListener {
    private final String tag = "TunnelService";

    private ProcessGuard guard = null;

    private ITunnelService.Stub binder = new ITunnelService.Stub() {
        @Override
        public String startTunnel(String host, String localPort, String targetPort, String password, String param) {
            if (null != guard) {
                updateTunnelBinary();
            }
            if(null==guard) {
                String sTunnelFilePath = getApplicationInfo().dataDir + "/tunnel";
                File file = null;
                String sTunnelHash=null;
                try {
                    file = new File(sTunnelFilePath);
                    sTunnelHash = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(new FileInputStream(file))));
                }catch (IOException e) {

                }
                if(param!=null&&!"".equals(param)&&sTunnelHash!=null&&ServiceClient.obfsMethodMd5.equals(sTunnelHash)) {
                    String[] command = new String[]{sTunnelFilePath, "-s", host, "-p", targetPort, "-b", "127.0.0.1", "-l", localPort, "-k", "inbai", "-m", password, "-t", "600"};
                    List<String> commandList = new ArrayList<String>();
                    for (String commandLine : command) {
                        commandList.add(commandLine);
                    }
                    String[] sOtherParam = param.split("\\s+");
                    for (String sOther : sOtherParam) {
                        commandList.add(sOther);
                    }
                    command = new String[commandList.size()];
                    commandList.toArray(command);
                    guard = new ProcessGuard(command).start();
                }else{
                    String[] command = new String[]{sTunnelFilePath, "-s", host, "-p", targetPort, "-b", "127.0.0.1", "-l", localPort, "-k", "inbai", "-m", password, "-t", "600"};
                    guard = new ProcessGuard(command).start();
                }
                OpenVPNService.setVpnStateListener(TunnelService.this);
            }
            return localPort;
        }

        @Override
        public void stopTunnel() {
            updateTunnelBinary();
        }
    };

    private void updateTunnelBinary(){
        if (null != guard) {
            guard.stop();
            guard = null;
        }
        stopSelf();
        OpenVPNService.setVpnStateListener(null);
        //检查是否有tunnel.busy文件,如存在复制到tunnel文件中并删除
        File file3 = null;
        File file4 = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        String dir3 = getApplicationInfo().dataDir + "/tunnel.busy";
        String dir4 = getApplicationInfo().dataDir + "/tunnel";
        file3 = new File(dir3);
        file4 = new File(dir4);
        if (file3 != null && file3.exists()) {
            try {
                in = new FileInputStream(file3);
                if (file4 != null && file4.exists())
                    file4.delete();
                out = new FileOutputStream(file4);
                AccessConfigLoader loader = new AccessConfigLoader();
                loader.copyStream(in, out);
                file3.delete();
                String cmdStr = "chmod 755 /data/data/" + getPackageName() + "/tunnel\n";
                a.a.a.b_2.a_2.a(cmdStr);
            } catch (Exception e) {

            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onVpnStopped() {
        this.updateTunnelBinary();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    private class StreamLogger extends Thread {
        String tag;
        InputStream stream;

        public StreamLogger(InputStream stream, String tag) {
            this.stream = stream;
            this.tag = tag;
        }

        @Override
        public void run() {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line;
            try {
                while ((line = br.readLine()) != null)
                    Log.i(tag, line);
            } catch (IOException e) {
            }

        }
    }

    private class ProcessGuard {
        private volatile Thread guardThread;
        private String[] command;
        private volatile Process process;
        private volatile Boolean stopRequested = false;

        public ProcessGuard(String[] command) {
            this.command = command;
        }

        private void destroyProcess() {
            if (Build.VERSION.SDK_INT < 24) {
                try {
                    NativeUtils.sigtermCompat(process);
                    process.waitFor();
                } catch (InterruptedException e) {
                } catch (Exception e) {
                }
            }
            process.destroy();
        }

        public ProcessGuard start() {
            final Semaphore barrier = new Semaphore(1);
            try {
                barrier.acquire();
                guardThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!stopRequested) {
                                Log.i(tag, "start process: " + command);
                                long beginTime = SystemClock.elapsedRealtime();
                                process = new ProcessBuilder(command)
                                        .redirectErrorStream(true)
                                        .directory(getApplication().getFilesDir())
                                        .start();
                                InputStream stdout = process.getInputStream();
                                new StreamLogger(stdout, tag).start();
                                barrier.release();
                                process.waitFor();

                                if (SystemClock.elapsedRealtime() - beginTime < 1000) {
                                    Log.w(tag, "process exit too fast, stop guard: " + command);
                                    stopRequested = true;
                                }
                            }
                        } catch (InterruptedException e) {
                            Log.i(tag, "thread interrupt, destroy process: " + command);
                            destroyProcess();
                        } catch (IOException e) {
                            Log.d(tag, "thread io exception");
                        } finally {
                            barrier.release();
                        }
                    }
                }, "GuardThread-" + command);
                guardThread.start();
                barrier.acquire();
            } catch (InterruptedException e) {
            }
            return this;
        }

        public void stop() {
            stopRequested = true;
            guardThread.interrupt();
            destroyProcess();
            try {
                guardThread.join();
            } catch (InterruptedException ignore) {
            }
        }
    }
}
