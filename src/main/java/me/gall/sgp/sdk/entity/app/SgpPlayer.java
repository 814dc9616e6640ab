/*
 * A serializable class whose only member is its fixed serialVersionUID.
 */
package me.gall.sgp.sdk.entity.app;

import java.io.Serializable;

/* *
 * 玩家信息
 * */
public class SgpPlayer implements Serializable {

	private static final long serialVersionUID = 1L;
}
