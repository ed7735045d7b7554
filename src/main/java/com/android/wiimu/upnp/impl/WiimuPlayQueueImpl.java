/*
 * Turns each play-queue request into a UPnP action on a device and reports the outcome to an
 * optional callback. Each method first checks the Device, finds its play-queue service with
 * WiimuServiceScanner, then passes an anonymous subclass of a cling action callback to
 * WiimuUpnpActionCaller.execute. Those subclasses turn a failure into a
 * WiimuActionFailureException through makeActionException, and pass the invocation's output map on
 * success. A null device, and in most methods a missing service, ends the call with no callback at
 * all. A few methods instead report a missing service or a setup exception as a failure, and two
 * methods throw instead of sending anything.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.WiimuQueueLoopMode;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuPlayQueue;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;
import org.teleal.cling.support.playqueue.callback.AppendTracksInQueue;
import org.teleal.cling.support.playqueue.callback.AppendTracksInQueueEx;
import org.teleal.cling.support.playqueue.callback.BackUpQueue;
import org.teleal.cling.support.playqueue.callback.BrowseQueueUSBDisk;
import org.teleal.cling.support.playqueue.callback.CreateQueue;
import org.teleal.cling.support.playqueue.callback.DeleteQueue;
import org.teleal.cling.support.playqueue.callback.GetQueueIndex;
import org.teleal.cling.support.playqueue.callback.GetQueueLoopMode;
import org.teleal.cling.support.playqueue.callback.GetQueueOnline;
import org.teleal.cling.support.playqueue.callback.GetUserFavoritesTask;
import org.teleal.cling.support.playqueue.callback.GetUserInfoTask;
import org.teleal.cling.support.playqueue.callback.GetUserLoginTask;
import org.teleal.cling.support.playqueue.callback.GetUserLogoutTask;
import org.teleal.cling.support.playqueue.callback.PlayQueueWithIndex;
import org.teleal.cling.support.playqueue.callback.RemoveTracksInQueue;
import org.teleal.cling.support.playqueue.callback.ReplaceQueue;
import org.teleal.cling.support.playqueue.callback.SearchQueueOnline;
import org.teleal.cling.support.playqueue.callback.SetQueueLoopMode;
import org.teleal.cling.support.playqueue.callback.SetQueueRecord;
import org.teleal.cling.support.playqueue.callback.SetSongsRecord;
import org.teleal.cling.support.playqueue.callback.UserRegister;
import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueue;
import org.teleal.cling.support.playqueue.callback.keymappingqueue.GetKeyMapping;
import org.teleal.cling.support.playqueue.callback.keymappingqueue.SetKeyMapping;
import org.teleal.cling.support.playqueue.callback.keymappingqueue.SetSpotifyPreset;

/**
 * Has no fields, so calls share no state: every method finds the play-queue service again from the
 * Device it is given, and one instance can serve any number of devices.
 */
public class WiimuPlayQueueImpl implements IWiimuPlayQueue
{


	/**
	 * Sends no UPnP request. It returns quietly on a null device or a device without the
	 * play-queue service, and throws the exception built by makeNoActionException when the service
	 * is found. The callback is never invoked, so the caller learns the outcome only from a thrown
	 * exception or a plain return.
	 */
	@Override
	public void appendTracksInQueue(
			String queueContext,
			int numberOfTracks,
			Device device,
			final IWiimuActionCallback callback)
			throws WiimuActionFailureException
	{
		if (device == null)
			return;

		Service service = WiimuServiceScanner.findPlayQueueService(device);
		if (service != null)
			throw WiimuActionFailureException
					.makeNoActionException("appendTracksInQueue", "direction");
	}


	/**
	 * Sends queueContext to the device's play-queue service. When the device is null or has no
	 * such service, it returns without calling the callback, so a caller that waits on the
	 * callback gets no answer in those cases.
	 */
	@Override
	public void appendTracksInQueue(
			String queueContext,
			Device device,
			final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}
		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new AppendTracksInQueue(service,
				queueContext)
		{
			// Runs the base class failure handling first, then wraps the invocation, response and
			// message in a WiimuActionFailureException for the caller. Only this method and
			// appendTracksInQueueEx call the base class handlers; every other override forwards
			// directly.
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				super.failure(invocation, operation, defaultMsg);
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				// The caller receives the action's output arguments keyed by argument name,
				// exactly as getOutputMap returns them, with no parsing here.
				super.success(invocation);
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	

	/**
	 * Works like the three-argument append but also sends startIndex and endIndex. Both indexes go
	 * to AppendTracksInQueueEx unchanged, with no range or order check in this method.
	 */
	@Override
	public void appendTracksInQueueEx(
			String queueContext,
			int startIndex,
			int endIndex,
			Device device,
			final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}
		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new AppendTracksInQueueEx(service,
				queueContext, startIndex, endIndex)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				// super.failure runs before the callback, so any work the base class does on
				// failure finishes before the caller is notified.
				super.failure(invocation, operation, defaultMsg);
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				super.success(invocation);
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}


	/**
	 * Backs up the queue named by queueContext. The overrides below skip the base class handlers
	 * and go straight to the callback.
	 */
	@Override
	public void backupQueue(String queueContext, Device device,
			final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new BackUpQueue(service, queueContext)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Asks the device for the queue named listName. The result reaches the caller only through
	 * success, as the raw output map.
	 */
	@Override
	public void browseQueue(String listName, Device client,
			final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new BrowseQueue(service, listName)
		{

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			// Values passed to received are dropped. The caller sees nothing until the action as a
			// whole succeeds or fails.
			@Override
			public void received(String fileName, Object value)
			{

			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Unlike the silent methods, this one reports a missing play-queue service through
	 * callback.failure. Any exception thrown while finding the service or starting the call is
	 * caught and reported the same way, so the caller gets an answer unless the device itself is
	 * null.
	 */
	@Override
	public void browseQueueUSBDisk(Device client, final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}	
		try{
			Service service = WiimuServiceScanner.findPlayQueueService(client);
			if (null == service) {
				// Uses the string-only makeActionException overload, because at this point there
				// is no invocation or response to wrap, only a fixed message.
				if(callback != null)callback.failure(WiimuActionFailureException.makeActionException("getUserLogout service is Error"));
				return;
			}
	
			WiimuUpnpActionCaller.execute(new BrowseQueueUSBDisk(service)
			{
				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg)
				{
					if (callback != null)
						callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
	
				// As in browseQueue, received values are ignored, and only the final result is
				// forwarded.
				@Override
				public void received(String fileName, Object value)
				{

				}

				@Override
				public void success(ActionInvocation invocation)
				{
					if (callback != null)
						callback.success(invocation.getOutputMap());
				}
			});
			
		}catch(Exception e){
			// Prints the stack trace and adds the exception's message to the failure text. A null
			// message is appended as the word null by string concatenation.
			e.printStackTrace();
			if(callback != null)
				callback.failure(WiimuActionFailureException.makeActionException("browse queue usbdisk is Error: " + e.getMessage()));
		}
	}

	/**
	 * Creates a queue from queueContext. A null device or a missing service ends the call with no
	 * callback; otherwise the outcome is forwarded as in backupQueue.
	 */
	@Override
	public void createQueue(String queueContext, Device device,
			final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new CreateQueue(service, queueContext)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Deletes the queue named by queue, with the same null, missing-service and forwarding
	 * handling as createQueue.
	 */
	@Override
	public void deleteQueue(String queue, Device client,
			final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new DeleteQueue(service, queue)
		{

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Sends no input besides the service itself. The device's key mapping comes back only inside
	 * the success output map, which is passed through without parsing.
	 */
	@Override
	public void getKeyMapping(Device client,
			final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new GetKeyMapping(service)
		{

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Follows the guarded pattern of browseQueueUSBDisk: a missing service or an exception during
	 * setup becomes a failure callback with a fixed or exception-based message.
	 */
	@Override
	public void getQueueIndex(Device client, String queueContext, final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}
		try{
			Service service = WiimuServiceScanner.findPlayQueueService(client);
			
			if (null == service) {
				if(callback != null){
					callback.failure(WiimuActionFailureException.makeActionException("getUserLogout service is Error"));
				}
				return;
			}
	
			WiimuUpnpActionCaller.execute(new GetQueueIndex(service)
			{
				@Override
				public void success(ActionInvocation invocation)
				{
					if (callback != null)
						callback.success(invocation.getOutputMap());
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg)
				{
					if (callback != null)
						callback.failure(WiimuActionFailureException.makeActionException(invocation, operation,
								defaultMsg));
				}

			});
			
		}catch(Exception e){
			// Catches only exceptions thrown while the service is found and the call is started.
			// The text sent to the caller starts with a fixed prefix followed by the exception's
			// message.
			e.printStackTrace();
			if(callback != null)
				callback.failure(WiimuActionFailureException.makeActionException("get queue index is Error: " + e.getMessage()));
		}
	}

	/**
	 * Reads the device's current loop mode. The success handler parses the LoopMode output, but
	 * the callback receives the unparsed output map, so callers read LoopMode from that map
	 * themselves.
	 */
	@Override
	public void getQueueLoopMode(Device client,
			final IWiimuActionCallback callback)
	{

		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new GetQueueLoopMode(service)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
				{
					// Without a callback the output map is never read, so parsing problems can
					// only arise when a callback is set.
					Map<String, ActionArgumentValue> output = invocation
							.getOutputMap();
					// LoopMode is read as text and parsed as a decimal int, so "1" becomes 1. A
					// missing LoopMode entry or non-numeric text throws at this point, before
					// callback.success is reached.
					Integer loopModeVal = Integer.parseInt(output
							.get("LoopMode").getValue().toString());

					Map<String, Object> ret = new HashMap<String, Object>();
					ret.put("LoopMode",
							WiimuQueueLoopMode.values()[loopModeVal]);

					callback.success(output);
				}
			}
		});
	}

	/**
	 * Passes queueName, condition and count straight to SearchQueueOnline. As in browseQueue,
	 * values sent to received are ignored and only the final output map is forwarded.
	 */
	@Override
	public void searchQueueOnline(String queueName, String condition,
			int count, Device deviceClient,
			final IWiimuActionCallback callback)
	{
		if (null == deviceClient) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(deviceClient);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new SearchQueueOnline(service, queueName, condition, count)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void received(String fileName, Object value)
			{

			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Fetches an online queue chosen by queueName, category, type, index and playlist, all passed
	 * to GetQueueOnline unchanged and in that order.
	 */
	@Override
	public void getQueueOnline(String queueName, String category, String type,
			int index, String playlist, Device client,
			final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;


		WiimuUpnpActionCaller.execute(new GetQueueOnline(service, queueName, category, type, index, playlist)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}
	/**
	 * Uses the guarded pattern: a missing service or a setup exception is reported through
	 * callback.failure instead of a silent return, while userId, type and token go to
	 * GetUserFavoritesTask as given.
	 */
	@Override
	public void getUserFavorites(Device client, String userId, String type, String token, final IWiimuActionCallback callback){
		if (null == client) {
			return;
		}	
		try{
			Service service = WiimuServiceScanner.findPlayQueueService(client);
			if (null == service) {
				if(callback != null)callback.failure(WiimuActionFailureException.makeActionException("getUserLogout service is Error"));
				return;
			}
	
			WiimuUpnpActionCaller.execute(new GetUserFavoritesTask(service, userId, type, token)
			{
				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg)
				{
					if (callback != null)
						callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
	
				@Override
				public void success(ActionInvocation invocation)
				{
					if (callback != null)
						callback.success(invocation.getOutputMap());
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
			if(callback != null)
				callback.failure(WiimuActionFailureException.makeActionException("getUserLogin service is Error: " + e.getMessage()));
		}
	}
	/**
	 * Unlike getUserFavorites, getUserLogin and getUserLogout, this method has no exception guard.
	 * It returns silently when the service is missing, so the caller may get no callback.
	 */
	@Override
	public void getUserInfo(Device client, String userId, final IWiimuActionCallback callback){
		if (null == client) {
			return;
		}	

		Service service = WiimuServiceScanner.findPlayQueueService(client);
		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new GetUserInfoTask(service, userId)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}
	/**
	 * Guarded like getUserLogout: a missing service produces a failure callback, and exceptions
	 * during setup are caught, printed and reported.
	 */
	@Override
	public void getUserLogin(Device client, String userId, String password, String type, String token, final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}
		
		try{
			Service service = WiimuServiceScanner.findPlayQueueService(client);
			if (null == service) {
				if(callback != null){
					callback.failure(WiimuActionFailureException.makeActionException("getUserLogin service is Error"));
				}
				return;
			}
	
			// The argument between type and token is always the empty string, so callers cannot
			// set it through this method; the other four values are passed as given.
			WiimuUpnpActionCaller.execute(new GetUserLoginTask(service, userId, password, type, "", token)
			{
				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg)
				{
					if (callback != null)
						callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}

				@Override
				public void success(ActionInvocation invocation)
				{
					if (callback != null)
					{
						callback.success(invocation.getOutputMap());
					}
				}
			});
		
		}catch(Exception e){
			e.printStackTrace();
			if(callback != null)
				callback.failure(WiimuActionFailureException.makeActionException("getUserLogin service is Error: " + e.getMessage()));
		}
	}
	
	/**
	 * Logs out userId. A missing service and setup exceptions both become failure callbacks, while
	 * a null device still returns with no callback.
	 */
	@Override
	public void getUserLogout(Device client, String userId, final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}
		try{
			Service service = WiimuServiceScanner.findPlayQueueService(client);
			if (null == service) {
				if(callback != null)callback.failure(WiimuActionFailureException.makeActionException("getUserLogout service is Error"));
				return;
			}
	
			WiimuUpnpActionCaller.execute(new GetUserLogoutTask(service, userId)
			{
				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg)
				{
					if (callback != null)
						callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}

				@Override
				public void success(ActionInvocation invocation)
				{
					if (callback != null)
						callback.success(invocation.getOutputMap());
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
			if(callback != null)
				callback.failure(WiimuActionFailureException.makeActionException("getUserLogin service is Error: " + e.getMessage()));
		}
	}

	/**
	 * Starts playback of queueContext at songIndex, with the usual silent return on a null device
	 * or a missing service.
	 */
	@Override
	public void playQueueWithIndex(String queueContext, int songIndex,
			Device device, final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;


		// The action takes a four-byte unsigned UPnP integer, so the int index is wrapped before
		// the call. Indexes are expected to be zero or more; 3, for example, is sent as 3.
		WiimuUpnpActionCaller.execute(new PlayQueueWithIndex(service,
				queueContext, new UnsignedIntegerFourBytes(songIndex))
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Removes the tracks between startIndex and endIndex from queueContext. Both indexes are
	 * passed unchanged, with no check here that startIndex is not above endIndex.
	 */
	@Override
	public void removeTracksInQueue(
			String queueContext,
			int startIndex,
			int endIndex,
			Device device,
			final IWiimuActionCallback callback)
	{
		if (null == device) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(device);

		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new RemoveTracksInQueue(service,
				queueContext, startIndex, endIndex)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Replaces the device's queue with the one described by queueContext. The outcome is forwarded
	 * directly, and a null device or missing service means no callback.
	 */
	@Override
	public void replaceQueue(String queueContext, Device client,
			final IWiimuActionCallback callback)
	{
		if (null == client) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(client);

		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new ReplaceQueue(service, queueContext)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Sends queueContext as the key mapping payload, with the same null and missing-service
	 * handling as getKeyMapping.
	 */
	@Override
	public void setKeyMapping(String queueContext, Device player,
			final IWiimuActionCallback callback)
	{
		if (null == player) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(player);

		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new SetKeyMapping(service, queueContext)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Sends the loop mode as the integer from toInt. loopMode must not be null, because toInt is
	 * called on it once the service is found and a null would throw before any request is made.
	 */
	@Override
	public void setQueueLoopMode(
			WiimuQueueLoopMode loopMode,
			Device player,
			final IWiimuActionCallback callback)
	{
		if (null == player) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(player);

		if (null == service)
			return;
		
		int mode = loopMode.toInt();
		WiimuUpnpActionCaller.execute(new SetQueueLoopMode(service, mode)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Like the appendTracksInQueue overload that takes a track count, this sends nothing. A found
	 * service leads to the exception from makeNoActionException; otherwise the method simply
	 * returns, and the callback is never used.
	 */
	@Override
	public void setQueuePolicy(String queue, Device player,
			final IWiimuActionCallback callback)
			throws WiimuActionFailureException
	{
		if (null == player)
			return;
		Service service = WiimuServiceScanner
				.findPlayQueueService(player);
		if (service != null) {
			throw WiimuActionFailureException.makeNoActionException(
					"setQueuePolicy", "queueName");
		}
	}
	

	/**
	 * Stores a queue record built from queueContext plus dataService and datafile, all forwarded
	 * unchanged to SetQueueRecord.
	 */
	@Override
	public void setQueueRecord(String queueContext, String dataService,
			String datafile, Device deviceClient, final IWiimuActionCallback callback)
	{
		if (null == deviceClient) 
		{
			return;
		}
		
		Service service = WiimuServiceScanner.findPlayQueueService(deviceClient);
		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new SetQueueRecord(service, queueContext, dataService, datafile)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
		
	}

	/**
	 * Takes the same arguments as setQueueRecord and handles them the same way, but sends a
	 * SetSongsRecord action instead.
	 */
	@Override
	public void setSongsRecord(String queueContext, String dataService,
			String datafile, Device deviceClient, final IWiimuActionCallback callback)
	{
		if (null == deviceClient) 
		{
			return;
		}
		
		Service service = WiimuServiceScanner.findPlayQueueService(deviceClient);
		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new SetSongsRecord(service, queueContext, dataService, datafile)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
		
	}

	/**
	 * Sends the preset index as given, with no range check in this method; the outcome reaches the
	 * callback only if the device and service are present.
	 */
	@Override
	public void setSpotifyPreset(int index, Device player,
			final IWiimuActionCallback callback)
	{
		if (null == player) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(player);

		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new SetSpotifyPreset(service, index)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

	/**
	 * Registers a user with the given name, password and email. Like getUserInfo, it has no
	 * exception guard and stays silent when the service is missing.
	 */
	@Override
	public void userRegister(String userName, String password, String email,
			Device player, final IWiimuActionCallback callback)
	{
		if (null == player) {
			return;
		}

		Service service = WiimuServiceScanner
				.findPlayQueueService(player);

		if (null == service)
			return;

		WiimuUpnpActionCaller.execute(new UserRegister(service, userName, password,
				email)
		{
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg)
			{
				if (callback != null)
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
			}

			@Override
			public void success(ActionInvocation invocation)
			{
				if (callback != null)
					callback.success(invocation.getOutputMap());
			}
		});
	}

}
