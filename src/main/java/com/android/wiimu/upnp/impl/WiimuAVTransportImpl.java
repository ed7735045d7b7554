/*
 * Drives the AV transport service of a remote UPnP media renderer for callers that pass a Cling
 * Device and an IWiimuActionCallback. It covers playback control, status queries, seeking, setting
 * the media URI and pushing account and device credentials. Most methods find the AVTransport
 * service through WiimuServiceScanner, wrap the matching Cling action callback in an anonymous
 * subclass, and hand it to WiimuUpnpActionCaller.execute. Results therefore arrive later on the
 * callback, never as return values. Stack failures become WiimuActionFailureException through
 * makeActionException, and successes forward the invocation's raw output map. Some success
 * handlers also recheck the invocation for a recorded failure, and a few operations throw at once
 * without contacting the device.
 */
package com.android.wiimu.upnp.impl;

import android.text.TextUtils;

import com.android.wiimu.model.pda.LWAAccountParam;
import com.android.wiimu.model.pda.WiimuIOTAccountParam;
import com.android.wiimu.model.pda.WiimuPDADeviceParam;
import com.android.wiimu.upnp.IWiimuAVTransport;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.utils.GsonUtil;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.GetInfoEx;
import org.teleal.cling.support.avtransport.callback.GetMediaInfo;
import org.teleal.cling.support.avtransport.callback.GetPDADeviceInfo;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportSettings;
import org.teleal.cling.support.avtransport.callback.Next;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Previous;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.SetPDADeviceInfo;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.model.MediaInfo;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.TransportInfo;

/**
 * Has no fields. Each call builds a fresh action object, so a result reaches only the callback
 * passed with that same call.
 */
public class WiimuAVTransportImpl implements IWiimuAVTransport {

    @Override
    public void pause(Device mediaRender, IWiimuActionCallback callback) {
        // A null device, or a device with no AV transport service, ends the call silently: the
        // callback is never invoked, so a caller waiting on it gets no signal. Most other methods
        // open with the same two guards. The WiimuIOTAccountParam overload of setPDAClientCfg
        // instead reports these cases as failures.
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // The anonymous subclass is the whole result path. Execute runs the action, and the stack
        // later calls failure or success on this object, which translate the outcome into calls on
        // the caller's callback.
        WiimuUpnpActionCaller.execute(new Pause(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                // The wrapped message combines the response status (when present), the default
                // message and the invocation's recorded failure, as assembled by
                // WiimuActionFailureException.
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                // The inherited handler runs before anything is reported, so its processing of the
                // response is finished by the time the callback sees the result.
                super.success(invocation);
                // A failure carried on an otherwise successful invocation is reported through the
                // callback instead of success. An error code of exactly 200 is swallowed: neither
                // failure nor success fires. A null callback is skipped on either path.
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                // The callback receives the invocation's raw output map, keyed by output argument
                // name, not a typed result object.
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void previous(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // Unlike pause and next, this success path does not recheck invocation.getFailure(). Any
        // invocation that reaches success is reported as a success with its output map.
        WiimuUpnpActionCaller.execute(new Previous(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void play(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // Same shape as previous: success is forwarded without checking the invocation for a
        // recorded failure.
        WiimuUpnpActionCaller.execute(new Play(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void next(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // Next handles results like pause: success re-examines the invocation's failure before
        // forwarding the output map.
        WiimuUpnpActionCaller.execute(new Next(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void stop(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // Stop forwards success directly, with no failure recheck, like play and previous.
        WiimuUpnpActionCaller.execute(new Stop(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getMediaInfo(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        WiimuUpnpActionCaller.execute(new GetMediaInfo(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            // This empty override drops the typed MediaInfo. Callers see only the raw output map
            // passed on from success and must read the fields by argument name.
            @Override
            public void received(ActionInvocation invocation, MediaInfo mediaInfo) {
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getTransportInfo(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        WiimuUpnpActionCaller.execute(new GetTransportInfo(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            // As with getMediaInfo, the typed TransportInfo is discarded here, and the output map
            // from success is what the callback gets.
            @Override
            public void received(ActionInvocation invocation,
                                 TransportInfo transportInfo) {
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getPositionInfo(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        WiimuUpnpActionCaller.execute(new GetPositionInfo(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            // The typed PositionInfo is also discarded. Callers read the position fields from the
            // output map delivered in success.
            @Override
            public void received(ActionInvocation invocation,
                                 PositionInfo positionInfo) {
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getInfoEx(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // GetInfoEx has no received override here. Its output map is forwarded as is, with the
        // same failure recheck and error code 200 handling as pause.
        WiimuUpnpActionCaller.execute(new GetInfoEx(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    /**
     * seekPos is a count of whole seconds. It is sent as a REL_TIME target in hours, minutes and
     * seconds, each field zero-padded to at least two digits.
     */
    @Override
    public void seek(int seekPos, Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // Example: seekPos 3725 gives hour 1, min (3725 - 3600) / 60 = 2 and second 3725 - 3600 -
        // 120 = 5, so the target is 01:02:05.
        int hour = seekPos / 3600;
        int min = (seekPos - (hour * 3600)) / 60;
        int second = (seekPos - (hour * 3600) - (min * 60));
        // %02d pads but never truncates, so 360000 seconds becomes 100:00:00. Negative input is
        // not rejected: Java division truncates toward zero, so -65 gives 00:-1:-5.
        String target = String.format("%02d:%02d:%02d", hour, min, second);
        WiimuUpnpActionCaller.execute(new Seek(service, SeekMode.REL_TIME, target) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void setAVTransportURI(String url, String meta, Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // url and meta go to the SetAVTransportURI action unchanged, with no null or empty check
        // here. This method only sets the URI and does not call play.
        WiimuUpnpActionCaller.execute(new SetAVTransportURI(service, url, meta) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void setPDAClientCfg(Device mediaRender, LWAAccountParam pdaClientCfg, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // The callback is a required argument in this overload: failure, success and the catch
        // block all call it with no null check. Exceptions thrown synchronously while constructing
        // or submitting the action are routed to callback.failure instead of propagating.
        try {
            WiimuUpnpActionCaller.execute(new SetPDADeviceInfo(service, pdaClientCfg) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
                }

                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                    callback.success(invocation.getOutputMap());
                }
            });
        } catch (Exception e) {
            callback.failure(e);
        }

    }

    @Override
    public void setPDAClientCfg(Device mediaRender, String clientUuid, String endpoint,
                                String certificatePem, String privateKey, String authorization,
                                IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        try {
            // Same flow as the LWAAccountParam overload, but the device UID, endpoint,
            // certificate, private key and authorization are passed as separate strings. The
            // callback must again be non-null.
            WiimuUpnpActionCaller.execute(new SetPDADeviceInfo(service, clientUuid, endpoint, certificatePem, privateKey, authorization) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
                }

                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                    callback.success(invocation.getOutputMap());
                }
            });
        } catch (Exception e) {
            callback.failure(e);
        }

    }

    @Override
    public void setPDAClientCfg(Device mediaRender, WiimuIOTAccountParam account, IWiimuActionCallback callback) {
        // Every early exit in this overload is reported through callback.failure when a callback
        // is given, unlike the silent returns elsewhere in the class.
        if (mediaRender == null) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg mediaRender is null Ponter exception."));
            }
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg service is null Ponter exception."));
            }
            return;
        }
        // Required fields are checked in this order: user name, access token, refresh token,
        // registration response. Each check returns, so only the first empty field is reported.
        // TextUtils.isEmpty treats null and zero-length strings alike.
        if (TextUtils.isEmpty(account.getUserName())) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg UserName is Empty."));
            }
            return;
        }
        if (TextUtils.isEmpty(account.getAccessToken())) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg AccessToken is Empty."));
            }
            return;
        }
        if (TextUtils.isEmpty(account.getRefreshToken())) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg RefreshToken is Empty."));
            }
            return;
        }
        if (TextUtils.isEmpty(account.getDeviceResigerResponse())) {
            if (callback != null) {
                callback.failure(new Exception("setPDAClientCfg DeviceResigerResponse is Empty."));
            }
            return;
        }
        // Any exception thrown in this block is caught below and passed to the callback when one
        // is given. This includes a failed parse, a null parse result or a missing result object.
        try {
            // The registration response is a JSON string parsed into WiimuPDADeviceParam. Its
            // result object supplies the device UID, client REST endpoint, certificate PEM and
            // private key for the action.
            WiimuPDADeviceParam deviceParam = GsonUtil.parseJsonToBean(account.getDeviceResigerResponse(), WiimuPDADeviceParam.class);

            // Builds the authorization value as JSON with its quotes already backslash-escaped:
            // each \\\" in the literal yields \" in the string. The fields are account, an empty
            // password, accessToken and refreshToken, in that order. Values are inserted raw, so a
            // quote or backslash inside a token is not escaped further.
            String authorization = String.format("{\\\"account\\\":\\\"%s\\\",\\\"password\\\":\\\"%s\\\",\\\"accessToken\\\":\\\"%s\\\",\\\"refreshToken\\\":\\\"%s\\\"}", account.getUserName(), "", account.getAccessToken(), account.getRefreshToken());
            WiimuUpnpActionCaller.execute(new SetPDADeviceInfo(service, deviceParam.getResult().getDeviceUid(),
                    deviceParam.getResult().getClientRestEndpoint(), deviceParam.getResult().getCertificatePem(), deviceParam.getResult().getPrivateKey(), authorization) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    // Both result paths tolerate a null callback here, unlike the other two
                    // setPDAClientCfg overloads.
                    if (callback != null) {
                        callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
                    }
                }

                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                    if (callback != null) {
                        callback.success(invocation.getOutputMap());
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.failure(e);
            }
        }

    }

    @Override
    public void getCurrentTranportActions(Device mediaRender, IWiimuActionCallback callback)
            throws WiimuActionFailureException {
        // Always throws without touching the device. The checked exception is the only outcome,
        // and the callback is never called.
        throw WiimuActionFailureException.makeNoActionException("getCurrentTranportActions", "");
    }

    @Override
    public void getDeviceCapabilities(Device mediaRender, IWiimuActionCallback callback)
            throws WiimuActionFailureException {
        // Behaves the same as getCurrentTranportActions: the method throws every time and never
        // calls the callback.
        throw WiimuActionFailureException.makeNoActionException("getDeviceCapabilities", "");
    }

    @Override
    public void getTransportSettings(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        WiimuUpnpActionCaller.execute(new GetTransportSettings(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (callback == null) {
                    return;
                }
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);

                // Same recheck as pause. An error code of 200 ends silently, and any other
                // recorded failure goes to callback.failure.
                if (invocation.getFailure() != null) {
                    if (invocation.getFailure().getErrorCode() != 200 && callback != null) {
                        callback.failure(new Exception(invocation.getFailure().getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getPDADeviceInfo(Device mediaRender, IWiimuActionCallback callback) {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        WiimuUpnpActionCaller.execute(new GetPDADeviceInfo(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // As in the first two setPDAClientCfg overloads, the callback is used without a
                // null check on both paths, so it must be non-null.
                callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                callback.success(invocation.getOutputMap());
            }
        });
    }

    @Override
    public void getPlayType(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException {
        if (mediaRender == null) {
            return;
        }
        Service service = WiimuServiceScanner.findAVTranportService(mediaRender);
        if (service == null) {
            return;
        }
        // The throw happens only after the device and service checks pass. A null device or a
        // missing service returns normally, so callers see either a silent return or this
        // exception, and never a callback.
        throw WiimuActionFailureException.makeNoActionException("getPlayType", "");
    }


}
