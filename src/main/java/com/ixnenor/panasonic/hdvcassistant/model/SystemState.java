/*
 * Holds a snapshot of the unit's state as plain fields with getters and setters. It covers the
 * network address, firmware version, connection and incoming-call modes, audio/video connections,
 * volume, mute, management state, conference details, image source and camera capabilities. The
 * constructor gives every field a non-null default, and three nested classes group the AV
 * connection, conference and camera values. Setters store values and references as given, with no
 * checks except the microphone count.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SystemState {

    private String ipAddress;
    private String unitFirmwareVersion;
    private ConnectionModeType connectionMode;
    private IncomingCallType incomingCallType;
    private boolean fourPartyConferenceEnabled;
    private boolean fullHdEnabled;
    private AvConnectionState avConnectionState;
    /**
     * Stored as a byte with no range check in its setter, so only the type limits it to -128
     * through 127.
     */
    private byte masterVolume;
    private boolean micMuted;
    /**
     * Starts as ACTIVE rather than INIT.
     */
    private SystemManagementStateType sysState;
    private ConferenceInfo conferenceInfo;
    private ImageInputSourceType imageInputSource;
    private CameraState cameraState;

    /**
     * Defaults are empty strings, normal mode, manual incoming calls, volume 0, mute off, ACTIVE
     * state, the main camera and fresh nested objects, so getters return null only after a setter
     * stores null.
     */
    public SystemState() {
        ipAddress = "";
        unitFirmwareVersion = "";
        connectionMode = ConnectionModeType.NORMALMODE;
        incomingCallType = IncomingCallType.MANUAL;
        fourPartyConferenceEnabled = false;
        fullHdEnabled = false;
        avConnectionState = new AvConnectionState();
        masterVolume = 0;
        micMuted = false;
        sysState = SystemManagementStateType.ACTIVE;
        conferenceInfo = new ConferenceInfo();
        imageInputSource = ImageInputSourceType.MAIN_CAMERA;
        cameraState = new CameraState();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUnitFirmwareVersion() {
        return unitFirmwareVersion;
    }

    public void setUnitFirmwareVersion(String unitFirmwareVersion) {
        this.unitFirmwareVersion = unitFirmwareVersion;
    }

    public ConnectionModeType getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionModeType connectionMode) {
        this.connectionMode = connectionMode;
    }

    public IncomingCallType getIncomingCallType() {
        return incomingCallType;
    }

    public void setIncomingCallType(IncomingCallType incomingCallType) {
        this.incomingCallType = incomingCallType;
    }

    public boolean isFourPartyConferenceEnabled() {
        return fourPartyConferenceEnabled;
    }

    public void setFourPartyConferenceEnabled(boolean fourPartyConferenceEnabled) {
        this.fourPartyConferenceEnabled = fourPartyConferenceEnabled;
    }

    public boolean isFullHdEnabled() {
        return fullHdEnabled;
    }

    public void setFullHdEnabled(boolean fullHdEnabled) {
        this.fullHdEnabled = fullHdEnabled;
    }

    public AvConnectionState getAvConnectionState() {
        return avConnectionState;
    }

    /**
     * Replaces the nested object by reference; anyone still holding the old instance will not see
     * later changes made through this one.
     */
    public void setAvConnectionState(AvConnectionState avConnectionState) {
        this.avConnectionState = avConnectionState;
    }

    public byte getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(byte masterVolume) {
        this.masterVolume = masterVolume;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setMicMuted(boolean micMuted) {
        this.micMuted = micMuted;
    }

    public SystemManagementStateType getSysMgmtState() {
        return sysState;
    }

    public void setSysMgmtState(SystemManagementStateType state) {
        sysState = state;
    }

    public ConferenceInfo getConferenceInfo() {
        return conferenceInfo;
    }

    public void setConferenceInfo(ConferenceInfo conferenceInfo) {
        this.conferenceInfo = conferenceInfo;
    }

    public ImageInputSourceType getImageInputSource() {
        return imageInputSource;
    }

    public void setImageInputSource(ImageInputSourceType imageInputSource) {
        this.imageInputSource = imageInputSource;
    }

    public CameraState getCameraState() {
        return cameraState;
    }

    public void setCameraState(CameraState cameraState) {
        this.cameraState = cameraState;
    }

    /**
     * AvConnectionState: Flags for the HDMI and VGA inputs and the HDMI output, plus a microphone
     * count; having no constructor, every field starts at the Java default of false or 0.
     */
    public static class AvConnectionState {
        private boolean hdmi1InConnected;
        private boolean hdmi2InConnected;
        private boolean vgaInConnected;
        private boolean hdmiOutConnected;
        private byte micNum;

        public boolean isHdmi1InConnected() {
            return hdmi1InConnected;
        }

        public void setHdmi1InConnected(boolean hdmi1InConnected) {
            this.hdmi1InConnected = hdmi1InConnected;
        }

        public boolean isHdmi2InConnected() {
            return hdmi2InConnected;
        }

        public void setHdmi2InConnected(boolean hdmi2InConnected) {
            this.hdmi2InConnected = hdmi2InConnected;
        }

        public boolean isVgaInConnected() {
            return vgaInConnected;
        }

        public void setVgaInConnected(boolean vgaInConnected) {
            this.vgaInConnected = vgaInConnected;
        }

        public boolean isHdmiOutConnected() {
            return hdmiOutConnected;
        }

        public void setHdmiOutConnected(boolean hdmiOutConnected) {
            this.hdmiOutConnected = hdmiOutConnected;
        }

        public byte getMicNum() {
            return micNum;
        }

        public void setMicNum(byte micNum) {
            // Values outside 0 to 5 are silently ignored and the previous count is kept; e.g.
            // setMicNum((byte) 6) leaves it unchanged.
            if (micNum >=0 && micNum <=5) {
                this.micNum = micNum;
            }
        }
    }

    /**
     * ConferenceInfo: Conference details that start as not communicating and not in a session,
     * with zero codes and an empty party list.
     */
    public static class ConferenceInfo {
        private CommunicationStateType communicationStateType;
        private int rTermType;
        private int codecStatus;
        private boolean dtmfValid;
        private CallSessionType callSessionType;
        /**
         * Each party is a pair of strings; this class gives them no meaning and never reads them.
         */
        private List<Pair<String, String>> partyInfo;

        public ConferenceInfo() {
            communicationStateType = CommunicationStateType.NON_COMMUNICATION;
            rTermType = 0;
            codecStatus = 0;
            dtmfValid = false;
            // Starts as NOT_IN_SESSION rather than null, so callers can compare it without a null
            // check.
            callSessionType = CallSessionType.NOT_IN_SESSION;
            partyInfo = new ArrayList<>();
        }

        public CommunicationStateType getCommunicationStateType() {
            return communicationStateType;
        }

        public void setCommunicationStateType(CommunicationStateType communicationStateType) {
            this.communicationStateType = communicationStateType;
        }

        public int getrTermType() {
            return rTermType;
        }

        public void setrTermType(int rTermType) {
            this.rTermType = rTermType;
        }

        public int getCodecStatus() {
            return codecStatus;
        }

        public void setCodecStatus(int codecStatus) {
            this.codecStatus = codecStatus;
        }

        public boolean isDtmfValid() {
            return dtmfValid;
        }

        public void setDtmfValid(boolean dtmfValid) {
            this.dtmfValid = dtmfValid;
        }

        /**
         * Returns the live list, so pairs added through it change this object.
         */
        public List<Pair<String, String>> getPartyInfo() {
            return partyInfo;
        }

        /**
         * Stores the given reference as is; a null list is accepted.
         */
        public void setPartyInfo(List<Pair<String, String>> partyInfo) {
            this.partyInfo = partyInfo;
        }

        public CallSessionType getCallSessionType() {
            return callSessionType;
        }

        public void setCallSessionType(CallSessionType callSessionType) {
            this.callSessionType = callSessionType;
        }
    }

    /**
     * CameraState: Camera capability flags, all false until set.
     */
    public static class CameraState {
        private boolean pannable;
        private boolean tiltable;
        private boolean zoomable;
        private boolean presetCallable;
        private boolean presetStorable;

        public CameraState() {
            pannable = false;
            tiltable = false;
            zoomable = false;
            presetCallable = false;
            presetStorable = false;
        }

        public boolean isPannable() {
            return pannable;
        }

        public void setPannable(boolean pannable) {
            this.pannable = pannable;
        }

        public boolean isTiltable() {
            return tiltable;
        }

        public void setTiltable(boolean tiltable) {
            this.tiltable = tiltable;
        }

        public boolean isZoomable() {
            return zoomable;
        }

        public void setZoomable(boolean zoomable) {
            this.zoomable = zoomable;
        }

        public boolean isPresetCallable() {
            return presetCallable;
        }

        public void setPresetCallable(boolean presetCallable) {
            this.presetCallable = presetCallable;
        }

        public boolean isPresetStorable() {
            return presetStorable;
        }

        public void setPresetStorable(boolean presetStorable) {
            this.presetStorable = presetStorable;
        }

        public boolean isNonCompatibleCamera() {
            // True only when all five capability flags are false; a camera that can only zoom, for
            // example, gives false.
            return !pannable && !tiltable && !zoomable && !presetCallable && !presetStorable;
        }
    }

}
