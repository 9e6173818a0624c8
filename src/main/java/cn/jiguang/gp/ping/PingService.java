/*
 * Bound Android service that measures round-trip time and packet loss to a server-supplied list of
 * hosts and stores the results. startPing posts message 1 to the handler, which, when the network
 * is up, passes the handler to ServerApi.requestPingConfig; message 3 carries a JSON array whose
 * first entry overwrites the static probe settings and whose entries become Ping targets.
 * Depending on clientUdpOn, one UdpPingTask probes every target over a shared socket, or one
 * IcmpPingTask per target runs the system ping. Both paths end in finish, which saves all targets
 * through PingDao and posts what=16 to the client's callback Handler.
 */
package cn.jiguang.gp.ping;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.jiguang.gp.access.ServerApi;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.cache.PingDao;
import cn.jiguang.gp.model.Ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingService extends Service {
	
	/**
	 * These statics are shared by every instance and are overwritten by each configuration message
	 * before the probes read them.
	 */
	private static int port = 2524;                // 与服务器约定的端口 
	private static int timeout = 5000;		       // ping超时时间
	private static int udpNumber = 20;             // 一次UDP ping通信中发送的数据包个数
	private static int packetLength = 32;		   // 包的长度(bytes)
	private static int clientUdpOn = 1;            // 使用UDP ping还是icmp ping.1为udpping，0为icmpping
	private static String pingInterval = "0.2";	   // ping操作发送数据包的间隔(s)
	private static String pingCount = "40";		   // ping操作发送数据包的数量
	private static String pingTimeout = "5";	   // ping一个服务器的超时时间(替换icmp ping操作中的-w参数)(s)
	/**
	 * Regenerated per target in each send round; its first four bytes carry the packet id.
	 */
	private static byte[] packetData = null;       // UDP数据包的内容(不包括头部)
	private static volatile boolean stopReceiving = false;  // 停止接收
	
	/**
	 * Cleared and refilled on each message 3; the probe tasks fill in results on these same
	 * objects, and finish saves this list.
	 */
	private ArrayList<Ping> targets = new ArrayList<Ping>();
	private ArrayList<Thread> threads = new ArrayList<Thread>(); 

	private Thread pingThread = null;	
	
	/**
	 * Set true only when message 1 finds a network; cleared by message 2 and by finish.
	 */
	private volatile boolean running = false;
	private volatile Handler callback = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * all message handling runs there.
	 */
	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	if (msg.what == 1) {   
	    		if (ServiceClient.isNetworkConnected(PingService.this)) {
	    			running = true;
	    			ServerApi serverApi = new ServerApi(PingService.this);
	    			serverApi.requestPingConfig(handler);
				}
	    		
		    } else if(msg.what == 2) {
		    	running = false;
		    	if (callback != null) {
		    		Message callbackMsg = callback.obtainMessage();
					callbackMsg.what = 16;
					callback.sendMessage(callbackMsg);
				}
		    } if (msg.what == 3) {
		    	if (msg.what == 3) {
		    		if (targets.size() > 0) {
		    			targets.clear();
					}
		    		if (threads.size() > 0) {
		    			threads.clear();
					}
					JSONArray jsonArray = (JSONArray) msg.obj;
					
					
					//修改启动ping操作的参数
					if(jsonArray.length() > 0) {
						try {
							udpNumber = jsonArray.getJSONObject(0).getInt("udpnumber");
							timeout = jsonArray.getJSONObject(0).getInt("udptimeout");
							packetLength = jsonArray.getJSONObject(0).getInt("udplength");
							clientUdpOn = jsonArray.getJSONObject(0).getInt("clientudpon");
							pingInterval = jsonArray.getJSONObject(0).getString("pinginterval");
							pingCount = jsonArray.getJSONObject(0).getString("pingcount");
							pingTimeout = jsonArray.getJSONObject(0).getString("pingtimeout");
						} catch (JSONException e) {
						}
					}
					
					// Entries lacking an int id or type are skipped; ip and port fall back to an
					// empty string through optString.
					for (int i = 0; i < jsonArray.length(); i++) {
						Ping ping = new Ping();
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							ping.setGroupId(jsonObject.getInt("id"));
							ping.setType(jsonObject.getInt("type")); 
							ping.setIp(jsonObject.optString("ip"));
							ping.setPort(jsonObject.optString("port")); 
							targets.add(ping);
						} catch (Exception e) {
							continue;
						}
					}
					
					if (clientUdpOn == 1) {
						
						// UDP ping
						Thread udpPingThread = new Thread(new UdpPingTask(targets));
						udpPingThread.start();
					} else {
						
						//ICMP ping
						pingThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								for (Ping target : targets) {
									Thread thread = null;
									try {
										
										// Targets of type 0 or -1 get no thread and keep whatever
										// values they already hold.
										if (target.getType() != 0 && target.getType() != -1) {
											thread = new Thread(new IcmpPingTask(target));
											threads.add(thread);
											thread.start();
										}
										
									} catch (Exception e) {
										continue;
									}
								}
								
								// All ICMP threads must finish before finish saves the results; an
								// interruption returns early, so finish is not called and running
								// stays true.
								for (Thread thread : threads) {
									try {
										thread.join();
									} catch (InterruptedException e) {
										return;
									} catch (Exception e) {
										return;
									}
								}

								finish();
							}
						});
						
						pingThread.start();
					} 
					
				}
		    }
	    }
	};
	
	
	/**
	 * Lets a bound client reach the service instance to set the callback and call startPing.
	 */
	public class LocalBinder extends Binder
	{	
		public PingService getService(){
			return PingService.this;
		}
	}
	
	/**
	 * Builds n random uppercase letters for the packet payload.
	 */
	private static char[] randomString(int n){
        char[] pwd = new char[n];
        char[] unit = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        Random r = new Random();
        for(int i = 0; i < pwd.length; i++){
            pwd[i] = unit[r.nextInt(unit.length)];
        }
        return pwd;
    }
	
	/**
	 * running is cleared first so it is reset even when saving or notifying throws, since those
	 * exceptions are swallowed.
	 */
	private void finish() {
	  try {
		  running = false;
		  new PingDao(this).replaceAll(targets);
		  
		  if (callback != null) {
			  Message callbackMsg = callback.obtainMessage();
			  callbackMsg.what = 16;
			  callback.sendMessage(callbackMsg);
		  }
	  } catch (Exception e){
	  }
	}
	
	public void setCallback(Handler handler) {
		callback = handler;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Hands the request to the handler so the network check and configuration request start on the
	 * handler's thread.
	 */
	public void startPing() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
	}
	
	private class UdpPingTask implements Runnable {
		
		ArrayList<Ping> targets;
		
		public UdpPingTask(ArrayList<Ping> targets) {
			this.targets = targets;
		}
		
		/**
		 * With timeout 5000, send rounds run at 0, 1000, 2000 and 3000 ms, expectedNum is 4 × 20 =
		 * 80 ids (0 to 79), the pool has 5 threads and the result task runs at 5000 ms. Integer
		 * division means a timeout below 2000 gives zero rounds and expectedNum 0, so every target
		 * reports 100% loss.
		 */
		public void run() {

			final int period = 1;
			final int expectedNum = (timeout/1000 - period) * udpNumber;  // 期待收到udp包的最大数量
			final DatagramSocket socket;
			
			final ScheduledExecutorService stpe = Executors.newScheduledThreadPool(timeout/1000 - period + 1);
			final Map<String, List<PingRecord>> replyMap = new HashMap<String, List<PingRecord>>();
			List<PingRecord> replyList = null;
			stopReceiving = false;
			
			// Preset to failure values so targets with no usable replies still carry a complete
			// result.
			for(Ping target : targets) {
				target.setAvg(999);
				target.setMin(999);
				target.setMax(999);
				target.setLoss("100%");
				// The send rounds add to it while the receiver thread reads it.
				replyList = Collections.synchronizedList(new ArrayList<PingRecord>());
				replyMap.put(target.getIp(), replyList);
			}
			
			try {
				socket = new DatagramSocket();
				// A receive that waits longer than timeout throws, which closes the socket and
				// ends the receiver loop.
				socket.setSoTimeout(timeout);
				// 接收返回的UDP数据包线程
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// One buffer is reused for every reply; only its first four bytes are read
						// as the id.
						DatagramPacket p = new DatagramPacket(new byte[packetLength], packetLength);
						
						while (!stopReceiving) {
							try {
								// When the result task closes the socket, this call throws and the
								// loop ends.
								socket.receive(p);
							}catch (Exception e) {
								if(socket != null) {
									socket.close();
								}
								
								break;
							}
							long receiveTime = System.currentTimeMillis();
							String ip = p.getAddress().getHostAddress();
							
							byte[] data = p.getData();
							// Reassembles the big-endian id written by the send loop: for example,
							// bytes 0, 0, 1, 44 give 256 + 44 = 300.
							int id = ((data[0]&0xFF)<<24)+((data[1]&0xFF)<<16)+((data[2]&0xFF)<<8)+(data[3]&0xFF);
							
							try {
								if (id < 0 || id >= expectedNum) {  // 收到数据包的id不合法
									Log.d("SPEED", data[0] + " " + data[1] + " " + data[2] + " " + data[3] + " id:" + id + " all:" + expectedNum);
									continue;
								}
								
								List<PingRecord> recordList = replyMap.get(ip);
								// The record is looked up by list position, which matches the id
								// because records are appended in id order; a reply from an
								// unknown address gets a null list, and the resulting exception
								// makes the packet be ignored.
								PingRecord record = recordList.get(id); // 修改循环变量(包id)对应的返回时间
								record.endTime = receiveTime;
							} catch (Exception e) {
								continue;
							}
							
						}
						Log.d("SPEED", "It is timeout.");
					}
				});
				t.start();
				
				/*
				 * 超时后处理结果的task.
				 */
				TimerTask resultTask = new TimerTask() {

					@Override
					public void run() {
						Log.d("SPEED", "result task begin run.");
						
						// Setting the flag and closing the socket together stop the receiver,
						// whichever of the two it notices first.
						stopReceiving = true;
						if(socket != null) {
							socket.close();
						}

						for (Ping target : targets) {
							String ip = target.getIp();
							int avgRttTime = 999;
							int minRttTime = 999;
							int maxRttTime = 0;
							int receivedNum = 0;  
							String packetLoss = "100%";
							int rttTimeSum = 0;  // 计算平均时间
							int rttTime;  // 单个返回包的时间.
							
							List<PingRecord> recordList = replyMap.get(ip);
							for (PingRecord record : recordList) {
								// An endTime of 0 means no reply was matched to that record.
								if (record.endTime != 0) { // 收到了
									receivedNum++;
									rttTime = (int)(record.endTime - record.startTime);
									rttTimeSum += rttTime;
									// 更新最小,最大值
									if (rttTime < minRttTime) {
										minRttTime = rttTime;
									}
									if (rttTime > maxRttTime) {
										maxRttTime = rttTime;
									}
								}
							}
							try {
								// 计算avg和丢包率.
								if (expectedNum == 0 || receivedNum == 0) {
									avgRttTime = 999;
									maxRttTime = 999;
									minRttTime = 999;
									packetLoss = "100%";
								} else {
									avgRttTime = rttTimeSum / receivedNum;
									//丢包率取整
									packetLoss = Math.round((expectedNum - receivedNum) * 1F / expectedNum * 100F) + "%";
								}
							} catch (Exception e) {
								avgRttTime = 999;
								maxRttTime = 999;
								minRttTime = 999;
								packetLoss = "100%";
							}
							
							Log.d("SPEED", "ip:" + ip + " receivednum: " + receivedNum + " expectednum:" + expectedNum +  " loss:" + packetLoss);
							
							target.setAvg(avgRttTime); // udp ping的结果平均数
							target.setMin(minRttTime);
							target.setMax(maxRttTime);
							target.setLoss(packetLoss);

						}
						// Cancels any send round still pending before the results are saved.
						stpe.shutdownNow();
						finish();  // 计算完成后保存所有的域名到数据库
					}
				};
				

				for (int i = 0; i < timeout/1000 - period; i ++) {  // 循环发包每秒发送udpNumber个，在timeout - 1 时间内
					final int index = i;
					stpe.schedule(new TimerTask() {
						
						@Override
						public void run() {
							for (Ping target : targets) {
								InetAddress inetAddress = null;
								String ip = target.getIp();
								
								try {
									inetAddress = InetAddress.getByName(ip);
								} catch (Exception e) { continue; }
								
								 //生成随机的数据包内容
								packetData = String.valueOf(randomString(packetLength)).getBytes();
								DatagramPacket outgoingPacket = new DatagramPacket(packetData, packetData.length, inetAddress, port);    //打包数据包
								
								//发送数据循环
								for (int j = index * udpNumber; j < (index + 1) * udpNumber; j++) {                  //修改数据包的id
									// Writes j as four big-endian bytes, for example 300 becomes
									// 0, 0, 1, 44, matching the receiver's decoding.
									packetData[0] = (byte)((j & 0XFF000000) >> 24);
									packetData[1] = (byte)((j & 0X00FF0000) >> 16);
									packetData[2] = (byte)((j & 0X0000FF00) >> 8);
									packetData[3] = (byte)(j & 0X000000FF);
									outgoingPacket.setData(packetData);
									try {
										// The record is added before sending so that a fast reply
										// always finds its record in place.
										PingRecord record = new PingRecord();
										record.id = j;
										record.startTime = System.currentTimeMillis();
										replyMap.get(ip).add(record);
										socket.send(outgoingPacket);
									} catch (Exception e) {
									}
								}
								
								Log.d("SPEED", "send pacs,ip:" + ip + " times:" + index);
							}
						}
					}, i * 1000, TimeUnit.MILLISECONDS);
				}
				
				
				
				/*
				 * timeout后结束接收.
				 */
				stpe.schedule(resultTask, timeout, TimeUnit.MILLISECONDS);  // 计算完成后保存所有的域名到数据库
				
			} catch (Exception e) { }
		}
			
	}
			
			
	private static class IcmpPingTask implements Runnable {
		
		private Ping target = null;
		
		public IcmpPingTask(Ping target) {
			this.target = target;
		}
		
		public void run() {
			String ip = target.getIp();
			String tk = target.getPort();
			
			Process process = null;
			try {
				//执行ping
				if (ip == null || ip.startsWith("-")) {
					throw new IllegalArgumentException("invalid host: " + ip);
				}
				// Passing an argument array runs ping directly, so no shell interprets the host
				// string.
				String[] command = {"ping", "-i", pingInterval, "-c", pingCount, "-w", pingTimeout, ip};
				process = Runtime.getRuntime().exec(command);
				/*读取ping输出*/
				StringBuilder builder = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String tmp;
				// Lines are joined without separators, so the parsing below works on one
				// continuous string.
				while ((tmp = in.readLine()) != null) {
					builder.append(tmp);
				}
				
				String result = builder.toString();
				if (result != null && result.contains("ping statistics") && result.contains("rtt")) {
					// 处理'ping statistics'和'rtt'之间的信息
					String total = result.subSequence(result.lastIndexOf("---") + 3, result.indexOf("rtt")).toString();
					String[] totalpingrst = total.split(",");
					//获取packet loss的百分比
					String packetloss = totalpingrst[2].trim().substring(0, totalpingrst[2].trim().indexOf(" "));
					target.setLoss(packetloss);
					
					String prefix = "rtt min/avg/max/mdev = ";
					// For "rtt min/avg/max/mdev = 10.1/12.5/20.3/2.1 ms" this gives min 10, avg 12
					// and max 20, because the int cast truncates.
					String rttstr = result.substring(result.lastIndexOf(prefix) + prefix.length(), result.lastIndexOf("ms"));
					// 获取时间
					String[] rtt = rttstr.split("/");
					target.setMin((int)Float.parseFloat(rtt[0]));
					target.setAvg((int)Float.parseFloat(rtt[1]));
					target.setMax((int)Float.parseFloat(rtt[2]));
					
				} else {
					target.setLoss("100%");
					target.setMin(999);
					target.setAvg(999);
					target.setMax(999);
				}
			} catch (Exception e) {
				target.setLoss("100%");
				target.setMin(999);
				target.setAvg(999);
				target.setMax(999);
			} finally {
				// ends the ping process and closes its streams
				if (process != null)
					process.destroy();
			}
			// An empty port skips the reachability check and records dialup as 0.
			if ("".equals(tk)) {
				target.setDialup(0);
			} else {
				boolean res = ServiceClient.checkHostReachable(ip, tk);
				target.setDialup(res ? 1 : 0);
			}
			
		}
		
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// The service is not restarted by the system if it is killed.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, but every binder returns this same service.
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
}
