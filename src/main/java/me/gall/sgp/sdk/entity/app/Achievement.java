/*
 * Achievement is a serializable data holder for one achievement: id, description, state, progress,
 * reward text and the id of a preceding achievement, each read and written through plain getters
 * and setters with no checks.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/* *
 * 成就信息
 * */
public class Achievement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Progress codes are primitive ints while the progress field is an Integer, so comparing
	 * getProgress() to one with == unboxes it and throws NullPointerException if progress was
	 * never set.
	 */
	public static final int PROGRESS_AVAILABLE = 1;
	public static final int PROGRESS_DONE = 2;
	public static final int PROGRESS_COMPLETE = 3;
	
	public static Integer STATE_DISABLE = -1;
	public static Integer STATE_ENABLE = 0;
	
	private String id;
	private String desp;
	private Integer state;
	private Integer progress;
	private String reward;
	private String preAchievementId;
	
	
	public String getDesp() {
		return desp;
	}
	public String getId() {
		return id;
	}
	public String getPreAchievementId() {
		return preAchievementId;
	}
	public Integer getProgress() {
		return progress;
	}
	public String getReward() {
		return reward;
	}
	public Integer getState() {
		return state;
	}
	public void setDesp(String desp) {
		this.desp = desp;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPreAchievementId(String preAchievementId) {
		this.preAchievementId = preAchievementId;
	}
	public void setProgress(Integer progress) {
		this.progress = progress;
	}
	public void setReward(String reward) {
		this.reward = reward;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	
}
