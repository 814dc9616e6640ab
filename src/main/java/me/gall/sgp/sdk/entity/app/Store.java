/*
 * Store is a serializable bean for one store: numeric id, string storeId, description, status,
 * update flag, a list of Item entries and a discount. The fields are only stored and returned, and
 * toString prints them along with the nested items.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;
import java.util.List;

/**
 * 商店信息
 * 
 */
public class Store implements Serializable {
	private static final long serialVersionUID = -4482465077310626040L;

	public static final Integer ENABLED = 1;
	public static final Integer DISABLED = 0;

	public static final Integer UPDATE_FLAG_OPEN = 1;
	public static final Integer UPDATE_FLAG_CLOSE = 0;

	/** 默认折扣100%(原价) */
	public static final Integer DEFAULT_DISCOUNT = 100;
	/** 商店ID */
	private Integer id;
	private String storeId;
	/** 描述 */
	private String description;
	private Integer status;
	private Integer updateFlag;
	/**
	 * The list is held by reference, so changes made to the list returned by getItems show up in
	 * this Store; it is null until setItems is called.
	 */
	private List<Item> items;
	/** 折扣 */
	private Integer discount;

	public String getDescription() {
		return description;
	}

	public Integer getDiscount() {
		return discount;
	}

	public Integer getId() {
		return id;
	}

	public List<Item> getItems() {
		return items;
	}

	public Integer getStatus() {
		return status;
	}

	public String getStoreId() {
		return storeId;
	}

	public Integer getUpdateFlag() {
		return updateFlag;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * discount is stored as given; DEFAULT_DISCOUNT is not substituted when the field is null.
	 */
	public void setDiscount(Integer discount) {
		this.discount = discount;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public void setUpdateFlag(Integer updateFlag) {
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString() {
		return "Store [id=" + id + ", storeId=" + storeId + ", description="
				+ description + ", status=" + status + ", updateFlag="
				+ updateFlag + ", items=" + items + ", discount=" + discount
				+ "]";
	}
}
