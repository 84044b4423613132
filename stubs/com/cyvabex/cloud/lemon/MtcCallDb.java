/*
 * Stands in for the cloud calling SDK (native in the original): the call database, media options
 * kept per profile (see MtcStore) and read back by the settings screens.
 */
package com.cyvabex.cloud.lemon;

public class MtcCallDb {

    public static int Mtc_CallDbSetAnBitrateMode(int value) {
        return MtcStore.set("CallDb.AnBitrateMode", value);
    }

    public static int Mtc_CallDbSetAnUsePresetVideoParams(boolean enable) {
        return MtcStore.set("CallDb.AnUsePresetVideoParams", enable);
    }

    public static int Mtc_CallDbSetAnVideoRecvResolution(int width, int height) {
        return MtcStore.set("CallDb.AnVideoRecvResolution", width + "x" + height);
    }

    public static int Mtc_CallDbSetAnVideoSendResolution(int width, int height) {
        return MtcStore.set("CallDb.AnVideoSendResolution", width + "x" + height);
    }

    public static int Mtc_CallDbSetArcRudpMode(boolean enable) {
        return MtcStore.set("CallDb.ArcRudpMode", enable);
    }

    public static int Mtc_CallDbSetArsEnable(boolean enable) {
        return MtcStore.set("CallDb.ArsEnable", enable);
    }

    public static int Mtc_CallDbSetAudioCodecEnable(String codec, boolean enable) {
        return MtcStore.set("CallDb.AudioCodecEnable." + codec, enable);
    }

    public static int Mtc_CallDbSetAudioNackEnable(boolean enable) {
        return MtcStore.set("CallDb.AudioNackEnable", enable);
    }

    public static int Mtc_CallDbSetAudioRed(boolean enable) {
        return MtcStore.set("CallDb.AudioRed", enable);
    }

    public static int Mtc_CallDbSetAudioRtcpMuxEnable(boolean enable) {
        return MtcStore.set("CallDb.AudioRtcpMuxEnable", enable);
    }

    public static int Mtc_CallDbSetDataTransmission(boolean enable) {
        return MtcStore.set("CallDb.DataTransmission", enable);
    }

    public static int Mtc_CallDbSetPtime(int value) {
        return MtcStore.set("CallDb.Ptime", value);
    }

    public static int Mtc_CallDbSetResolutionControl(boolean enable) {
        return MtcStore.set("CallDb.ResolutionControl", enable);
    }

    public static int Mtc_CallDbSetResolutionControlMode(int value) {
        return MtcStore.set("CallDb.ResolutionControlMode", value);
    }

    public static int Mtc_CallDbSetRpsiEnable(boolean enable) {
        return MtcStore.set("CallDb.RpsiEnable", enable);
    }

    public static int Mtc_CallDbSetSdpComp(boolean enable) {
        return MtcStore.set("CallDb.SdpComp", enable);
    }

    public static int Mtc_CallDbSetSmallNaluEnable(boolean enable) {
        return MtcStore.set("CallDb.SmallNaluEnable", enable);
    }

    public static int Mtc_CallDbSetSrtpAuthRtp(boolean enable) {
        return MtcStore.set("CallDb.SrtpAuthRtp", enable);
    }

    public static int Mtc_CallDbSetSrtpCryptoType(int value) {
        return MtcStore.set("CallDb.SrtpCryptoType", value);
    }

    public static int Mtc_CallDbSetSrtpEncryptRtcp(boolean enable) {
        return MtcStore.set("CallDb.SrtpEncryptRtcp", enable);
    }

    public static int Mtc_CallDbSetSrtpEncryptRtp(boolean enable) {
        return MtcStore.set("CallDb.SrtpEncryptRtp", enable);
    }

    public static int Mtc_CallDbSetSymNego(boolean enable) {
        return MtcStore.set("CallDb.SymNego", enable);
    }

    public static int Mtc_CallDbSetTmmbrEnable(boolean enable) {
        return MtcStore.set("CallDb.TmmbrEnable", enable);
    }

    public static int Mtc_CallDbSetTtoRecv(boolean enable) {
        return MtcStore.set("CallDb.TtoRecv", enable);
    }

    public static int Mtc_CallDbSetTtoSend(boolean enable) {
        return MtcStore.set("CallDb.TtoSend", enable);
    }

    public static int Mtc_CallDbSetVadEnable(boolean enable) {
        return MtcStore.set("CallDb.VadEnable", enable);
    }

    public static int Mtc_CallDbSetVadMode(short mode) {
        return MtcStore.set("CallDb.VadMode", mode);
    }

    public static int Mtc_CallDbSetVideoArsFixBitrate(int value) {
        return MtcStore.set("CallDb.VideoArsFixBitrate", value);
    }

    public static int Mtc_CallDbSetVideoArsParm(int maxBitrate, int minBitrate, int frameRate, int option) {
        return MtcStore.set("CallDb.VideoArsParm", maxBitrate + "," + minBitrate + "," + frameRate + "," + option);
    }

    public static int Mtc_CallDbSetVoiceArsParam(int maxBitrate, int minBitrate) {
        return MtcStore.set("CallDb.VoiceArsParam", maxBitrate + "," + minBitrate);
    }

    public static boolean Mtc_CallDbGetArcRudpMode() {
        return MtcStore.getBool("CallDb.ArcRudpMode");
    }

    public static boolean Mtc_CallDbGetAudioNackEnable() {
        return MtcStore.getBool("CallDb.AudioNackEnable");
    }

    public static boolean Mtc_CallDbGetAudioRed() {
        return MtcStore.getBool("CallDb.AudioRed");
    }

    public static boolean Mtc_CallDbGetResolutionControl() {
        return MtcStore.getBool("CallDb.ResolutionControl");
    }

    public static boolean Mtc_CallDbGetSdpComp() {
        return MtcStore.getBool("CallDb.SdpComp");
    }

    public static boolean Mtc_CallDbGetSrtpEncryptRtcp() {
        return MtcStore.getBool("CallDb.SrtpEncryptRtcp");
    }

    public static int Mtc_CallDbGetSrtpCryptoType() {
        return MtcStore.getInt("CallDb.SrtpCryptoType");
    }

    public static int Mtc_CallDbGetVideoArsFixBitrate() {
        return MtcStore.getInt("CallDb.VideoArsFixBitrate");
    }
}
