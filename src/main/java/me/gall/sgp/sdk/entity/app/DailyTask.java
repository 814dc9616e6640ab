/*
 * DailyTask is a serializable bean for one daily task: identity, campaign, reward, the ids of a
 * previous and a next task, goal, type, reset time, state and a start and end time. Every field is
 * a boxed type that stays null until its setter runs, and the accessors store and return values
 * unchanged.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/**
 * 每日任务信息
 * 
 */
public class DailyTask implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 未完成 */
	public final static int UNFINISHED = 0;
	/** 已完成 */
	public final static int COMPLETED = 1;
	/** 已领奖 */
	public final static int GOT_REWARD = 2;
	/** 任务禁用 */
	public final static int DISABLED = -1;

	private String id;
	private Integer campaignId;
	private String name;
	private String reward;
	private String preTaskId;
	private String nextTaskId;
	private Integer goal;
	private String type;
	private Float resetTime;
	/**
	 * State is meant to hold one of the int codes above (-1 disabled, 0 unfinished, 1 completed, 2
	 * reward taken), but the setter accepts any Integer including null, and unboxing a null state
	 * for comparison throws NullPointerException.
	 */
	private Integer state;
	/**
	 * Start and end times are stored as given; nothing here checks that startTime comes before
	 * endTime.
	 */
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
