package com.ixledex.scene;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Area;
import com.ixledex.math.Size;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class SceneViewTest
{
	private final List<Object> listeners = new ArrayList<Object>();
	private final List<String> picks = new ArrayList<String>();
	
	@SuppressWarnings("unchecked")
	private <T> T fake(Class<T> type, Object result)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			if (method.getName().startsWith("add"))
			{
				listeners.add(args[0]);
			}
			if (method.getName().equals("processPicking"))
			{
				final Area a = (Area) args[3];
				picks.add(args[2] + " " + a.x + "," + a.y + " " + a.width + "x" + a.height);
			}
			return method.getName().startsWith("add") || method.getName().startsWith("process") ? null : result;
		});
	}
	
	@Test
	public void pressDragAndReleaseReachThePickersAsAreasFromTheLowerLeft()
	{
		final IComponent component = fake(IComponent.class, new Size(800, 600));
		final IGLApi api = fake(IGLApi.class, fake(ISceneTarget.class, component));
		final SceneView view = new SceneView();
		view.addPicker(fake(Picker.class, null));
		view.render(api);
		assertEquals(3, listeners.size());
		final MouseListener mouse = (MouseListener) listeners.get(0);
		final MouseMotionListener motion = (MouseMotionListener) listeners.get(1);
		
		mouse.mousePressed(new MouseEvent(component, 501, 0, 0x400, 10, 100, 1, 1));
		motion.mouseDragged(new MouseEvent(component, 506, 0, 0x400, 50, 40, 0, 0));
		mouse.mouseReleased(new MouseEvent(component, 502, 0, 0, 50, 40, 1, 1));
		view.render(api);
		
		assertEquals(PickingEvent.LeftPress + " 10,500 0x0", picks.get(0));
		assertEquals(PickingEvent.Drag + " 10,500 40x60", picks.get(1));
		assertEquals(PickingEvent.Area + " 10,500 40x60", picks.get(2));
	}
}
