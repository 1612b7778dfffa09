/*
 * Reads MD3 models either as a single part or, when settings mark the stream as a character, as
 * separate lower, upper and head meshes that sit next to the given file. Character mode derives
 * every part and skin file name from the stream name, quality name and skin name, loads the parts
 * and skins, and optionally reads an animation config. It then links head to upper and upper to
 * lower through tags, and an optional weapon to upper. Both paths may finish with a rotation of
 * the whole model before post-processing.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.Md3Loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/** Loads MD3 models.
 */
public final class Md3Reader implements IModelReader {
	
	@Override
	public final boolean isSupported (final ModelReaderSettings settings) {
		return "md3".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read (final Model model, final ModelReaderSettings settings) throws java.io.IOException {
		
		final Stream inputStream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, inputStream.getLocation());
		
		model.setCullBackFace(true, true);
		
		Md3Loader md3Loader = new Md3Loader(settings);
		if (settings.character) {
			
			String basePath = Stream.appendsSeparator(md3Loader.settings.stream.getLocation());
			
			String fileName = md3Loader.settings.stream.getName();
			
			String level = md3Loader.settings.qualityName;
			String suffix = md3Loader.settings.skinName;
			
			String fileExt = "md3";
			String suffixExt = "skin";
			
			Stream fName = new Stream(fileName);
			String ext = fName.getExtension();
			
					
			
				// A name without an extension keeps "md3" as the part extension; otherwise the
				// extension is taken over and cut from the base name, so "model.md3" gives base
				// "model".
				if (ext.equals("")){
					fileExt =  "md3";
				}else{
					fileExt=ext;
					fileName=fileName.substring(0, fileName.lastIndexOf("."));
				}
				
			// The skin name is split the same way, defaulting to the "skin" extension.
			fName = new Stream(suffix == null ? "" : suffix);
			ext = fName.getExtension();					
				
			if (ext.equals("")){
				suffixExt =  "skin";
			}else{
				suffixExt=ext;
				suffix=suffix.substring(0, suffix.lastIndexOf("."));
			}
			
			// init names
			if(!fileName.equals("")) {
				fileName += "_";
			}
			
			if(level == null) {
				level = "";
			} else if(!level.equals("")) {
				level = "_" + level;
			}
			
			if(suffix == null) {
				suffix = "";
			} else if(!suffix.equals("")) {
				suffix = "_" + suffix;
			}
			
			// For stream name "model.md3" and quality "1", the lower mesh is "model_lower_1.md3";
			// an empty quality drops the "_1", and an empty base name drops the leading "model_".
			String lowerMeshName = fileName + Md3Animation.BONE_LOWER + level + "." + fileExt;
			String upperMeshName = fileName + Md3Animation.BONE_UPPER + level + "." + fileExt;
			String headMeshName = fileName + Md3Animation.BONE_HEAD + level + "." + fileExt;
			
			// get the lower
			String lowerTextureName = fileName + Md3Animation.BONE_LOWER + suffix + "." + suffixExt;
			// get the upper
			String upperTextureName = fileName + Md3Animation.BONE_UPPER + suffix + "." + suffixExt;
			// get the head
			String headTextureName = fileName + Md3Animation.BONE_HEAD + suffix + "." + suffixExt;
			
			lowerTextureName = basePath + lowerTextureName;
			upperTextureName = basePath + upperTextureName;
			headTextureName = basePath + headTextureName;
			
			Model lowerModel = null;
			Model upperModel = null;
			Model headModel = null;
			
			headModel = new Model(model.assets);
			headModel.name = Md3Animation.BONE_HEAD;
			upperModel = new Model(model.assets);
			upperModel.name = Md3Animation.BONE_UPPER;
			lowerModel = new Model(model.assets);
			lowerModel.name = Md3Animation.BONE_LOWER;
			
			// load and link the parts
			HashMap mdsCache = new HashMap<>();
			md3Loader.loadPart(headModel, new Stream(basePath, headMeshName), mdsCache);
			md3Loader.loadPart(upperModel, new Stream(basePath, upperMeshName), mdsCache);
			md3Loader.loadPart(lowerModel, new Stream(basePath, lowerMeshName), mdsCache);
			
			md3Loader.loadSkin(lowerModel, lowerTextureName, level);
			md3Loader.loadSkin(upperModel, upperTextureName, level);
			md3Loader.loadSkin(headModel, headTextureName, level);
			
			if(md3Loader.settings.animated){
				// load animation info
				String animName = basePath + fileName + "animation.cfg";
				Stream streamAnimation = new Stream(animName);
				{
					try {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(streamAnimation.open()));
						md3Loader.settings.fireStreamAccess_(streamAnimation);
						Md3Loader.loadAnimationConfig(bufferedReader, upperModel, lowerModel);
					}finally {
						streamAnimation.close();
					}
				}
			}
			
			// link the parts (creating the model instance)
			md3Loader.linkTag(lowerModel, upperModel, Md3Animation.TAG_TORSO, mdsCache);
			md3Loader.linkTag(upperModel, headModel, Md3Animation.TAG_HEAD, mdsCache);
			
			
			// Only the lower part is added directly to the root model.
			model.addChild(lowerModel);
			
			Model weaponModel = null;
			if(md3Loader.settings.weaponStream != null) {
				weaponModel = new Model(model.assets);
				weaponModel.name = Md3Animation.BONE_WEAPON;
				try {
					md3Loader.settings.registerPath(model.assets, md3Loader.settings.weaponStream.getLocation());
					md3Loader.loadPart(weaponModel, md3Loader.settings.weaponStream, mdsCache);
					md3Loader.loadShader(weaponModel, md3Loader.settings.weaponStream.withExtension("shader").getPath());
					md3Loader.linkTag(upperModel, weaponModel, Md3Animation.TAG_WEAPON, mdsCache);
				} catch(Throwable t) {
					Log.printStack(t);
					weaponModel = null;
				}
			}
			
			if(md3Loader.settings.animated){
				// Start poses are legs idle and torso standing, each looked up by part name under
				// the root.
				Md3Animation.setLegsAnimation(model, Md3Animation.LEGS_IDLE);
				Md3Animation.setTorsoAnimation(model, Md3Animation.TORSO_STAND);
				headModel.md3 = true; 
				upperModel.md3 = true;
				lowerModel.md3 = true;
				if(weaponModel != null)
					weaponModel.md3 = true;
			}
		} else {
			// A plain MD3 is loaded straight into the root model without a cache.
			md3Loader.loadPart(model, inputStream, null);
		}
		
		// The optional axis swap rotates the whole model by -1.5707964 radians about the X axis.
		if(settings.options.isReaderMd3SwapPosition()){
			Transform matrixOffset = new Transform();
			matrixOffset.setRotation(new Quat().setAxisAngle(Vec3.axisX, -1.5707964F));
			model.transform(matrixOffset);
		}
		
		settings.postProcess(model);
	}
	
}
