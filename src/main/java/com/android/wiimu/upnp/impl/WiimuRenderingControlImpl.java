/*
 * Carries out the rendering-control operations by wrapping each request in a UPnP action callback
 * and passing it to WiimuUpnpActionCaller.execute. Each method that issues an action follows the
 * same path. It returns silently if the device is null, then looks up the device's
 * rendering-control service through WiimuServiceScanner and returns silently if there is none. It
 * then builds an anonymous subclass of the matching callback class: success forwards the
 * invocation's output map, and failure wraps the error with
 * WiimuActionFailureException.makeActionException. A null IWiimuActionCallback is allowed and
 * simply drops the result, while some operations issue no action and can end by throwing a
 * no-action exception instead.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuRenderingControl;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.renderingcontrol.callback.GetChannel;
import org.teleal.cling.support.renderingcontrol.callback.GetControlDeviceInfo;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.MultiPlaySlaveMask;
import org.teleal.cling.support.renderingcontrol.callback.SetChannel;
import org.teleal.cling.support.renderingcontrol.callback.SetMute;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;
import org.teleal.cling.support.renderingcontrol.callback.alarm.DeleteAlarmQueue;
import org.teleal.cling.support.renderingcontrol.callback.alarm.GetAlarmQueue;
import org.teleal.cling.support.renderingcontrol.callback.alarm.SetAlarmQueue;

/**
 * Holds no fields; each call builds its own action object, so calls on one instance do not share
 * state.
 */
public class WiimuRenderingControlImpl implements IWiimuRenderingControl {

	/**
	 * Asks the device to delete the alarm queue named by queueId. A null device, or a device with
	 * no rendering-control service, returns without calling the callback, so the caller gets
	 * neither success nor failure.
	 */
	@Override
	public void deleteAlarmQueue(String queueId, Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}

		// The anonymous subclass captures callback, which is why the parameter is final; success
		// passes the output map on unchanged.
		DeleteAlarmQueue svcaction = new DeleteAlarmQueue(service, queueId) {
			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					// The invocation, the UPnP response and the default message are combined into
					// one exception, which is delivered through callback.failure rather than
					// thrown.
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		// Throws WiimuUpnpArgumentException here if the app's UPnP service has not been set, and
		// the callback is then never invoked.
		WiimuUpnpActionCaller.execute(svcaction);
	}

	/**
	 * Reads the alarm queue named by queueId; the queue data reaches the caller only as the raw
	 * output map, with no parsing here.
	 */
	@Override
	public void getAlarmQueue(String queueId, Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}

		GetAlarmQueue svcaction = new GetAlarmQueue(service, queueId) {
			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(svcaction);

	}

	/**
	 * Unlike the other getters, this one reads and converts the CurrentChannel output before
	 * forwarding the reply.
	 */
	@Override
	public void getChannel(Device device, final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}

		GetChannel callaction = new GetChannel(service) {
			
			// Left empty; the result reaches the caller through success instead.
			@Override
			public void received(ActionInvocation invocation, int currentChannel) {
				
			}

			@Override
			public void success(ActionInvocation invocation) {
				// Runs the base class's success handling before the local parsing below.
				super.success(invocation);
				if (callback != null) {
					Integer currentChannel = null;
					Map<String, ActionArgumentValue> outputArgumentValues = invocation
							.getOutputMap();
					// The CurrentChannel value is converted to text and parsed, so a value of "1"
					// gives 1. A missing argument or a non-numeric value throws here, before
					// callback.success is reached.
					currentChannel = Integer
							.parseInt(outputArgumentValues.get(
									"CurrentChannel").getValue().toString());
					Map<String, WiimuBoxChannel> wiimuOutputs = new HashMap<String, WiimuBoxChannel>();
					// The parsed number indexes WiimuBoxChannel.values() in declaration order, so
					// 1 selects the second constant; a number outside the enum's range throws
					// ArrayIndexOutOfBoundsException.
					wiimuOutputs.put("CurrentChannel",
							WiimuBoxChannel.values()[currentChannel]);
					// The callback receives the unconverted output map, in the same shape the
					// other getters deliver.
					callback.success((outputArgumentValues));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	@Override
	public void getControlDeviceInfo(Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		// The device's own UDN, as a string, is sent as the action argument.
		String udn = device.getIdentity().getUdn().toString();
		GetControlDeviceInfo callaction = new GetControlDeviceInfo(service, udn) {
			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	/**
	 * Issues no UPnP action and never calls callback; it either returns or throws the exception
	 * built by makeNoActionException.
	 */
	@Override
	public void getEqualizer(Device device, IWiimuActionCallback callback)
			throws WiimuActionFailureException {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service != null) {
			throw WiimuActionFailureException.makeNoActionException(" getEqualizer  ",
					"");
		}

	}

	/**
	 * Forwards the mute state only as the raw output map.
	 */
	@Override
	public void getMute(Device device, final IWiimuActionCallback callback) {

		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}

		GetMute callaction = new GetMute(service) {
			

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}

			// Left empty, like the typed hooks in the other getters; results reach the caller
			// through success.
			@Override
			public void received(ActionInvocation invocation, String currentMute) {
				
			}
		};
		WiimuUpnpActionCaller.execute(callaction);

	}

	/**
	 * Forwards the volume only as the raw output map; the typed received override below does
	 * nothing.
	 */
	@Override
	public void getVolume(Device device, final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		GetVolume callaction = new GetVolume(service) {

			

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}

			@Override
			public void received(ActionInvocation invocation, int currentVolume) {
				
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	/**
	 * Issues no UPnP action and never calls callback; it either returns or throws the no-action
	 * exception.
	 */
	@Override
	public void listPresets(Device device, IWiimuActionCallback callback)
			throws WiimuActionFailureException {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service != null) {
			throw WiimuActionFailureException.makeNoActionException(" listPresets  ",
					"");
		}

	}

	/**
	 * Sends hexMask to MultiPlaySlaveMask unchanged, with no range check made here.
	 */
	@Override
	public void multiPlaySlaveMask(Device device, int hexMask,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		MultiPlaySlaveMask callaction = new MultiPlaySlaveMask(service, hexMask) {

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	/**
	 * This overload takes no mask and issues no action; it either returns or throws the no-action
	 * exception.
	 */
	@Override
	public void multiPlaySlaveMask(Device device, IWiimuActionCallback callback)
			throws WiimuActionFailureException {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service != null) {
			throw WiimuActionFailureException.makeNoActionException(
					" multiPlaySlaveMask  ", "");
		}

	}

	/**
	 * Issues no UPnP action and never calls callback; it either returns or throws the no-action
	 * exception.
	 */
	@Override
	public void selectPreset(Device device, IWiimuActionCallback callback)
			throws WiimuActionFailureException {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service != null) {
			throw WiimuActionFailureException.makeNoActionException(" selectPreset  ",
					"");
		}

	}

	/**
	 * Submits queueId through SetAlarmQueue, whose constructor takes only the service and the
	 * queue identifier, and forwards the reply's output map.
	 */
	@Override
	public void setAlarmQueue(String queueId, Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}

		SetAlarmQueue svcaction = new SetAlarmQueue(service, queueId) {
			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(svcaction);
	}

	@Override
	public void setChannel(WiimuBoxChannel channel, Device device,
			final IWiimuActionCallback callback) {

		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		// channel must be non-null, because toInt() is called on it after the device and service
		// checks; the resulting int is the value SetChannel sends.
		int currentChannel = channel.toInt();
		SetChannel callaction = new SetChannel(service, currentChannel) {

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	/**
	 * Has no null-device guard and issues no action; any call that gets past the service lookup
	 * throws the no-action exception naming desiredEqualizer.
	 */
	@Override
	public void setEqualizer(String presetName, Device device,
			IWiimuActionCallback callback) throws WiimuActionFailureException {
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		throw WiimuActionFailureException.makeNoActionException(" setEqualizer ",
				" desiredEqualizer");

	}

	@Override
	public void setMute(boolean desiredMute, Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		// desiredMute goes to SetMute unchanged, and the reply's output map is forwarded as is.
		SetMute callaction = new SetMute(service, desiredMute) {


			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

	@Override
	public void setVolume(int desiredVolume, Device device,
			final IWiimuActionCallback callback) {
		if (device == null) {
			return;
		}
		Service service = WiimuServiceScanner
				.findRenderingControlService(device);
		if (service == null) {
			return;
		}
		// desiredVolume is passed through without any range check here.
		SetVolume callaction = new SetVolume(service, desiredVolume) {

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success((invocation.getOutputMap()));
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation,
					String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException
							.makeActionException(invocation, operation,
									defaultMsg));
				}
			}
		};
		WiimuUpnpActionCaller.execute(callaction);
	}

}
