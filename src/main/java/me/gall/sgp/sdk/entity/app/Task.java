/*
 * Task is a serializable bean for one task, with the same fields as DailyTask plus named constants
 * for how a task repeats. The type field is meant to hold one of the TYPE_ strings and state one
 * of the int state codes, but the setters accept any value and the getters return what was stored.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/**
 * 任务信息
 * 
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 不重复 */
	public static final String TYPE_NO_REPEAT = "TYPE_NO_REPEAT";
	/** 每日重复 */
	public static final String TYPE_REPEAT_DAILY = "TYPE_REPEAT_DAILY";
	/** 每周重复 */
	public static final String TYPE_REPEAT_WEEKLY = "TYPE_REPEAT_WEEKLY";
	/** 每月重复 */
	public static final String TYPE_REPEAT_MONTHLY = "TYPE_REPEAT_MONTHLY";

	/** 未完成 */
	public final static int UNFINISHED = 0;
	/** 已完成 */
	public final static int COMPLETED = 1;
	/** 已领奖 */
	public final static int GOT_REWARD = 2;
	/** 任务禁用 */
	public final static int DISABLED = -1;

	/**
	 * Ids are strings, and preTaskId and nextTaskId hold other task ids as given; nothing here
	 * checks that those tasks exist or that the chain has no cycles.
	 */
	private String id;
	private Integer campaignId;
	private String name;
	private String reward;
	private String preTaskId;
	private String nextTaskId;
	private Integer goal;
	/**
	 * Compare type with equals against TYPE_NO_REPEAT and the other TYPE_ constants, since it is
	 * an arbitrary String.
	 */
	private String type;
	private Float resetTime;
	/**
	 * state is an Integer while the codes are ints, so state == COMPLETED unboxes it and throws
	 * NullPointerException when state is null.
	 */
	private Integer state;
	private Long startTime;
	private Long endTime;

	public Integer getCampaignId() {
		return campaignId;
	}

	public Long getEndTime() {
		return endTime;
	}

	public Integer getGoal() {
		return goal;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNextTaskId() {
		return nextTaskId;
	}

	public String getPreTaskId() {
		return preTaskId;
	}

	public Float getResetTime() {
		return resetTime;
	}

	public String getReward() {
		return reward;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Integer getState() {
		return state;
	}

	public String getType() {
		return type;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public void setGoal(Integer goal) {
		this.goal = goal;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNextTaskId(String nextTaskId) {
		this.nextTaskId = nextTaskId;
	}

	public void setPreTaskId(String preTaskId) {
		this.preTaskId = preTaskId;
	}

	public void setResetTime(Float resetTime) {
		this.resetTime = resetTime;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}
}
