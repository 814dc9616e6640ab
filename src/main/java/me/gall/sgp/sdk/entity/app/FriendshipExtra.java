/*
 * FriendshipExtra pairs an SgpPlayer with a Friendship and a map of extra string values, so all
 * three travel and serialize together.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;
import java.util.Map;

/* *
 * 好友对象关联关系的额外信息类
 * */
public class FriendshipExtra implements Serializable {

	private static final long serialVersionUID = 1L;

	private SgpPlayer sgpPlayer;
	private Friendship friendship;
	/**
	 * The map is kept by reference: the getter returns the same instance, so edits through it
	 * change this object.
	 */
	private Map<String, String> extra;

	public Map<String, String> getExtra() {
		return extra;
	}

	public Friendship getFriendship() {
		return friendship;
	}

	public SgpPlayer getSgpPlayer() {
		return sgpPlayer;
	}

	public void setExtra(Map<String, String> extra) {
		this.extra = extra;
	}

	public void setFriendship(Friendship friendship) {
		this.friendship = friendship;
	}

	public void setSgpPlayer(SgpPlayer sgpPlayer) {
		this.sgpPlayer = sgpPlayer;
	}
}
