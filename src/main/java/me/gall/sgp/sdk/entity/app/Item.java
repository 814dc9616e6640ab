/*
 * Item is a serializable record of a game prop, currency, level, charge tier, resurrection or VIP
 * entry, told apart by its type string. It carries price and price unit, amount, status, purchase
 * cooldowns, owning store id, weight, quality and a purchase cap, all nullable boxed fields set
 * through plain setters, and toString renders every field for logging.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/**
 * 游戏中的道具、货币、充值的等级信息
 * 
 */
public class Item implements Serializable {

	/**
	 * An explicit serialVersionUID keeps serialized forms readable across recompiles while the
	 * fields stay compatible; changing it makes previously serialized Items fail to deserialize.
	 */
	private static final long serialVersionUID = -2495153092253055443L;

	/**
	 * The TYPE_OF_ constants are candidate values for the type field, but setType accepts any
	 * string, so matching must use equals against these constants.
	 */
	public static final String TYPE_OF_PROPS = "TYPE_PROPS";
	public static final String TYPE_OF_LEVEL = "TYPE_LEVEL";
	public static final String TYPE_OF_CHARGE = "TYPE_CHARGE";
	public static final String TYPE_OF_RESURRECTION = "TYPE_RESURRECTION";
	public static final String TYPE_OF_MONEY = "TYPE_MONEY";
	public static final String TYPE_OF_VIP = "TYPE_VIP";

	/**
	 * Likewise the UNIT_OF_ constants are candidate values for priceUnit; nothing here ties a unit
	 * to a type or converts between units.
	 */
	public static final String UNIT_OF_GOLDENCOIN = "UNIT_GOLDENCOIN";
	public static final String UNIT_OF_MONEY = "UNIT_MONEY";
	public static final String UNIT_OF_JP_YUAN = "UNIT_JP_YUAN";
	public static final String UNIT_OF_US_DOLLAR = "UNIT_US_DOLLAR";
	public static final String UNIT_OF_CN_YUAN = "UNIT_CN_YUAN";
	/**
	 * 钻石
	 */
	public static final String UNIT_OF_DIAMOND = "UNIT_DIAMOND";

	/**
	 * ENABLED and DISABLED are boxed Integers meant for status; ENABLED.equals(status) returns
	 * false rather than throwing when status is null.
	 */
	public static final Integer ENABLED = 1;
	public static final Integer DISABLED = 0;
	/**
	 * The numeric id and the string itemId are independent fields; neither setter updates the
	 * other.
	 */
	private Integer id;
	/** 游戏上的唯一标识 */
	private String itemId;
	private String name;
	private String description;
	private Integer price;
	private String priceUnit;
	private String type;
	private Integer amount;
	private Integer status;
	/** 道具的CD时间 */
	private Integer itemPurchaseCd;
	/** 玩家的CD时间 */
	private Integer playerPurchaseCd;

	private String other;

	/** 所属商店ID */
	private String storeId;

	/** 权重属性 */
	private Integer weight;

	/** 品质属性 */
	private Integer quality;

	/** 最大购买次数 */
	private Integer maxPurchanseTimes;

	public Integer getAmount() {
		return amount;
	}

	public String getDescription() {
		return description;
	}

	public Integer getId() {
		return id;
	}

	public String getItemId() {
		return itemId;
	}

	public Integer getItemPurchaseCd() {
		return itemPurchaseCd;
	}

	public Integer getMaxPurchanseTimes() {
		return maxPurchanseTimes;
	}

	public String getName() {
		return name;
	}

	public String getOther() {
		return other;
	}

	public Integer getPlayerPurchaseCd() {
		return playerPurchaseCd;
	}

	public Integer getPrice() {
		return price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public Integer getQuality() {
		return quality;
	}

	public Integer getStatus() {
		return status;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getType() {
		return type;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemPurchaseCd(Integer itemPurchaseCd) {
		this.itemPurchaseCd = itemPurchaseCd;
	}

	public void setMaxPurchanseTimes(Integer maxPurchanseTimes) {
		this.maxPurchanseTimes = maxPurchanseTimes;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setPlayerPurchaseCd(Integer playerPurchaseCd) {
		this.playerPurchaseCd = playerPurchaseCd;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public void setQuality(Integer quality) {
		this.quality = quality;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	/**
	 * Concatenates every field in declaration order; null fields print as the text null, so the
	 * method does not throw on an unset Item.
	 */
	@Override
	public String toString() {
		return "Item [id=" + id + ", itemId=" + itemId + ", name=" + name
				+ ", description=" + description + ", price=" + price
				+ ", priceUnit=" + priceUnit + ", type=" + type + ", amount="
				+ amount + ", status=" + status + ", itemPurchaseCd="
				+ itemPurchaseCd + ", playerPurchaseCd=" + playerPurchaseCd
				+ ", other=" + other + ", storeId=" + storeId + ", weight="
				+ weight + ", quality=" + quality + ", maxPurchanseTimes="
				+ maxPurchanseTimes + "]";
	}

}
