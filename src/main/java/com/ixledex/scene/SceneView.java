/*
 * SceneView holds a View, an optional renderable and a list of pickers, and turns mouse input into
 * picking requests. PickingListener records points in its event callbacks and pushes
 * PickingRequests into a queue guarded by synchronizing on it. render attaches or detaches that
 * listener depending on whether any picker is registered, drains the queue in order, passes each
 * request to every picker, then draws the renderable.
 */
package com.ixledex.scene;

import com.ixledex.camera.Modelview;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.util.Array;

public class SceneView
{
	/**
	 * Keeps start and end points per button; a null start means no gesture is in progress for that
	 * button.
	 */
	static final class PickingListener implements FocusListener, MouseListener, MouseMotionListener
	{
		private IComponent	component	= null;
		
		/**
		 * Filled by the event callbacks and emptied by SceneView.render; every access synchronizes
		 * on this array.
		 */
		public final Array<PickingRequest>	queue		= new Array<PickingRequest>();	
		
		private Point	leftStart	= null;
		private Point	leftEnd		= null;
		private Point	rightStart	= null;
		private Point	rightEnd	= null;
		
		/**
		 * Read and written by SceneView.render to track whether the listener is registered on the
		 * component.
		 */
		boolean	listening	= false;
		
		
		private final void captureComponent(MouseEvent evt)
		{
			this.component = evt.getComponent();
		}
		
		/**
		 * Left points win over right ones. The area is bottom-up: x is the smaller x, y is
		 * component height minus the larger y, width and height are absolute differences. With
		 * height 600, start (10,50) and end (40,20) this gives Area(10,550,30,30); a click gives a
		 * 0x0 area.
		 */
		private final void queuePicking(PickingEvent event)
		{
			Point start = (this.leftStart != null ? this.leftStart : this.rightStart);
			Point end = (this.leftEnd != null ? this.leftEnd : this.rightEnd);
			// A press has no end yet, so the area collapses to the start point.
			if (end == null)
			{
				end = start;
			}
			Area area = null;
			if (start != null)
			{
				int h = this.component.getSize().height;
				int x = MathFunc.min(start.x, end.x);
				int y = h - MathFunc.max(start.y, end.y);
				int width = MathFunc.abs(start.x - end.x);
				int height = MathFunc.abs(start.y - end.y);
				
				area = new Area(x, y, width, height);
			}
			
			PickingRequest request = new PickingRequest(event, area);
			// A null area means no start point was recorded; the request is dropped and the stored
			// points stay as they are.
			if(request.area != null)
			{
				synchronized (this.queue)
				{
					this.queue.add(request);
				}
				
				// The left start survives presses and drags so later drags or a release can grow
				// the area from it, and the right start survives a right press; end points are
				// cleared every time.
				if (event != PickingEvent.Drag && event != PickingEvent.LeftPress)
				{
					this.leftStart = null;
				}
				if (event != PickingEvent.RightPress)
				{
					this.rightStart = null;
				}
				this.leftEnd = null;
				this.rightEnd = null;
			}
		}
		
		public final void reset()
		{
			this.leftStart = null;
			this.leftEnd = null;
			this.rightStart = null;
			this.rightEnd = null;
		}
		
		
		@Override
		public final void focusGained(FocusEvent details)
		{
			// ignore
		}
		
		@Override
		public final void focusLost(FocusEvent details)
		{
			reset();
		}
		
		@Override
		public final boolean mouseClicked(MouseEvent e)
		{
			captureComponent(e);
			
			PickingEvent pickingEvent = null;
			
			// 1 = left button, 3 = right button
			if (e.getButton() == 1)
			{
				this.leftStart = e.getPoint();
				this.leftEnd = this.leftStart;
				
				// A click count above 1 selects the double-click event.
				pickingEvent = e.getClickCount() > 1 ? PickingEvent.DoubleLeftClick : PickingEvent.LeftClick;
			}
			else if (e.getButton() == 3)
			{
				this.rightStart = e.getPoint();
				this.rightEnd = this.rightStart;
				
				pickingEvent = e.getClickCount() > 1 ? PickingEvent.DoubleRightClick : PickingEvent.RightClick;
			}
			if (pickingEvent != null)
			{
				queuePicking(pickingEvent);
			}

			return false;
		}
		
		@Override
		public final boolean mouseDragged(MouseEvent e)
		{
			captureComponent(e);
			
			// 0x400 = button 1 down mask
			if (this.leftStart != null && (e.getModifiersEx() & 0x400) == 1024)
			{
				this.leftEnd = e.getPoint();
				queuePicking(PickingEvent.Drag);
			}
			
			return false;
		}
		
		@Override
		public final void mouseEntered(MouseEvent e)
		{
			// ignore
		}
		
		@Override
		public final void mouseExited(MouseEvent e)
		{
			// ignore
		}
		
		@Override
		public final boolean mouseMoved(MouseEvent e)
		{
			captureComponent(e);
			
			int modEx = e.getModifiersEx();
			
			// only when no button (1, 2 or 3 down masks) is held
			if (this.leftStart == null && this.rightStart == null)
			{
				if ( (modEx & 0x400) != 1024
				  && (modEx & 0x800) != 2048
				  && (modEx & 0x1000) != 4096)
				{
					this.leftStart = e.getPoint();
					this.leftEnd = this.leftStart;
					
					queuePicking(PickingEvent.Move);
				}
			}
			
			return false;
		}
		
		@Override
		public final boolean mousePressed(MouseEvent e)
		{
			captureComponent(e);
			// Drops any earlier gesture so the new press starts fresh.
			reset();
			
			PickingEvent event = null;
			if (e.getButton() == 1)
			{
				this.leftStart = e.getPoint();
				
				event = PickingEvent.LeftPress;
			}
			else if (e.getButton() == 3)
			{
				this.rightStart = e.getPoint();
				
				event = PickingEvent.RightPress;
			}
			
			if (event != null)
			{
				queuePicking(event);
			}
			
			return false;
		}
		
		@Override
		public final boolean mouseReleased(MouseEvent e)
		{
			captureComponent(e);
			
			// A release at the press point queues nothing; otherwise the rectangle from press to
			// release is queued as Area, which also clears the left start.
			if (e.getButton() == 1 && this.leftStart != null && !this.leftStart.equals(e.getPoint()))
			{
				this.leftEnd = e.getPoint();
				queuePicking(PickingEvent.Area);
			}

			return false;
		}
	}
	
	static final class PickingRequest
	{
		public final PickingEvent	event;
		public final Area area;
		
		
		public PickingRequest(PickingEvent event, Area area)
		{
			this.event = event;
			this.area = area;
		}
	}
	
	
	private final PickingListener pickingListener;
	private final Array<Picker>	pickers;
	
	/**
	 * May stay null, in which case render only processes picking.
	 */
	private ISceneViewRenderable	renderable;
	private final View	view;
	
	
	public SceneView(View view)
	{
		this.view = view;
		this.pickingListener = new PickingListener();
		this.pickers = new Array<Picker>(1);
	}
	public SceneView(Viewport viewport, Projection projection, Modelview modelview)
	{
		this(new View(viewport, projection, modelview));
	}
	public SceneView()
	{
		this(new View());
	}
	
	
	public final boolean addPicker(Picker picker)
	{
		return this.pickers.add(picker);
	}
	
	public final Modelview getModelview()
	{
		return this.view.modelview;
	}
	public final Projection getProjection()
	{
		return this.view.projection;
	}
	public final ISceneViewRenderable getRenderable()
	{
		return this.renderable;
	}
	public final View getView()
	{
		return this.view;
	}
	public final Viewport getViewport()
	{
		return this.view.viewport;
	}
	
	public final boolean removePicker(Picker picker)
	{
		return this.pickers.remove(picker);
	}
	public final void removePickers()
	{
		this.pickers.clear();
	}
	
	public final void render(IGLApi api)
	{
		try
		{
			ISceneTarget sceneTarget = api.getSceneTarget();
			
			// check whether to activate picking listener
			if (this.pickers.size() > 0)
			{
				if (!this.pickingListener.listening)
				{
					IComponent component = sceneTarget.getComponent();
					component.addMouseListener(this.pickingListener);
					component.addMouseMotionListener(this.pickingListener);
					component.addFocusListener(this.pickingListener);
					
					this.pickingListener.listening = true;
				}
				
				// handle picking requests
				for (;;)
				{
					PickingRequest request = null;
					// Takes one request per lock so callbacks can keep queueing while pickers run.
					synchronized (this.pickingListener.queue)
					{
						if (!this.pickingListener.queue.isEmpty())
						{
							request = this.pickingListener.queue.remove(0);
						}
					}
					if (request == null)
					{
						break;
					}
	
					for (Picker picker : this.pickers)
					{
						picker.processPicking(api, this, request.event, request.area);
					}
				}
			}
			else if (this.pickingListener.listening)
			{
				// deactivate listeners without active picker
				IComponent component = sceneTarget.getComponent();
				component.removeMouseListener(this.pickingListener);
				component.removeMouseMotionListener(this.pickingListener);
				component.removeFocusListener(this.pickingListener);
				
				this.pickingListener.listening = false;
			}
			
			// render the renderable
			if (this.renderable != null)
			{
				this.renderable.render(api, this);
			}
		}
		catch (Throwable t)
		{
			// Any Throwable from picking or rendering is logged here and not passed on to the
			// caller.
			Log.printStack(t);
		}
	}
	
	public final void resetPicking()
	{
		this.pickingListener.reset();
	}
	
	public final void setRenderable(ISceneViewRenderable viewRenderable)
	{
		this.renderable = viewRenderable;
	}
}
