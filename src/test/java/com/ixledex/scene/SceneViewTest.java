/*
 * Sends Android touch events through AndroidEvents into the listeners that SceneView registers,
 * then checks what reaches a picker on the next render. The proxies from fake() act for the
 * component, scene target, GL API and picker. Picking areas arrive with a lower-left origin,
 * flipped against the component's height of 600.
 */
package com.ixledex.scene;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Area;
import com.ixledex.math.Size;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.target.android.AndroidEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneViewTest
{
	private final List<Object> listeners = new ArrayList<Object>();
	private final List<String> picks = new ArrayList<String>();
	
	@SuppressWarnings("unchecked")
	private <T> T fake(Class<T> type, Object result)
	{
		// For the proxies, add calls store their argument, processPicking logs the event with the
		// area's origin and size, and other process calls return null. Every other method returns
		// the given result.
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
	
	private static void touch(View surface, int action, int x, int y)
	{
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
	
	@Test
	public void touchesReachThePickersAsAreasFromTheLowerLeft()
	{
		final IComponent component = fake(IComponent.class, new Size(800, 600));
		final IGLApi api = fake(IGLApi.class, fake(ISceneTarget.class, component));
		final SceneView view = new SceneView();
		view.addPicker(fake(Picker.class, null));
		view.render(api);
		// The first render registers three listeners, and the casts below take the first two as
		// the mouse and mouse-motion listeners.
		assertEquals(3, listeners.size());
		final View surface = new View(RuntimeEnvironment.getApplication());
		final AndroidEvents events = new AndroidEvents(component, surface);
		events.addMouseListener((MouseListener) listeners.get(0));
		events.addMouseMotionListener((MouseMotionListener) listeners.get(1));
		
		// press, drag and release, then a tap
		touch(surface, MotionEvent.ACTION_DOWN, 10, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 50, 40);
		touch(surface, MotionEvent.ACTION_UP, 50, 40);
		touch(surface, MotionEvent.ACTION_DOWN, 423, 234);
		touch(surface, MotionEvent.ACTION_UP, 423, 234);
		view.render(api);
		
		// Y is flipped against 600, so 100 becomes 500 and 234 becomes 366. The drag from 10,100
		// to 50,40 gives a 40x60 area anchored at the press. The tap, which does not move, ends in
		// LeftClick instead of Drag and Area.
		assertEquals(Arrays.asList(PickingEvent.Move + " 10,500 0x0", PickingEvent.LeftPress + " 10,500 0x0",
			PickingEvent.Drag + " 10,500 40x60", PickingEvent.Area + " 10,500 40x60", PickingEvent.Move + " 423,366 0x0",
			PickingEvent.LeftPress + " 423,366 0x0", PickingEvent.LeftClick + " 423,366 0x0"), picks);
	}
}
