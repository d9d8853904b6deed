/*
 * Holds two mutable flags, overflow and rew, both set by the constructor and then read or changed
 * one at a time through accessors.
 */
package ru.ixsatia.uavconfdetpojo;

public class StateRange {
	boolean overflow;
	
	public StateRange(boolean overflow, boolean rew){
		this.overflow = overflow;
		this.rew = rew;
	}
	
	public boolean isOverflow() {
		return overflow;
	}
	public void setOverflow(boolean overflow) {
		this.overflow = overflow;
	}
	public boolean isRew() {
		return rew;
	}
	public void setRew(boolean rew) {
		this.rew = rew;
	}
	boolean rew;

}
