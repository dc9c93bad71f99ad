/*
 * Joins the JGroups group of the cluster's GTM nodes over TCP and links that group with this
 * node's queues. Frames taken from requestQueue are sent to the whole group, and frames that other
 * nodes send are written to responseQueue, where RequestDispatcher applies them. Each new view
 * starts a leader election, which sets running outside -M mode. Any failure ends the process.
 */
package app.gtm.proxy2;

import app.config.ClusterConfig;
import app.io.PipeChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jgroups.Channel;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

// 클러스터의 GTM 노드들과 JGroups(TCP)로 프레임을 주고받고, 뷰가 바뀔 때마다 리더를 선출하는 스레드
public final class ResponseDispatcher extends Thread
{
	private static final String GROUP_NAME = "mgtm";

	private final ClusterConfig config;
	private final short gid;
	private final PipeChannel requestQueue;
	private final PipeChannel responseQueue;
	private final AtomicBoolean running;
	private final int logLevel;
	// -M: running is set from the start, and the election only reports the leader.
	private final boolean multiplexed;
	private final LeaderElection election;

	public ResponseDispatcher(ClusterConfig config, short gid, PipeChannel requestQueue,
			PipeChannel responseQueue, AtomicBoolean running, int logLevel)
	{
		this.config = config;
		this.gid = gid;
		this.requestQueue = requestQueue;
		this.responseQueue = responseQueue;
		this.running = running;
		this.logLevel = logLevel;
		// The mode is picked once, from running's value at construction, so running must already
		// hold its starting value.
		this.multiplexed = running.get();
		this.election = multiplexed ? new LeaderElection(config) : new LeaderElection(config, gid, running);
	}

	// This node's host and port_ic carry the group; every node's host[port_ic] is an initial host.
	private String properties()
	{
		String hosts = "";
		for (int i = 0; i < config.gtmCount; i++)
			hosts += (i == 0 ? "" : ",") + config.gtmNodes[i].host + "[" + config.gtmNodes[i].portIc + "]";
		// start_port and end_port are both this node's port_ic, so TCP binds exactly that port or
		// fails rather than taking a nearby one.
		int portIc = config.gtmPortIcById(gid);
		return "TCP(bind_addr=" + config.gtmHostById(gid) + ";start_port=" + portIc + ";end_port=" + portIc
				+ ";loopback=true;enable_diagnostics=false;use_send_queues=false;sock_conn_timeout=300)"
				+ ":TCPPING(initial_hosts=" + hosts + ";port_range=0;timeout=2000;num_initial_members="
				+ config.gtmCount + ")"
				+ ":MERGE2(min_interval=5000;max_interval=10000)"
				+ ":FD_SOCK:FD(timeout=3000;max_tries=3;shun=false):VERIFY_SUSPECT(timeout=1000)"
				+ ":pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200;discard_delivered_msgs=true)"
				+ ":UNICAST(timeout=300,600,1200):pbcast.STABLE(stability_delay=1000;desired_avg_gossip=50000;max_bytes=400000)"
				+ ":pbcast.GMS(join_timeout=3000;print_local_addr=true;shun=false;view_bundling=true)";
	}

	private void elect(View view)
	{
		if(logLevel > 0) System.out.println("ResponseDispatcher: view " + view);
		if (multiplexed) {
			// The flag and leader id are created fresh here and then dropped, so in -M mode a view
			// change never touches running.
			AtomicInteger leaderId = new AtomicInteger(-1);
			election.electLeaderWithResult(view, new AtomicBoolean(false), leaderId);
		} else {
			election.electLeader(view, running);
		}
	}

	@Override
	public void run()
	{
		try {
			JChannel channel = new JChannel(properties());
			// Messages this node sends are not delivered back to it, so a frame it forwards is not
			// applied here a second time.
			channel.setOpt(Channel.LOCAL, Boolean.FALSE);
			channel.setReceiver(new ReceiverAdapter() {
				@Override
				public void receive(Message msg) {
					// A frame that another node applied: this node applies it too.
					byte[] frame = msg.getBuffer();
					responseQueue.writeFrame(frame, frame.length);
				}

				@Override
				public void viewAccepted(View view) {
					elect(view);
				}
			});
			// The receiver is set before connect, so the first view and any early frame already
			// reach elect and responseQueue.
			channel.connect(GROUP_NAME);

			byte[] frame = new byte[2048];
			while (true) {
				int length = requestQueue.readFrame(frame);
				// The copy gives the message exactly length bytes because frame is reused by the
				// next read; a null destination sends to every group member.
				channel.send(new Message(null, null, Arrays.copyOf(frame, length)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("FATAL: ResponseDispatcher stopped");
			System.exit(-1);
		}
	}
}
