/*
 * A serializable class whose only member is its fixed serialVersionUID.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/* *
 * 好友关系
 * */
public class Friendship implements Serializable {

	private static final long serialVersionUID = 1L;
}
