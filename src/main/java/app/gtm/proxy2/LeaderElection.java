package app.gtm.proxy2;

import app.config.ClusterConfig;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jgroups.View;
import org.jgroups.stack.IpAddress;

/**
 * All state is static, so constructing either variant resets the shared mode and every node's
 * state.
 */
public final class LeaderElection
{
	private static boolean isLeaderMode;
	private static boolean leaderElected = false;
	private static ClusterConfig config;
	private static int localId;
	private static Vector members = null;


	/**
	 * 사용자가 직접 leader를 선출하여 leader 여부를 설정해주는 모드입니다.
	 * @param config 현재 시스템 설정
	 * @param leaderId 사용자가 직접 지정한 Leader id
	 * @param isLeader 현재 Local 노드가 Leader 여부
	 */
	public LeaderElection(ClusterConfig config, int leaderId, AtomicBoolean isLeader)
	{
		isLeaderMode = true;
		this.config = config;
		for (int i = 0; i < this.config.gtmCount; i++) {
			this.config.gtmNodes[i].state = 0;
		}

		// In leader mode, isLeader is set only when the elected id equals this value.
		localId = leaderId;
		members = new Vector();
	}

	/**
	 * 연결된 Cluster 멤버 중 ID가 제일 작은 멤버를 리더로 선출하는 모드입니다.
	 * @param config 현재 시스템 설정
	 */
	public LeaderElection(ClusterConfig config)
	{
		isLeaderMode = false;
		this.config = config;
		for (int i = 0; i < this.config.gtmCount; i++) {
			this.config.gtmNodes[i].state = 0;
		}
		localId = -1;
		members = new Vector();
	}

	public final void electLeader(View view, AtomicBoolean isLeader)
	{
		// The elected and leaderId passed here are fresh objects, so only isLeader reports a
		// result.
		runElection(view, isLeader, new AtomicBoolean(false), new AtomicInteger(-1));
	}

	/**
	 * 온라인 상태인 서버 중 ID가 가장 작은 서버를 리더로 선출하여 leaderId로 알려줍니다.
	 * @param view 현재 클러스터의 설정(변경 가능성이 있음)
	 * @param elected 리더 선출 시 true로 설정됨
	 * @param leaderId 새로 선출된 리더 ID
	 */
	public final void electLeaderWithResult(View view, AtomicBoolean elected, AtomicInteger leaderId)
	{
		// isLeader here is a throwaway, so in leader mode the caller learns nothing.
		runElection(view, new AtomicBoolean(false), elected, leaderId);
	}

	private static void runElection(View view, AtomicBoolean isLeader, AtomicBoolean elected, AtomicInteger leaderId)
	{
		members.clear();
		members.addAll(view.getMembers());

		// A node counts as active only if its host and portIc match a member of the current view.
		for (int i = 0; i < config.gtmCount; i++) {
			config.gtmNodes[i].active = false;
			IpAddress gtmMember = null;
			try {
				gtmMember = new IpAddress(config.gtmNodes[i].host, config.gtmNodes[i].portIc);
			} catch (UnknownHostException e) {
				// A host that can not be resolved matches no member, so its node stays inactive.
				continue;
			}

			Iterator iter = members.iterator();
			while(iter.hasNext()) {
				IpAddress member = (IpAddress)iter.next();
				System.out.println("[Address]=" + member.getIpAddress() + "[Port]=" + member.getPort());
				if(gtmMember.compareTo(member) == 0) {
					System.out.println("\t[Address]=" + member.getIpAddress() + "[Port]=" + member.getPort() + "  gid = " + i);
					config.gtmNodes[i].active = true;
					break;
				}
			}
		}

		// 노드 상태 전이: 0 = 미연결, 1 = 연결됨, 2 = 리더 선출 대상, 3 = 오프라인
		for (int i = 0; i < config.gtmCount; i++) {
			// State 3 is never left, so a node that drops after the election is excluded from
			// later elections.
			if(config.gtmNodes[i].state == 0) {
				if(config.gtmNodes[i].active == true) {
					config.gtmNodes[i].state = 1;
				}
			} else if(config.gtmNodes[i].state == 1) {
				if(config.gtmNodes[i].active == false) {
					config.gtmNodes[i].state = 0;
				}
			} else if(config.gtmNodes[i].state == 2) {
				if(config.gtmNodes[i].active == false) {
					config.gtmNodes[i].state = 3;
				}
			}
		}

		// The election happens once, and only when every node is in state 1 at the same moment.
		// After that, leaderElected stays true.
		if(leaderElected == false) {
			boolean all = true;
			for (int i = 0; i < config.gtmCount; i++) {
				if(config.gtmNodes[i].state != 1)
					all &= false;
			}

			if(all == true) {
				for (int i = 0; i < config.gtmCount; i++) {
					config.gtmNodes[i].state = 2;
				}
				leaderElected = true;
			}
		}

		if(leaderElected == true) {
			// find leader ID
			int leader = -1;
			// The leader is the smallest gtmId among nodes in state 2. For example, ids 5 and 2
			// give 2, and none gives -1.
			for (int i = 0; i < config.gtmCount; i++) {
				if(config.gtmNodes[i].state == 2) {
					if(leader == -1) {
						leader = config.gtmNodes[i].gtmId;
					} else {
						if(config.gtmNodes[i].gtmId < leader)
							leader = config.gtmNodes[i].gtmId;
					}
				}
			}
			System.out.println("Leader = " + leader);

			if (isLeaderMode) {
				if (leader == localId) {
					System.out.println("I'm LEADER!!!!");
					isLeader.set(true);
				}
			} else {
				// Set on every call after the election, whether or not the leader changed.
				elected.set(true);
				// Leader id를 new_leader변수로 전달
				leaderId.set(leader);
				System.out.println("Set new_leader = " + leaderId.get() + "    @ LeaderElection.java");
			}
		} // end if(leaderElected == true)

	}

}
