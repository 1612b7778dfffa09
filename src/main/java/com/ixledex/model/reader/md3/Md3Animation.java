/*
 * Names the MD3 animations that can be selected on a loaded character, along with the part and tag
 * names shared with Md3Reader, which names the leg, torso, head and weapon models and links them
 * with these constants. The helpers look up a part by name under a root model. The setters search
 * that part's animations for one whose name equals the constant's name and make it current in the
 * part's animation context.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public enum Md3Animation {
	BOTH_DEATH1 ,
	BOTH_DEAD1 ,
	BOTH_DEATH2 ,
	BOTH_DEAD2 ,
	BOTH_DEATH3 ,
	BOTH_DEAD3 ,
	TORSO_GESTURE ,
	TORSO_ATTACK ,
	TORSO_ATTACK2 ,
	TORSO_DROP ,
	TORSO_RAISE ,
	TORSO_STAND ,
	TORSO_STAND2 ,
	LEGS_WALKCR ,
	LEGS_WALK ,
	LEGS_RUN ,
	LEGS_BACK ,
	LEGS_SWIM ,
	LEGS_JUMP ,
	LEGS_LAND ,
	LEGS_JUMPB ,
	LEGS_LANDB ,
	LEGS_IDLE ,
	LEGS_IDLECR ,
	LEGS_TURN ,
	;
	
	protected static final String BONE_HEAD = "head";
	protected static final String BONE_LOWER = "lower";
	protected static final String BONE_UPPER = "upper";
	protected static final String BONE_WEAPON = "weapon";
	protected static final String TAG_WEAPON = "tag_weapon";
	protected static final String TAG_TORSO = "tag_torso";
	protected static final String TAG_HEAD = "tag_head";
	
	/**
	 * Returns false both when the part is missing and when it has no animation of that name; the
	 * first name match wins.
	 */
	private static boolean setPartAnimation (final Model world, final String partName, final Md3Animation anim) {
		final Model part = Utils.getModel(world, partName);
		if (part != null)
		{
			for (int i = 0; i < part.getNumAnimations(); i++)
			{
				final Animation trackAnimation = part.getAnimation(i);
				if (trackAnimation.name.equals(anim.toString()))
				{
					part.getAnimationContext().setAnimation(trackAnimation);
					return true;
				}
			}
		}
		return false;
	}

	
	public static Model getHead (final Model world) {
		return Utils.getModel(world, BONE_HEAD);
	}
	
	
	public static Model getLower (final Model world) {
		return Utils.getModel(world, BONE_LOWER);
	}
	
	
	public static Model getUpper (final Model world) {
		return Utils.getModel(world, BONE_UPPER);
	}
	
	
	public static Model getWeapon (final Model world) {
		return Utils.getModel(world, BONE_WEAPON);
	}
	
	
	/**
	 * Leg animations go to the "lower" part, torso animations to the "upper" part.
	 */
	public static boolean setLegsAnimation (final Model world, final Md3Animation anim) {
		return setPartAnimation(world, BONE_LOWER, anim);
	}
	
	
	public static boolean setTorsoAnimation (final Model world, final Md3Animation anim) {
		return setPartAnimation(world, BONE_UPPER, anim);
	}
	
};
