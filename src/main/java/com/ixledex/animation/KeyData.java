/*
 * Pairs a key time with an IData value; clone duplicates the value through IData.clone.
 */
package com.ixledex.animation;

import com.ixledex.util.IData;

public class KeyData implements Cloneable{
	
	
	public final float time;
	public final IData value;
	
	public KeyData(float time,IData value){
		this.time = time;
		this.value = value;
	}
	
	public final KeyData clone(){
		return new KeyData(time,value.clone());
	}
}
